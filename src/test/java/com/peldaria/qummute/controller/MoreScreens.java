package com.peldaria.qummute.controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Reading and driving the More tab's screens in tests (used by the More*Test classes). */
final class MoreScreens {
    private MoreScreens() {
    }

    /** A member who has just joined starts the app and opens the More tab (closing the poll that opens by itself). */
    static BottomNavActivity newMemberOnMoreTab(String firstName, String lastName) {
        newMember(firstName, lastName);
        BottomNavActivity activity = AppDriver.start();
        AppDriver.tab(activity, R.id.bottom_nav_more, MoreFragment.class);
        closePoll(activity);
        return activity;
    }

    /**
     Closes the poll that opens by itself on the More tab, and waits for the server's answer to its dismissal: until
     then the More tab's delayed check would open it again.
    */
    static void closePoll(BottomNavActivity activity) {
        AppDriver.shown(activity, PollFragment.class);
        activity.onBackPressed();
        StandInWait.until("the poll dismissed", () -> activity.getSupportFragmentManager().findFragmentByTag("QM_PollFragment") == null
                && com.peldaria.qummute.model.Messages.get().getPoll() == null);
    }

    /** Taps the row of a list (a RecyclerView under root) whose text contains this, scrolling to it. */
    static void tapRow(android.view.View root, String text) {
        AppDriver.tapText(root, scrollTo(root, text));
    }

    /** Scrolls the list under root until a row with this text is laid out; returns the text. */
    static String scrollTo(android.view.View root, String text) {
        androidx.recyclerview.widget.RecyclerView[] list = new androidx.recyclerview.widget.RecyclerView[1];
        StandInWait.until("a list with \"" + text + "\"", () -> {
            list[0] = findList(root);
            if (list[0] == null || list[0].getAdapter() == null) {
                return false;
            }
            for (int position = 0; position < list[0].getAdapter().getItemCount(); position++) {
                if (AppDriver.texts(list[0]).stream().anyMatch(shown -> shown.contains(text))) {
                    return true;
                }
                list[0].scrollToPosition(position);
                relayout(list[0]);
            }
            return AppDriver.texts(list[0]).stream().anyMatch(shown -> shown.contains(text));
        });
        return text;
    }

    private static void relayout(android.view.View view) {
        int width = view.getWidth() > 0 ? view.getWidth() : 1080;
        int height = view.getHeight() > 0 ? view.getHeight() : 1920;
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(width, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(height, android.view.View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getLeft() + width, view.getTop() + height);
    }

    private static androidx.recyclerview.widget.RecyclerView findList(android.view.View view) {
        if (view instanceof androidx.recyclerview.widget.RecyclerView && view.getVisibility() == android.view.View.VISIBLE) {
            return (androidx.recyclerview.widget.RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                androidx.recyclerview.widget.RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets time pass on the main looper (animations, smooth scrolls, delayed posts) for this long. */
    static void letTimePass(int milliseconds) {
        for (int passed = 0; passed < milliseconds; passed += 20) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
    }

    /**
     A member who has joined (in the brand's region, once the app has its brand), verified their email and signed
     in; returns their email.
    */
    static String newMember(String firstName, String lastName) {
        StandInWait.until("the brand", () -> com.peldaria.qummute.model.Branding.get(org.robolectric.RuntimeEnvironment.getApplication()).isBranded());
        return signedIn(AppDriver.joinNewMember(firstName, lastName));
    }

    /** The member signs in (after verifying their email, the app learns it so); returns the email. */
    static String signedIn(String email) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        StandInWait.Messages messages = new StandInWait.Messages();
        try {
            com.peldaria.qummute.model.User.get(app).signInWithEmail(app, email, AppDriver.PASSWORD, null);
            messages.await(com.peldaria.qummute.model.User.SignInDoneMessage.class);
        } finally {
            messages.stop();
        }
        return email;
    }

    /** The More list's view (waits for it). */
    static android.view.View moreList(BottomNavActivity activity) {
        return AppDriver.shown(activity, MoreFragment.class).getView();
    }

    /** The app started again: after the first start, LaunchActivity goes straight on to the bottom navigation. */
    static BottomNavActivity startAgain() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        StandInWait.until("the launch screen to go on", () -> shadowOf(launch).peekNextStartedActivity() != null);
        return AppDriver.follow(launch, BottomNavActivity.class);
    }

    /** The text of the badge on the More tab ("" without one). */
    static String badge(BottomNavActivity activity) {
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        ViewGroup moreItem = (ViewGroup) ((BottomNavigationMenuView) navigation.getChildAt(0)).getChildAt(4);
        List<String> texts = AppDriver.texts(moreItem);
        texts.remove("More");
        return texts.isEmpty() ? "" : texts.get(0);
    }

    /** The HTML a web view shows ("" before any). */
    static String page(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** The HTML shown by a web view fragment (message, FAQ, help topic, legal document, partner page). */
    static String page(BaseWebViewFragment fragment) {
        return page((WebView) fragment.getView().findViewById(R.id.webView));
    }

    private static Activity activityOf(android.content.Context context) {
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** Waits for a dialog of this activity showing this text; returns it. */
    static Dialog dialogWith(Activity activity, String text) {
        Dialog[] found = new Dialog[1];
        StandInWait.until("a dialog saying \"" + text + "\"", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && activityOf(dialog.getContext()) == activity && dialog.getWindow() != null
                        && AppDriver.texts(dialog.getWindow().getDecorView()).stream().anyMatch(shown -> shown.contains(text))) {
                    found[0] = dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
