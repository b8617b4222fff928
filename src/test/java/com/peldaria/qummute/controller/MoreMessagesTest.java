package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.tasks.Task;
import com.peldaria.qummute.AppDriver;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.model.Notifications;
import com.peldaria.qummute.standin.Member;
import com.peldaria.qummute.standin.Members;
import com.peldaria.qummute.standin.MoreRoutes;
import com.peldaria.qummute.standin.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 The message center from the More tab: the list, reading a message, deleting one, the unread badge, a push that
 brings a new message, and the device registration that waits for a Firebase token.
*/
@RunWith(RobolectricTestRunner.class)
public class MoreMessagesTest {

    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    @Test
    public void aMemberReadsAMessageAndDeletesAnother() {
        Member member = Members.byEmail(MoreScreens.newMember("Ann", "Lee"));
        MoreRoutes.sendMessage(member, "Bike to Work Day is Friday", "<p>Free breakfast at the Old State Capitol.</p>");
        BottomNavActivity activity = AppDriver.start();

        AppDriver.tab(activity, R.id.bottom_nav_more, MoreFragment.class);
        // the poll that opens by itself is closed
        MoreScreens.closePoll(activity);
        StandInWait.until("the More list", () -> !AppDriver.shown(activity, MoreFragment.class).isHidden());

        // A new member already has a welcome message, so with the one sent above two are unread;
        // badge() drops the tab's "More" label and returns what is left, here "2".
        StandInWait.until("2 unread on the More tab", () -> MoreScreens.badge(activity).equals("2"));
        View more = AppDriver.shown(activity, MoreFragment.class).getView();
        AppDriver.tapText(more, "Messages");

        MessagesFragment messages = AppDriver.shown(activity, MessagesFragment.class);
        AppDriver.text(messages.getView(), "Bike to Work Day is Friday");
        AppDriver.tapText(messages.getView(), "Welcome to Qummute, Ann!");

        MessageFragment message = AppDriver.shown(activity, MessageFragment.class);
        StandInWait.until("the welcome message's text", () -> MoreScreens.page(message).contains("Thanks for joining Qummute"));
        // Opening the welcome message marks it read, so the count goes from 2 to 1 without the
        // list being visited again.
        StandInWait.until("1 unread on the More tab", () -> MoreScreens.badge(activity).equals("1"));

        activity.onBackPressed();
        messages = AppDriver.shown(activity, MessagesFragment.class);
        AppDriver.tapText(messages.getView(), "Bike to Work Day is Friday");
        MessageFragment second = AppDriver.shown(activity, MessageFragment.class);
        StandInWait.until("the second message's text", () -> MoreScreens.page(second).contains("Free breakfast"));
        shadowOf(activity).clickMenuItem(R.id.delete_item);

        // The delete goes to the server; waiting until the member holds 1 of the 2 messages makes
        // sure the removal is done before the list is checked, which would otherwise race it.
        StandInWait.until("the deleted message gone from the server", () -> member.mMessages.size() == 1);
        activity.onBackPressed();
        MessagesFragment after = AppDriver.shown(activity, MessagesFragment.class);
        StandInWait.until("only the welcome message listed", () -> {
            List<String> texts = AppDriver.texts(after.getView());
            return texts.contains("Welcome to Qummute, Ann!") && !texts.contains("Bike to Work Day is Friday");
        });
        // The one message left is the welcome message, read earlier, and with no unread left
        // badge() returns "" because only the label remains.
        assertTrue(member.mMessages.get(0).get("read").getAsBoolean());
        assertEquals("", MoreScreens.badge(activity));
    }

    @Test
    public void aMessageAlreadyGoneFromTheServerCannotBeDeleted() {
        Member member = Members.byEmail(MoreScreens.newMember("Vi", "Wong"));
        MoreRoutes.sendMessage(member, "Survey: your commute in 2024", "<p>Tell us how you get to work.</p>");
        BottomNavActivity activity = AppDriver.start();
        AppDriver.tab(activity, R.id.bottom_nav_more, MoreFragment.class);
        MoreScreens.closePoll(activity);
        MoreScreens.tapRow(MoreScreens.moreList(activity), "Messages");
        AppDriver.tapText(AppDriver.shown(activity, MessagesFragment.class).getView(), "Survey: your commute in 2024");
        MessageFragment message = AppDriver.shown(activity, MessageFragment.class);
        StandInWait.until("the survey's text", () -> MoreScreens.page(message).contains("how you get to work"));

        // the message expires on the server (or is deleted elsewhere) before the member deletes it here
        synchronized (StandInServer.class) {
            // The list is changed under the StandInServer class lock, so this removal cannot
            // interleave with server code that synchronizes on the same class.
            member.mMessages.removeIf(gone -> gone.get("subject").getAsString().startsWith("Survey"));
        }
        shadowOf(activity).clickMenuItem(R.id.delete_item);

        // The server no longer has the message, so the delete fails; the app shows this dialog and
        // stays on the message instead of going back to the list.
        MoreScreens.dialogWith(activity, "Sorry, we couldn't delete your message.");
        assertTrue(AppDriver.shown(activity, MessageFragment.class).isVisible());
    }

    @Test
    public void aPushWithABadgeCountUpdatesTheBadgeAndTheMessageList() {
        Member member = Members.byEmail(MoreScreens.newMember("Bo", "Diaz"));
        BottomNavActivity activity = AppDriver.start();
        AppDriver.tab(activity, R.id.bottom_nav_more, MoreFragment.class);
        MoreScreens.closePoll(activity);
        StandInWait.until("1 unread on the More tab", () -> MoreScreens.badge(activity).equals("1"));
        AppDriver.tapText(AppDriver.shown(activity, MoreFragment.class).getView(), "Messages");
        MessagesFragment messages = AppDriver.shown(activity, MessagesFragment.class);
        AppDriver.text(messages.getView(), "Welcome to Qummute, Bo!");

        // the program's admins post a message, and its push arrives as Firebase delivers it
        MoreRoutes.sendMessage(member, "Snow day: buses on detour", "<p>Routes 3 and 7 are on detour today.</p>");
        // The messaging service is built through Robolectric and handed the push directly, as
        // Firebase would; its data carries "badge" = "2" once the new message is on the server.
        Notifications service = Robolectric.buildService(Notifications.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("qummute@fcm.googleapis.com").addData("badge", "2").build());

        // The badge moves from 1 to 2 and the Messages list already open shows the new subject
        // without being opened again.
        StandInWait.until("2 unread on the More tab", () -> MoreScreens.badge(activity).equals("2"));
        AppDriver.text(messages.getView(), "Snow day: buses on detour");
    }

    @Test
    public void tappingANotificationStartsTheAppOnTheMessages() {
        MoreScreens.newMemberOnMoreTab("Uma", "Vo");   // an earlier start, where the poll was closed

        // the system starts the app with the notification's data as extras
        Intent tap = new Intent(Intent.ACTION_MAIN);
        // This extra, with the value "message", is what should make the app open on the Messages
        // screen instead of its default tab.
        tap.putExtra("qummute_notification", "message");
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, tap).setup().get();
        // LaunchActivity starts the next activity on its own; once one is queued, follow() builds
        // that BottomNavActivity.
        StandInWait.until("the launch screen to go on", () -> shadowOf(launch).peekNextStartedActivity() != null);
        BottomNavActivity activity = AppDriver.follow(launch, BottomNavActivity.class);
        // Runs the main looper 1000 ms in steps of 20 ms, giving the app time to switch to the
        // More tab and push the Messages screen.
        MoreScreens.letTimePass(1000);

        MessagesFragment messages = AppDriver.shown(activity, MessagesFragment.class);
        AppDriver.text(messages.getView(), "Welcome to Qummute, Uma!");
        assertTrue(activity.moreTabSelected());
    }

    @Test
    public void afterSignInTheDeviceWaitsForAFirebaseTokenThatNeverComes() {
        BottomNavActivity activity = AppDriver.start();
        AppDriver.joinNewMember("Cy", "Park");

        // sign-in asked Firebase for the token to register the device with; here no Google service gives one
        Task<InstanceIdResult> token = FirebaseInstanceId.getInstance().getInstanceId();
        // The test waits only for the task to finish, whatever its result, because with no Google
        // service here it can only end in failure.
        StandInWait.until("Firebase's answer", token::isComplete);
        assertFalse(token.isSuccessful());

        // and the app goes on
        AppDriver.tab(activity, R.id.bottom_nav_more, MoreFragment.class);
        AppDriver.text(AppDriver.shown(activity, MoreFragment.class).getView(), "Messages");
        // The app keeps running with the device never registered: the More tab still lists its
        // rows and the activity is not finishing.
        assertFalse(activity.isFinishing());
    }
}
