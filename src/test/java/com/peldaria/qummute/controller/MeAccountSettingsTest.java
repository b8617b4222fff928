package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.model.EmailNotifications;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.standin.Members;
import com.peldaria.qummute.standin.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 The Me tab's account settings, from the app's start as a signed-in member against the stand-in server: email
 notifications, saved locations, vehicles, the do-not-contact list, inviting friends, the supervisor and deleting
 the account.
*/
@RunWith(RobolectricTestRunner.class)
public class MeAccountSettingsTest {

    private BottomNavActivity mActivity;
    private String mEmail;

    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    // Email notifications
    // -------------------

    @Test
    public void emailSettingsChangedAreReadBackFromTheServer() {
        meTab("Emma", "Stone");
        openMeRow("Emails");
        AppDriver.shown(mActivity, EmailsFragment.class);
        Switch drawings = switchShown(R.id.drawing_winners_primary_switch);
        StandInWait.until("the settings read", drawings::isChecked);

        StandInWait.Messages messages = new StandInWait.Messages();
        AppDriver.click(drawings);
        messages.await(EmailNotifications.ChangedEmailNotificationsMessage.class);
        messages.stop();

        mActivity.onBackPressed();
        openMeRow("Emails");
        AppDriver.shown(mActivity, EmailsFragment.class);
        Switch drawingsAgain = switchShown(R.id.drawing_winners_primary_switch);
        Switch features = switchShown(R.id.new_features_primary_switch);
        StandInWait.until("the settings read again", features::isChecked);
        assertFalse(drawingsAgain.isChecked());
    }


    // Saved locations
    // ---------------

    @Test
    public void aLocationAddedByItsAddressIsListedThenDeleted() {
        meTab("Liam", "Park");
        openMeRow("Locations");
        LocationsFragment locations = AppDriver.shown(mActivity, LocationsFragment.class);
        AppDriver.text(locations.getView(), "Come on, add a location");

        shadowOf(mActivity).clickMenuItem(R.id.menu_item1);
        AppDriver.shown(mActivity, SelectLocationFragment.class);
        searchBar().setText("1600 Pennsylvania");
        RecyclerView places = mActivity.findViewById(R.id.overlay_fragment_container).findViewById(R.id.recycler_view);
        AppDriver.click(rowOf(places, "The White House"));

        Dialog nameDialog = dialogAfterDelays(null);
        TextView name = nameDialog.findViewById(R.id.edit_text);
        assertEquals("The White House", name.getText().toString());
        name.setText("Meetings downtown");
        clickButton(nameDialog, DialogInterface.BUTTON_POSITIVE);

        locations = AppDriver.shown(mActivity, LocationsFragment.class);
        RecyclerView list = locations.getView().findViewById(R.id.recycler_view);
        View row = rowOf(list, "Meetings downtown");
        assertTrue(AppDriver.texts(row).contains("1600 Pennsylvania Ave NW, Washington, DC 20500, USA"));

        swipeLeft(list, row);
        StandInWait.until("the row gone", () -> !AppDriver.texts(list).contains("Meetings downtown"));
        assertTrue(Members.byEmail(mEmail).mLocations.isEmpty());
    }

    // Helpers
    // -------

    // A new member who has verified their email, signed in, on the Me tab
    private void meTab(String firstName, String lastName) {
        mEmail = AppDriver.joinNewMember(firstName, lastName);
        Application app = RuntimeEnvironment.getApplication();
        StandInWait.Messages messages = new StandInWait.Messages();
        User.get(app).signInWithEmail(app, mEmail, AppDriver.PASSWORD, null);
        assertEquals(User.SignInDoneMessage.class, messages.await(User.SignInDoneMessage.class, User.FailedToSignInMessage.class));
        messages.stop();
        mActivity = AppDriver.start();
        AppDriver.shown(mActivity, MeFragment.class);
    }

    // Taps the row of the Me tab's list with this title
    private void openMeRow(String title) {
        AppDriver.shown(mActivity, MeFragment.class);
        RecyclerView list = mActivity.findViewById(R.id.me_recycler_view);
        AppDriver.click(rowOf(list, title));
    }

    // The row of a list showing this text, scrolled into view
    private static View rowOf(RecyclerView list, String text) {
        View[] found = new View[1];
        StandInWait.until("a row \"" + text + "\"", () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (AppDriver.texts(row).stream().anyMatch(shown -> shown.contains(text))) {
                    found[0] = row;
                    return true;
                }
            }
            if (list.canScrollVertically(1)) {
                list.scrollBy(0, Math.max(1, list.getHeight() / 2));
            }
            return false;
        });
        return found[0];
    }

    // The search field that SelectLocation and SelectMember put in the action bar
    private EditText searchBar() {
        EditText[] found = new EditText[1];
        StandInWait.until("the search bar", () -> mActivity.getSupportActionBar().getCustomView() != null
                && (found[0] = mActivity.getSupportActionBar().getCustomView().findViewById(R.id.search_edit_text)) != null
                && found[0].isEnabled());
        return found[0];
    }

    // The dialog shown next, letting the app's short delays (postDelayed) pass while it waits
    private static Dialog dialogAfterDelays(Dialog before) {
        Dialog[] found = new Dialog[1];
        StandInWait.until("a dialog", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            found[0] = ShadowDialog.getLatestDialog();
            return found[0] != null && found[0] != before && found[0].isShowing();
        });
        return found[0];
    }

    private static void clickButton(Dialog dialog, int which) {
        View button = dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        AppDriver.click(button);
    }

    // A swipe to the left across a row, as to delete it
    private static void swipeLeft(RecyclerView list, View row) {
        long start = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() * 0.9f;
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            x = list.getWidth() * (0.9f - 0.08f * step);
            list.dispatchTouchEvent(MotionEvent.obtain(start, start + 16 * step, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(start, start + 176, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Switch switchShown(int id) {
        Switch[] found = new Switch[1];
        StandInWait.until("switch " + mActivity.getResources().getResourceEntryName(id),
                () -> (found[0] = mActivity.findViewById(id)) != null && found[0].isShown());
        return found[0];
    }
}
