/*
 * Checks the poll the More tab opens by itself in three cases: a listed answer, an "Other" answer
 * typed into a dialog, and a dismissal. Each test uses a new member, acts on poll POLL_ID, then
 * reads what the server stored for that member through MoreRoutes.pollAnswer, whose answer, views
 * and dismissed fields are asserted. Two tests end with assertNoPollAtTheNextStart, which starts
 * the app again and checks the poll stays away.
 */
package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;

import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.standin.Member;
import com.peldaria.qummute.standin.Members;
import com.peldaria.qummute.standin.MoreRoutes;
import com.peldaria.qummute.standin.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The poll ("Quick Question") that opens by itself from the More tab: answered, or dismissed, it doesn't come back. */
@RunWith(RobolectricTestRunner.class)
public class MorePollTest {
    /**
     * The poll's id on the server, used to look up each member's stored answer.
     */
    private static final int POLL_ID = 7;

    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    @Test
    public void anAnsweredPollShowsTheResponsesAndDoesNotComeBack() {
        Member member = Members.byEmail(MoreScreens.newMember("Dee", "Ng"));
        BottomNavActivity activity = AppDriver.start();

        AppDriver.tab(activity, R.id.bottom_nav_more, MoreFragment.class);
        PollFragment poll = AppDriver.shown(activity, PollFragment.class);
        AppDriver.text(poll.getView(), "How did you get to work today?");
        // Tapping an answer sends it at once; a dialog then offers the responses.
        AppDriver.tapText(poll.getView(), "Carpool or vanpool");

        Dialog thanks = MoreScreens.dialogWith(activity, "Do you want to view responses?");
        // The positive button is the one that shows the responses.
        AppDriver.click(((android.app.AlertDialog) thanks).getButton(DialogInterface.BUTTON_POSITIVE));
        // the responses with their share of the votes
        AppDriver.text(poll.getView(), "%");
        JsonObject answer = MoreRoutes.pollAnswer(member, POLL_ID);
        // The server stored the number of the chosen answer.
        assertEquals(72, answer.getAsJsonObject("answer").get("answer_number").getAsInt());
        // Viewing the responses is counted on the server at least once.
        assertTrue(answer.get("views").getAsInt() >= 1);

        activity.onBackPressed();
        // Leaving an answered poll with back does not mark it dismissed.
        assertFalse(MoreRoutes.pollAnswer(member, POLL_ID).get("dismissed").getAsBoolean());
        assertNoPollAtTheNextStart();
    }

    @Test
    public void anOtherAnswerIsTypedAndSentWithThePoll() {
        Member member = Members.byEmail(MoreScreens.newMember("Fox", "Gray"));
        BottomNavActivity activity = AppDriver.start();
        AppDriver.tab(activity, R.id.bottom_nav_more, MoreFragment.class);
        PollFragment poll = AppDriver.shown(activity, PollFragment.class);
        MoreScreens.tapRow(poll.getView(), "Other");

        // Choosing "Other" asks for the text in a dialog before anything is sent.
        Dialog other = MoreScreens.dialogWith(activity, "Other");
        EditText answer = other.findViewById(R.id.edit_text);
        assertEquals("tell us more", answer.getHint().toString());
        answer.setText("Scooter");
        AppDriver.click(((android.app.AlertDialog) other).getButton(DialogInterface.BUTTON_POSITIVE));

        // The responses dialog appears only after the typed answer has been sent.
        MoreScreens.dialogWith(activity, "Do you want to view responses?");
        JsonObject sent = MoreRoutes.pollAnswer(member, POLL_ID).getAsJsonObject("answer");
        // Stored under its own answer number, with the typed text beside it in other_answer.
        assertEquals(75, sent.get("answer_number").getAsInt());
        assertEquals("Scooter", sent.get("other_answer").getAsString());
    }

    @Test
    public void aDismissedPollIsToldToTheServerAndDoesNotComeBack() {
        Member member = Members.byEmail(MoreScreens.newMember("Eve", "Ortiz"));
        BottomNavActivity activity = AppDriver.start();

        AppDriver.tab(activity, R.id.bottom_nav_more, MoreFragment.class);
        AppDriver.shown(activity, PollFragment.class);
        // Back with no answer is what counts as a dismissal.
        activity.onBackPressed();

        // The dismissal reaches the server asynchronously, so the test waits for the flag.
        StandInWait.until("the dismissal on the server", () -> MoreRoutes.pollAnswer(member, POLL_ID).get("dismissed").getAsBoolean());
        // A dismissed poll stores no answer: the field is JSON null.
        assertTrue(MoreRoutes.pollAnswer(member, POLL_ID).get("answer").isJsonNull());
        assertNoPollAtTheNextStart();
    }

    // The app started again, the More tab opens without the poll
    private static void assertNoPollAtTheNextStart() {
        // A new LaunchActivity that goes on to a new BottomNavActivity, as at a fresh start.
        BottomNavActivity again = MoreScreens.startAgain();
        MoreFragment more = (MoreFragment) AppDriver.tab(again, R.id.bottom_nav_more, MoreFragment.class);
        // the poll would open once the list has loaded (it ends with the special events)
        AppDriver.text(more.getView(), "Springfield Commuter Challenge");
        // Every fragment the manager holds is checked, not only the visible one.
        for (Fragment fragment : again.getSupportFragmentManager().getFragments()) {
            assertFalse("no poll", fragment instanceof PollFragment);
        }
    }
}
