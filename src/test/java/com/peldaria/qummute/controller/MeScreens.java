package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.model.User;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What the Me tab's tests share: typing, lists, dialogs, the clock, and a member signed in or out. */
final class MeScreens {
    private MeScreens() {
    }

    /** Signs in through the app's session (User), as a member who signed in before starting the app. */
    static void signInThroughUser(String email, String password) {
        signOutIfSignedIn();
        StandInWait.Messages messages = new StandInWait.Messages();
        try {
            User.get(RuntimeEnvironment.getApplication()).signInWithEmail(RuntimeEnvironment.getApplication(), email, password, null);
            assertEquals(User.SignInDoneMessage.class, messages.await(User.SignInDoneMessage.class, User.FailedToSignInMessage.class));
        } finally {
            messages.stop();
        }
    }

    static void signOutThroughMe(BottomNavActivity activity, MeFragment me) {
        dismissDialogs();
        showRow(me.getView(), "Your benefits");  // as meWithBenefits
        tapRow(me.getView(), "Sign out");
        Dialog confirm = dialogWith("Are you sure you want to sign out?");
        button(confirm, DialogInterface.BUTTON_POSITIVE);
        AppDriver.text(me.getView(), "Sign in to your account");
        assertFalse(User.get(activity).isLoggedIn());
    }

    /** The Me tab once its benefits have come: coming later, they set its list again from the top, away from a row found. */
    static MeFragment meWithBenefits(BottomNavActivity activity) {
        MeFragment me = AppDriver.shown(activity, MeFragment.class);
        showRow(me.getView(), "Your benefits");
        return me;
    }

    /** Scrolls the view's list (a RecyclerView) until a row with this text shows, and taps it. */
    static void tapRow(View root, String text) {
        showRow(root, text);
        AppDriver.tapText(root, text);
    }

    /** Scrolls the view's list (a RecyclerView) until a row with this text shows; returns that text's view. */
    static View showRow(View root, String text) {
        RecyclerView list = recycler(root);
        List<String> seen = new ArrayList<>();
        try {
            StandInWait.until("a row \"" + text + "\"", () -> {
                seen.clear();
                if (!list.isShown() || list.getAdapter() == null) {
                    return false;
                }
                for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
                    scrollTo(list, position);
                    for (String shown : AppDriver.texts(list)) {
                        if (shown.contains(text)) {
                            return true;
                        }
                        seen.add(shown);
                    }
                }
                return false;
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + " in " + seen);
        }
        return AppDriver.text(list, text);
    }

    static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the main looper's clock run on by this much (postDelayed work). */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        StandInWait.until("the delayed work is done", () -> true);
    }

    static void type(EditText editText, String text) {
        editText.requestFocus();
        editText.setText(text);
    }

    /** Waits for a shown dialog with this text (title, message or a view in it); returns it. */
    static Dialog dialogWith(String text) {
        Dialog[] found = new Dialog[1];
        try {
            waitForDialog(text, found);
        } catch (AssertionError e) {
            List<List<String>> shown = new ArrayList<>();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.getWindow() != null) {
                    shown.add(AppDriver.texts(dialog.getWindow().getDecorView()));
                }
            }
            throw new AssertionError(e.getMessage() + "; dialogs shown: " + shown);
        }
        return found[0];
    }

    private static void waitForDialog(String text, Dialog[] found) {
        StandInWait.until("a dialog with \"" + text + "\"", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.getWindow() != null) {
                    for (String shown : AppDriver.texts(dialog.getWindow().getDecorView())) {
                        if (shown.contains(text)) {
                            found[0] = dialog;
                            return true;
                        }
                    }
                }
            }
            return false;
        });
    }

    static void button(Dialog dialog, int which) {
        AppDriver.click(((AlertDialog) dialog).getButton(which));
    }

    static void dismissDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        StandInWait.until("dialogs closed", () -> true);
    }

    /**
     Signs the member of an earlier test out, without letting the main looper run: before this test's activity
     exists, the views left by earlier tests must not be laid out (Robolectric has no ActivityThread for them).
    */
    static void signOutIfSignedIn() {
        User user = User.get(RuntimeEnvironment.getApplication());
        if (user.isLoggedIn()) {
            StandInWait.Messages messages = new StandInWait.Messages();
            try {
                user.signOut(RuntimeEnvironment.getApplication());
                for (int step = 0; step < 500 && !messages.got(User.SignOutDoneMessage.class); step++) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            } finally {
                messages.stop();
            }
        }
        assertEquals(false, user.isLoggedIn());
    }

    /** The shown EditText under root whose hint is this (scrolling a list to it if need be, once the list has come). */
    static EditText field(View root, String hint) {
        EditText[] found = new EditText[1];
        RecyclerView list = recycler(root);
        StandInWait.until("a field \"" + hint + "\"", () -> {
            for (int position = 0; list != null && list.getAdapter() != null && position < list.getAdapter().getItemCount(); position++) {
                if ((found[0] = withHint(root, hint)) != null) {
                    return true;
                }
                scrollTo(list, position);
            }
            return (found[0] = withHint(root, hint)) != null;
        });
        return found[0];
    }

    private static EditText withHint(View view, String hint) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof EditText && ((EditText) view).getHint() != null && hint.contentEquals(((EditText) view).getHint())) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = withHint(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Scrolls a list to a position and lays it out at once. */
    static void scrollTo(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /**
     Robolectric empties the main looper between tests: an EventBus delivery to the main thread still pending then
     is lost, and EventBus, thinking its handler still busy, never delivers to the main thread again. Wakes it up,
     and lets go of the screens of earlier tests (their activities are never destroyed).
    */
    static void freshEventBus() {
        EventBus bus = EventBus.getDefault();
        try {
            Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
            subscribers.setAccessible(true);
            for (Object subscriber : new ArrayList<>(((Map<?, ?>) subscribers.get(bus)).keySet())) {
                bus.unregister(subscriber);
            }
            Field poster = EventBus.class.getDeclaredField("mainThreadPoster");
            poster.setAccessible(true);
            Handler handler = (Handler) poster.get(bus);
            handler.sendMessage(handler.obtainMessage());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The Switch in the row (the nearest parent with one) of the shown text. */
    static CompoundButton switchBy(View root, String text) {
        View view = showRow(root, text);
        while (view.getParent() instanceof ViewGroup) {
            view = (View) view.getParent();
            CompoundButton found = first(view, CompoundButton.class);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("No switch by \"" + text + "\"");
    }

    /** The first view of a type under root (depth first), or null. */
    static <T extends View> T first(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     Picks the row with this text in a spinner, as the user does: open the list, tap the row. The spinner tells its
     listener once, when next laid out (Robolectric's own setSelection would tell it at once as well: not on a device).
    */
    static void pick(Spinner spinner, String text) {
        for (int position = 0; position < spinner.getAdapter().getCount(); position++) {
            Object item = spinner.getAdapter().getItem(position);
            if (item != null && text.equals(item.toString())) {
                AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
                spinner.setOnItemSelectedListener(null);
                spinner.performClick();
                spinner.setSelection(position);
                spinner.setOnItemSelectedListener(listener);
                dismissDialogs();
                later(20);
                return;
            }
        }
        throw new AssertionError("No \"" + text + "\" in the spinner");
    }

    /** The list row (a child of the RecyclerView) holding this text, scrolled into view. */
    static ViewGroup row(View root, String text) {
        View view = showRow(root, text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return (ViewGroup) view;
    }

    /** The n-th (from 0) view of a type in the list row holding this text. */
    static <T extends View> T inRow(View root, String text, Class<T> type, int n) {
        List<T> found = new ArrayList<>();
        all(row(root, text), type, found);
        if (found.size() <= n) {
            throw new AssertionError("No " + type.getSimpleName() + " #" + n + " in the row of \"" + text + "\"");
        }
        return found.get(n);
    }

    private static <T extends View> void all(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** Taps a menu item of the activity's options menu (a fragment's Save). */
    static void menu(android.app.Activity activity, int itemId) {
        assertTrue("menu item " + itemId, shadowOf(activity).clickMenuItem(itemId));
        StandInWait.until("the menu item is handled", () -> true);
    }

    /** The search field of the action bar (SelectLocation, SelectOrganization). */
    static EditText searchBar(BottomNavActivity activity) {
        EditText[] found = new EditText[1];
        StandInWait.until("the search bar", () -> {
            View custom = activity.getSupportActionBar().getCustomView();
            found[0] = custom != null ? custom.findViewById(R.id.search_edit_text) : null;
            return found[0] != null && found[0].isEnabled();
        });
        return found[0];
    }

    /** Waits for a shown text while the clock runs on (what a smooth scroll to it needs); returns its view. */
    static View textInTime(View root, String text) {
        StandInWait.until("\"" + text + "\" on screen", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return AppDriver.texts(root).stream().anyMatch(shown -> shown.contains(text));
        });
        return AppDriver.text(root, text);
    }
}
