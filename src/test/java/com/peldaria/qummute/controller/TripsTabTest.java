package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.Profile;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.standin.StandInServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.UUID;

/** The Trips tab: trip syncing, and what it offers when signed out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class TripsTabTest {

    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    @Test
    public void signedOutTheTripsTabShowsMemberBenefitsAndBecomeAMemberOpensTheMeTab() {
        if (User.get(RuntimeEnvironment.getApplication()).isLoggedIn()) {
            signOut();
        }
        BottomNavActivity activity = AppDriver.start();
        TripsFragment trips = (TripsFragment) AppDriver.tab(activity, R.id.bottom_nav_trips, TripsFragment.class);

        StandInWait.until("the Member Benefits title", () -> "Member Benefits".contentEquals(activity.getTitle()));
        AppDriver.tapText(trips.getView(), "Become a member");
        passTime(300);

        AppDriver.shown(activity, MeFragment.class);
        BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation);
        StandInWait.until("the Me tab selected", () -> tabs.getSelectedItemId() == R.id.bottom_nav_me);
    }

    @Test
    public void aTripServiceConnectsWithTheCodeItsSignInGivesItsTripsArePulledAndItDisconnects() throws Exception {
        signInAsNewMember();
        BottomNavActivity activity = AppDriver.start();
        TripsFragment trips = (TripsFragment) AppDriver.tab(activity, R.id.bottom_nav_trips, TripsFragment.class);

        // Turning Lyft on opens Lyft's sign-in page in the browser; it sends the member back to the app with a code
        Switch lyft = syncSwitch(trips, "Lyft");
        assertFalse(lyft.isChecked());
        AppDriver.click(lyft);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String backToApp = signInAtTheService(browser.getData().toString());

        BottomNavActivity back = AppDriver.openLink(backToApp);
        TripsFragment tripsAgain = AppDriver.shown(back, TripsFragment.class);
        StandInWait.until("Lyft connected", () -> syncSwitch(tripsAgain, "Lyft").isChecked());

        // Its details offer to update the Lyft trips: the two rides Lyft has are recorded
        AppDriver.click(syncRow(tripsAgain, "Lyft").findViewById(R.id.list_item_title_icon_info_switch_imageView));
        Dialog details = AppDriver.dialogAfter(null);
        tapLink(details, "Update your Lyft Shared trips");
        Dialog updated = AppDriver.dialogAfter(details);
        AppDriver.text(updated.getWindow().getDecorView(), "2 new trips have been recorded in your Qummute account.");
        button(updated, DialogInterface.BUTTON_POSITIVE);

        // Turning it off asks first, then disconnects: pulled down, the list still shows it off
        AppDriver.click(syncSwitch(tripsAgain, "Lyft"));
        Dialog confirm = AppDriver.dialogAfter(updated);
        AppDriver.text(confirm.getWindow().getDecorView(), "Are you sure you want to disconnect from Lyft?");
        button(confirm, DialogInterface.BUTTON_POSITIVE);
        pullToRefresh(tripsAgain.getView());
        StandInWait.until("the settings refreshed", () -> !((SwipeRefreshLayout) tripsAgain.getView().findViewById(R.id.swipe_container)).isRefreshing());
        assertFalse(syncSwitch(tripsAgain, "Lyft").isChecked());
    }

    // Helpers
    // -------

    // Joins as a new member with a username, home and organization (the account set up), signed in
    static String signInAsNewMember() throws Exception {
        String email = "tess." + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        StandInWait.Messages messages = new StandInWait.Messages();
        try {
            User.get(RuntimeEnvironment.getApplication()).join(RuntimeEnvironment.getApplication(), email, AppDriver.PASSWORD, "Tess", "Rider");
            assertEquals(User.JoinDoneMessage.class, messages.await(User.JoinDoneMessage.class, User.FailedToJoinMessage.class));
            // the welcome email's link verifies the address (the stand-in's join sends none, so ask for it again)
            User.get(RuntimeEnvironment.getApplication()).resendVerifyEmail(RuntimeEnvironment.getApplication());
            messages.await(User.ResendVerifyEmailDoneMessage.class, User.ResendVerifyEmailFailedMessage.class);
            AppDriver.verifyEmail(email);
            messages.clear();
            Profile profile = new Profile();
            profile.setUserName("tess" + UUID.randomUUID().toString().replace("-", "").substring(0, 8));
            profile.setFirstName("Tess");
            profile.setLastName("Rider");
            profile.setHome(new Location(new JSONObject("{\"id\": 0, \"name\": \"Home\", \"lat\": 38.8951, \"lng\": -77.0364,"
                    + " \"address\": \"1300 Pennsylvania Ave NW, Washington, DC 20004\", \"street\": \"1300 Pennsylvania Ave NW\","
                    + " \"city\": \"Washington\", \"state\": \"DC\", \"zip\": \"20004\", \"mode\": 1}")));
            Organization organization = new Organization();
            organization.setOrganizationId(-1);
            organization.setName("Capitol Works");
            organization.setSelectedLocation(new Location(new JSONObject("{\"id\": 0, \"name\": \"Capitol Works\", \"lat\": 38.8899, \"lng\": -77.0091,"
                    + " \"address\": \"1st St SE, Washington, DC 20004\", \"street\": \"1st St SE\","
                    + " \"city\": \"Washington\", \"state\": \"DC\", \"zip\": \"20004\", \"mode\": 2}")));
            profile.setOrganization(organization);
            User.get(RuntimeEnvironment.getApplication()).changeProfile(RuntimeEnvironment.getApplication(), profile);
            assertEquals(User.ChangedProfileMessage.class, messages.await(User.ChangedProfileMessage.class, User.FailedToChangeProfileMessage.class));
            messages.clear();
            User.get(RuntimeEnvironment.getApplication()).refreshInfo(RuntimeEnvironment.getApplication());
            messages.await(User.GotUserInfoMessage.class);
        } finally {
            messages.stop();
        }
        assertTrue(User.get(RuntimeEnvironment.getApplication()).isAccountSetup());
        assertFalse(User.get(RuntimeEnvironment.getApplication()).isVerifyEmail());
        return email;
    }

    // Lets the app's delayed work (a tab switch, a dialog) run
    static void passTime(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        StandInWait.until("the app is idle", () -> true);
    }

    static void signOut() {
        StandInWait.Messages messages = new StandInWait.Messages();
        try {
            User.get(RuntimeEnvironment.getApplication()).signOut(RuntimeEnvironment.getApplication());
            messages.await(User.SignOutDoneMessage.class);
        } finally {
            messages.stop();
        }
    }

    // What the browser does on the service's sign-in page: the member signs in, the page sends them back (a redirect)
    private static String signInAtTheService(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        assertNotNull(location);
        return location;
    }

    // The row of a trip service in the Trips tab
    private static View syncRow(TripsFragment trips, String service) {
        RecyclerView list = trips.getView().findViewById(R.id.recycler_view);
        View[] row = new View[1];
        StandInWait.until(service + " row", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.list_item_title_icon_info_switch_textview);
                if (title != null && service.contentEquals(title.getText())) {
                    row[0] = list.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return row[0];
    }

    private static Switch syncSwitch(TripsFragment trips, String service) {
        return syncRow(trips, service).findViewById(R.id.switch_switch);
    }

    // Taps a button of an alert dialog (the app's androidx ones, or the framework's)
    static void button(Dialog dialog, int which) {
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            AppDriver.click(((androidx.appcompat.app.AlertDialog) dialog).getButton(which));
        } else {
            AppDriver.click(((android.app.AlertDialog) dialog).getButton(which));
        }
    }

    // The member pulls the list down (SwipeRefreshLayout keeps its listener private)
    static void pullToRefresh(View root) throws Exception {
        SwipeRefreshLayout swipe = root.findViewById(R.id.swipe_container);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        StandInWait.until("the refresh is handled", () -> true);
    }

    // Taps the link with this text in a dialog's message
    private static void tapLink(Dialog dialog, String linkText) {
        TextView textView = (TextView) AppDriver.text(dialog.getWindow().getDecorView(), linkText);
        Spanned text = (Spanned) textView.getText();
        int start = text.toString().indexOf(linkText);
        ClickableSpan[] spans = text.getSpans(start, start + linkText.length(), ClickableSpan.class);
        assertTrue("a link on \"" + linkText + "\"", spans.length > 0);
        spans[0].onClick(textView);
        StandInWait.until("the link is followed", () -> true);
    }
}
