package com.peldaria.qummute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.fragment.app.Fragment;

import com.peldaria.qummute.controller.BaseFragment;
import com.peldaria.qummute.controller.BottomNavActivity;
import com.peldaria.qummute.controller.LaunchActivity;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.standin.Members;
import com.peldaria.qummute.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 Drives the app in tests as a user would, from its start: LaunchActivity, Get Started, the tabs, taps and typing,
 against the stand-in server.
*/
public final class AppDriver {
    public static final String PASSWORD = "rides2work";

    private AppDriver() {
    }

    /** LaunchActivity as Android starts it, once the brand has come from the server. */
    public static LaunchActivity launch() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Waits until the Get Started button is visible before returning.
        StandInWait.until("the launch buttons", () -> launch.findViewById(R.id.launch_get_started_button).getVisibility() == View.VISIBLE);
        return launch;
    }

    /** Starts the activity that `from` asked Android to start. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so the same start cannot be followed twice.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("an activity was started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        // The condition holds at once; the call only lets the main looper run one round.
        StandInWait.until("the activity is up", () -> true);
        return activity;
    }

    /** From the launch screen, Get Started: the bottom navigation on its first tab (Me). */
    public static BottomNavActivity start() {
        LaunchActivity launch = launch();
        click(launch.findViewById(R.id.launch_get_started_button));
        return follow(launch, BottomNavActivity.class);
    }

    /** BottomNavActivity opened by a link into the app (a VIEW intent on an https URL). */
    public static BottomNavActivity openLink(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityController<BottomNavActivity> controller = Robolectric.buildActivity(BottomNavActivity.class, intent).setup();
        StandInWait.until("the activity is up", () -> true);
        return controller.get();
    }

    /** Joins as a new member through the app's session (User), with the email verified; returns the email. */
    public static String joinNewMember(String firstName, String lastName) {
        String email = join(firstName, lastName);
        verifyEmail(email);
        return email;
    }

    /** Joins as a new member through the app's session (User), the email not yet verified; returns the email. */
    public static String join(String firstName, String lastName) {
        String email = firstName.toLowerCase() + "." + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        // The recorder is registered before join, so a reply posted quickly is not missed.
        StandInWait.Messages messages = new StandInWait.Messages();
        try {
            User.get(RuntimeEnvironment.getApplication()).join(RuntimeEnvironment.getApplication(), email, PASSWORD, firstName, lastName);
            // Waits for either outcome; a failure message makes assertEquals fail instead of a
            // timeout.
            assertEquals(User.JoinDoneMessage.class, messages.await(User.JoinDoneMessage.class, User.FailedToJoinMessage.class));
        } finally {
            // Always unregistered, even when the await fails, so the recorder never goes on
            // receiving later messages.
            messages.stop();
        }
        return email;
    }

    /** Opens the link of the verification email sent to this address, as the member would. */
    public static void verifyEmail(String email) {
        // Null when no verification email went to this address.
        String code = Members.verifyCodeSentTo(email);
        assertNotNull("a verification email was sent to " + email, code);
        try {
            // The response is never read; opening the stream is what makes the request.
            java.net.URL url = new java.net.URL(StandInServer.origin("localhost") + "/email_verify.php?c=" + code);
            ((java.net.HttpURLConnection) url.openConnection()).getInputStream().close();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Selects a bottom navigation tab (R.id.bottom_nav_...) as a tap would; returns that tab's fragment once shown. */
    public static BaseFragment tab(BottomNavActivity activity, int menuItemId, Class<? extends BaseFragment> type) {
        click(activity.findViewById(menuItemId));
        return shown(activity, type);
    }

    /** Waits until a fragment of this type is added and visible; returns it. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T shown(androidx.fragment.app.FragmentActivity activity, Class<T> type) {
        Object[] found = new Object[1];
        StandInWait.until(type.getSimpleName() + " shown", () -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.isVisible()) {
                    found[0] = fragment;
                    return true;
                }
            }
            return false;
        });
        // until either sets found[0] or fails the test, so a returned fragment is never null.
        return (T) found[0];
    }

    public static void click(View view) {
        assertNotNull(view);
        view.performClick();
        StandInWait.until("the tap is handled", () -> true);
    }

    /** Waits until a shown view whose text contains this appears under root; returns it. */
    public static View text(View root, String text) {
        View[] found = new View[1];
        StandInWait.until("\"" + text + "\" on screen", () -> (found[0] = find(root, text)) != null);
        return found[0];
    }

    /** Taps the shown view whose text contains this (or its nearest clickable parent). */
    public static void tapText(View root, String text) {
        View view = text(root, text);
        // Climbs to the nearest clickable ancestor; if there is none, the topmost view reached is
        // clicked.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        click(view);
    }

    /** The texts of the shown views under root, in order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    /** The dialog shown last (waits for one newer than `before`). */
    public static Dialog dialogAfter(Dialog before) {
        Dialog[] found = new Dialog[1];
        StandInWait.until("a dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            found[0] = dialog;
            // Compared by identity. With before null, any showing dialog is accepted.
            return dialog != null && dialog != before && dialog.isShowing();
        });
        return found[0];
    }

    /**
     Picks the first item of a spinner that matches, as the user does: touches the spinner until its list is open, then
     taps the item. The spinner is found again at each try (a row being redrawn closes its list), and the item waited for.
    */
    public static void pick(String what, Supplier<AppCompatSpinner> spinner, Predicate<String> matches) {
        int[] position = {-1};
        ListView[] list = new ListView[1];
        StandInWait.until(what + " in its open list", () -> {
            AppCompatSpinner shown = spinner.get();
            position[0] = -1;
            // Scans from the last item to the first, so the lowest matching index is the one that
            // remains.
            for (int i = shown.getAdapter().getCount() - 1; i >= 0; i--) {
                if (matches.test(String.valueOf(shown.getAdapter().getItem(i)))) {
                    position[0] = i;
                }
            }
            if (position[0] < 0) {
                return false;
            }
            // The click opens the popup, and idle lets it show before the list is looked up.
            shown.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return (list[0] = openList(shown)) != null;
        });
        // list[0] and position[0] are set once until returns; until fails the test otherwise.
        list[0].performItemClick(null, position[0], list[0].getAdapter().getItemId(position[0]));
        StandInWait.until(what + " picked", () -> true);
    }

    /** The list a spinner opened, while it is open (AppCompatSpinner keeps its drop-down popup in a private field). */
    private static ListView openList(AppCompatSpinner spinner) {
        try {
            // Read by reflection. If the field is absent, the test ends with an AssertionError.
            Field popupField = AppCompatSpinner.class.getDeclaredField("mPopup");
            popupField.setAccessible(true);
            ListPopupWindow popup = (ListPopupWindow) popupField.get(spinner);
            return popup.isShowing() ? popup.getListView() : null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static View find(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree. Visibility above root is not
        // checked.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Depth-first, in child order, so the first match wins. contains, not equals, means "Home"
        // also matches "Home address".
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
