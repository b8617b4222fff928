package com.peldaria.qummute.controller;

import static com.peldaria.qummute.controller.TripsDriver.button;
import static com.peldaria.qummute.controller.TripsDriver.dialogShowing;
import static com.peldaria.qummute.controller.TripsDriver.passTime;
import static com.peldaria.qummute.controller.TripsDriver.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Switch;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.standin.StandInServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;

/** The Trips tab itself: trip syncing, and what it offers when signed out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h5000dp")
public class TripsTabTest {

    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    /**
     * Runs after each test, including ones that fail, so pending deliveries are drained before the
     * next test starts.
     */
    @After
    public void settle() {
        TripsDriver.settle();
    }

    @Test
    public void signedOutTheTripsTabShowsMemberBenefitsAndBecomeAMemberOpensTheMeTab() {
        // The benefits screen is for signed-out users, so any member still signed in from an
        // earlier test is signed out first.
        if (User.get(RuntimeEnvironment.getApplication()).isLoggedIn()) {
            TripsDriver.signOut();
        }
        BottomNavActivity activity = AppDriver.start();
        TripsFragment trips = (TripsFragment) AppDriver.tab(activity, R.id.bottom_nav_trips, TripsFragment.class);

        // Waited for rather than asserted at once, since a tab switch shows its screen only after
        // a delay.
        StandInWait.until("the Member Benefits title", () -> "Member Benefits".contentEquals(activity.getTitle()));
        AppDriver.tapText(trips.getView(), "Become a member");
        // Covers the 300 ms the link waits before showing the Me screen; opened then waits for its
        // slide-in.
        passTime(300);

        TripsDriver.opened(activity, MeFragment.class);
        BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation);
        assertEquals(R.id.bottom_nav_me, tabs.getSelectedItemId());
    }

    @Test
    public void aTripServiceConnectsWithTheCodeItsSignInGivesItsTripsArePulledAndItDisconnects() throws Exception {
        TripsDriver.signInAsNewMember("Tess", "Rider");
        BottomNavActivity activity = AppDriver.start();
        TripsFragment trips = TripsDriver.tripsTab(activity);

        // Turning Lyft on opens Lyft's sign-in page in the browser; it sends the member back to the app with a code
        Switch lyft = syncSwitch(trips, "Lyft");
        assertFalse(lyft.isChecked());
        AppDriver.click(lyft);
        // The switch does not connect by itself; it starts a VIEW intent, which Robolectric
        // records instead of opening a browser.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String backToApp = signInAtTheService(browser.getData().toString());

        BottomNavActivity back = AppDriver.openLink(backToApp);
        TripsFragment tripsAgain = TripsDriver.opened(back, TripsFragment.class);
        StandInWait.until("Lyft connected", () -> syncSwitch(tripsAgain, "Lyft").isChecked());

        // Its details offer to update the Lyft trips: the two rides Lyft has are recorded
        AppDriver.click(row(tripsAgain, "Lyft").findViewById(R.id.list_item_title_icon_info_switch_imageView));
        Dialog details = AppDriver.dialogAfter(null);
        TripsDriver.tapLink(details, "Update your Lyft Shared trips");
        // Passing the details dialog as `before` makes the wait skip it and match only a newer
        // dialog.
        Dialog updated = dialogShowing(details, "2 new trips have been recorded in your Qummute account.");
        button(updated, DialogInterface.BUTTON_POSITIVE);

        // Turning it off asks first, then disconnects: pulled down, the list still shows it off
        AppDriver.click(syncSwitch(tripsAgain, "Lyft"));
        Dialog confirm = dialogShowing(updated, "Are you sure you want to disconnect from Lyft?");
        button(confirm, DialogInterface.BUTTON_POSITIVE);
        // Pulling down reloads the settings, so the check below sees the state after the refresh
        // and not just the locally flipped switch.
        TripsDriver.pullToRefresh(tripsAgain.getView());
        StandInWait.until("the settings refreshed", () -> !((SwipeRefreshLayout) tripsAgain.getView().findViewById(R.id.swipe_container)).isRefreshing());
        assertFalse(syncSwitch(tripsAgain, "Lyft").isChecked());
    }

    @Test
    public void uberConnectsWithTheCodeItsSignInGivesLikeLyft() throws Exception {
        TripsDriver.signInAsNewMember("Uma", "Rider");
        BottomNavActivity activity = AppDriver.start();
        TripsFragment trips = TripsDriver.tripsTab(activity);

        AppDriver.click(syncSwitch(trips, "Uber"));
        String backToApp = signInAtTheService(shadowOf(activity).getNextStartedActivity().getData().toString());

        TripsFragment tripsAgain = TripsDriver.opened(AppDriver.openLink(backToApp), TripsFragment.class);
        StandInWait.until("Uber connected", () -> syncSwitch(tripsAgain, "Uber").isChecked());
    }

    @Test
    public void aCodeTheServiceDidNotGiveIsRefusedWithTheAppsMessage() throws Exception {
        TripsDriver.signInAsNewMember("Tess", "Rider");
        BottomNavActivity activity = AppDriver.start();
        TripsDriver.tripsTab(activity);
        // Waits until the Lyft row is listed, so the tab has loaded before the link with the
        // foreign code arrives.
        syncSwitch((TripsFragment) TripsDriver.opened(activity, TripsFragment.class), "Lyft");

        AppDriver.openLink("https://localhost/oauth.php?state=5&code=not-from-lyft");

        TripsDriver.anyDialogShowing("Sorry, we couldn't connect to your Lyft account because we could not authenticate your account.");
    }

    // What the browser does on the service's sign-in page: the member signs in, the page sends them back (a redirect)
    private static String signInAtTheService(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the 302 itself is seen and its Location, the link back to
        // the app, can be returned.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        assertNotNull(location);
        return location;
    }

    private static Switch syncSwitch(TripsFragment trips, String service) {
        // row waits until the service is listed, so the switch is looked up only inside that
        // service's row.
        return row(trips, service).findViewById(R.id.switch_switch);
    }
}
