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
