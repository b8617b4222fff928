package com.peldaria.qummute;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 Waiting, in tests, for the app's own asynchronous work against the stand-in server: each WebService call runs on
 its own thread and its answer comes back as an EventBus message.
*/
public final class StandInWait {
    private static final int STEP_MS = 20;
    /**
     * 10000 / 20 = 500 steps, which is about 10 s of sleeping plus the time the checks take.
     */
    private static final int STEPS = 10000 / STEP_MS;

    private StandInWait() {
    }

    /** Lets the main looper run and waits (up to 10 s) until the condition holds; fails the test otherwise. */
    public static void until(String what, BooleanSupplier condition) {
        // counted steps, not the clock: the test's clock is Robolectric's, which stands still
        for (int step = 0; step < STEPS; step++) {
            // Idling first lets main-thread work already posted run before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop then ends in the timeout failure.
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Records every EventBus message posted while it is registered. */
    public static class Messages {
        /**
         * Messages can arrive on WebService threads while the test thread iterates the list.
         */
        private final List<Object> mReceived = new CopyOnWriteArrayList<>();

        public Messages() {
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void onMessage(Object message) {
            mReceived.add(message);
        }

        public void stop() {
            EventBus.getDefault().unregister(this);
        }

        public void clear() {
            mReceived.clear();
        }

        public boolean got(Class<?> type) {
            for (Object message : mReceived) {
                if (type.isInstance(message)) {
                    return true;
                }
            }
            return false;
        }

        /** Waits for the first of these messages to be posted; returns its class. */
        public Class<?> await(Class<?>... types) {
            List<String> names = new ArrayList<>();
            for (Class<?> type : types) {
                names.add(type.getSimpleName());
            }
            Class<?>[] came = new Class<?>[1];
            until("one of " + names, () -> {
                // When several have arrived, the order of types decides which one is reported.
                for (Class<?> type : types) {
                    if (got(type)) {
                        came[0] = type;
                        return true;
                    }
                }
                return false;
            });
            return came[0];
        }
    }
}
