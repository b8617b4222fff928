package com.peldaria.qummute.controller;

import static com.peldaria.qummute.controller.RidesFindTest.message;
import static com.peldaria.qummute.controller.RidesFindTest.rows;
import static com.peldaria.qummute.controller.RidesFindTest.searchAroundHomeAndWork;
import static com.peldaria.qummute.controller.RidesFindTest.showList;
import static com.peldaria.qummute.controller.RidesFindTest.signedIn;
import static com.peldaria.qummute.controller.RidesFindTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.model.SpecialLocation;
import com.peldaria.qummute.model.SpecialLocations;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.standin.Members;
import com.peldaria.qummute.standin.RideRoutes;
import com.peldaria.qummute.standin.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/** What a found ride leads to: a member's page (flag, do-not-contact, message), a vanpool's details, the map's layers. */
@RunWith(RobolectricTestRunner.class)
public class RidesMemberTest {
    // Menu items the fragments add in code
    private static final int MENU_ITEM_FLAG = 1001;
    /**
     * Clicked only in the map options test, while the map options screen is on top.
     */
    private static final int MENU_ITEM_SAVE_MAP_OPTIONS = 1001;

    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    @Test
    public void onAMembersPageTheMemberIsFlaggedMessagedAndPutOnTheDoNotContactList() {
        // Signs the member in before the activity starts, so the app opens with that session
        // already in place.
        signedIn("Mia");
        BottomNavActivity activity = AppDriver.start();
        RecyclerView page = openMember(activity, "niatransit");

        // flag
        Dialog before = ShadowDialog.getLatestDialog();
        // The dialog noted just before this click lets dialogAfter wait for the one the click
        // opens rather than return an older one.
        shadowOf(activity).clickMenuItem(MENU_ITEM_FLAG);
        android.app.AlertDialog flag = (android.app.AlertDialog) AppDriver.dialogAfter(before);
        assertTrue(message(flag).startsWith("If you feel this member\u2019s account contains highly inappropriate information"));
        // The listener exists before the click, so the done message sent in answer to it can't be
        // missed however soon it comes.
        StandInWait.Messages messages = new StandInWait.Messages();
        // The negative button is the one that flags here; the wait below it is on the app's done
        // message, not on the screen.
        AppDriver.click(flag.getButton(DialogInterface.BUTTON_NEGATIVE));
        messages.await(User.ChangeMemberFlagDoneMessage.class);
        messages.stop();
        StandInWait.until("the flag saved", () -> Members.byEmail("nia.james@example.org").mFlagRed);
        before = ShadowDialog.getLatestDialog();
        // Flagging a second time shows a different message, one that begins with when the member
        // was flagged.
        shadowOf(activity).clickMenuItem(MENU_ITEM_FLAG);
        android.app.AlertDialog flagged = (android.app.AlertDialog) AppDriver.dialogAfter(before);
        assertTrue(message(flagged), message(flagged).startsWith("You flagged this on "));
        AppDriver.click(flagged.getButton(DialogInterface.BUTTON_POSITIVE));

        // message
        ContactMemberFragment contact = openContact(activity, page);
        String text = "Want to share the ride home on Thursday?";
        // send hands back the dialog that was latest before Send, so dialogAfter waits only for
        // the answer's dialog.
        before = send(contact, text);
        Dialog sent = AppDriver.dialogAfter(before);
        assertEquals("Way to go Poe!", message(sent));
        List<String> received = new java.util.ArrayList<>();
        Members.byEmail("nia.james@example.org").mMessages.forEach(m -> received.add(m.get("body").getAsString()));
        assertTrue(received.contains(text));
        AppDriver.click(((AlertDialog) sent).getButton(DialogInterface.BUTTON_POSITIVE));
        // Expects the member's page back on top once the success dialog is confirmed.
        AppDriver.shown(activity, MemberFragment.class);

        // do not contact
        assertTrue(rows(page).contains("no preference"));
        before = ShadowDialog.getLatestDialog();
        AppDriver.tapText(page, "no preference");
        Dialog preferences = AppDriver.dialogAfter(before);
        // Choosing the first option takes the "no preference" text off the page, which the wait
        // below checks through a fresh layout of the rows.
        AppDriver.click(preferences.findViewById(R.id.option1_layout));
        StandInWait.until("the member on the do-not-contact list", () -> !rows(page).contains("no preference"));
        // The title is compared exactly, with its five leading spaces, after the member is put on
        // the list.
        assertEquals("     niatransit", activity.getTitle().toString());
    }

    @Test
    public void theDailyMessageLimitIsExplained() {
        signedIn("Lou");
        // five messages today already (the stand-in allows five a day)
        int carla = Members.byEmail("carla.ortiz@example.org").getId();
        // Five messages sent straight through User, not the form, use up the day's allowance; each
        // must succeed, or the refusal below could have another cause.
        for (int i = 0; i < 5; i++) {
            // A new listener for each send, stopped in finally, so one send's answer can't satisfy
            // the next wait and a failed assertion still stops it.
            StandInWait.Messages messages = new StandInWait.Messages();
            try {
                User.get(RuntimeEnvironment.getApplication()).sendMessageToMember(RuntimeEnvironment.getApplication(),
                        "Hello number " + i, User.get(RuntimeEnvironment.getApplication()).getPrimaryEmail(), carla);
                assertEquals(User.SentMemberMessageDoneMessage.class,
                        messages.await(User.SentMemberMessageDoneMessage.class, User.FailedToSendMemberMessageMessage.class));
            } finally {
                messages.stop();
            }
        }

        BottomNavActivity activity = AppDriver.start();
        RecyclerView page = openMember(activity, "carlarides");
        // The sixth message of the day, sent through the form, is refused with the allowance spelt
        // out.
        Dialog before = send(openContact(activity, page), "One more?");
        assertEquals("Sorry, we couldn't send your message because you've exceeded your daily allowance of 5 messages every 24 hours.",
                message(AppDriver.dialogAfter(before)));
    }

    @Test
    public void vanpoolDetailsShowSeatsAndFeeAndACallOrEmailIsLogged() {
        // No member is signed in for this test; the vanpool's page and its links are reached as a
        // visitor.
        BottomNavActivity activity = AppDriver.start();
        RidesFragment rides = searchAroundHomeAndWork(activity);
        RecyclerView list = showList(activity, rides);
        // Rows can be shown before their details; waiting for "12 person van" means the vanpool
        // row is complete before it is tapped.
        StandInWait.until("the vanpool's details", () -> rows(list).contains("12 person van"));
        tapRow(list, "Vanpool");

        VanpoolFragment vanpool = AppDriver.shown(activity, VanpoolFragment.class);
        assertEquals("Vanpool", activity.getTitle().toString());
        TextView details = vanpool.getView().findViewById(R.id.text_view);
        // Collapsed, the text view holds only the days line; tapping the details layout fills the
        // same view with the full text checked next.
        assertEquals("\u2022\tDays: M, Tu, W, Th, F", details.getText().toString());
        AppDriver.click(vanpool.getView().findViewById(R.id.details_constraint_layout));
        String full = details.getText().toString();
        for (String line : new String[] {"Round trip", "Seats available", "Accepts full-time riders", "Fees apply",
                "Operator: Capital Vanpool Co.", "Contact: Rita Hale", "Email: rita.hale@capitalvanpool.example", "VP-0042"}) {
            assertTrue(full, full.contains(line));
        }

        // call: the dialer opens and the inquiry is logged
        tapLink(details, "(301) 555-0142");
        // The dial intent is the next activity the application recorded as started; its data holds
        // the number's digits only, so "(301) 555-0142" becomes "tel:3015550142".
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getData().toString(), dial.getData().toString().startsWith("tel:3015550142"));
        StandInWait.until("the call logged", () -> RideRoutes.inquiries(301).equals(Arrays.asList("phone")));

        // email: a message about the van's route (its first and last stops) is ready to send, and the inquiry is logged
        tapLink(details, "rita.hale@capitalvanpool.example");
        // The email goes out through a chooser; the email intent itself is the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT),
                email.getStringExtra(Intent.EXTRA_TEXT).startsWith("I'm interested in possibly joining your vanpool from Bowie to Washington (VP-0042)."));
        // Both inquiries now, phone first since the call came first.
        StandInWait.until("the email logged", () -> RideRoutes.inquiries(301).equals(Arrays.asList("phone", "email")));
    }

    @Test
    public void mapOptionsShowParkAndRideLotsWithTheirProvider() {
        BottomNavActivity activity = AppDriver.start();
        // Only the Rides tab is opened, with no search; openMapOptions asserts that the options
        // button is already visible.
        RidesFragment rides = (RidesFragment) AppDriver.tab(activity, R.id.bottom_nav_rides, RidesFragment.class);

        MapOptionsFragment options = openMapOptions(activity, rides);
        CompoundButton parkAndRide = optionSwitch(options, "Park-n-ride lots");
        assertFalse(parkAndRide.isChecked());
        AppDriver.click(parkAndRide);
        // Saving closes the options screen; waiting for it to be removed lets the layers load
        // before they are counted.
        shadowOf(activity).clickMenuItem(MENU_ITEM_SAVE_MAP_OPTIONS);
        StandInWait.until("the map options saved", () -> !options.isAdded());

        // the layers came from the server; the map (not drawn here) shows its park and ride lots
        List<SpecialLocation> layers = SpecialLocations.get().getLocations();
        // Counts the special locations the app now holds after the layer was enabled.
        assertEquals(6, layers.size());
        // Reopening the options shows the switch kept on.
        assertTrue(optionSwitch(openMapOptions(activity, rides), "Park-n-ride lots").isChecked());

        // a lot's provider, as its info window asks for it
        SpecialLocation lot = null;
        // Finds the lot by its name; if several shared that name, the last one would be kept.
        for (SpecialLocation location : layers) {
            if ("Bowie Park & Ride".equals(location.getName())) {
                lot = location;
            }
        }
        assertEquals(1001, lot.getLocationType());
        StandInWait.Messages messages = new StandInWait.Messages();
        try {
            // Provider and website aren't part of the layer's list; they are read only after
            // fetchSpecialLocation answers with GotSpecialLocationMessage.
            lot.fetchSpecialLocation(activity);
            messages.await(SpecialLocation.GotSpecialLocationMessage.class);
        } finally {
            messages.stop();
        }
        assertEquals("Maryland DOT", lot.getProvider());
        assertEquals("https://www.roads.maryland.gov/", lot.getWebsite());
    }

    // Helpers
    // -------

    /** From the app's start: the search around home and work, the list, the member's row; returns the member's page. */
    private static RecyclerView openMember(BottomNavActivity activity, String username) {
        // Each member opened goes through the full search first, so the username must be among the
        // matches around the two addresses.
        RidesFragment rides = searchAroundHomeAndWork(activity);
        RecyclerView list = showList(activity, rides);
        // Waits for the username itself, since the list can be visible before its rows are filled.
        StandInWait.until(username + " listed", () -> rows(list).contains(username));
        tapRow(list, username);
        MemberFragment member = AppDriver.shown(activity, MemberFragment.class);
        RecyclerView page = member.getView().findViewById(R.id.recycler_view);
        // The page counts as loaded once its Contact row is laid out.
        StandInWait.until("the member's page", () -> page.getAdapter() != null && rows(page).contains("Contact"));
        return page;
    }

    private static ContactMemberFragment openContact(BottomNavActivity activity, RecyclerView page) {
        tapRow(page, "Contact");
        ContactMemberFragment contact = AppDriver.shown(activity, ContactMemberFragment.class);
        RecyclerView form = contact.getView().findViewById(R.id.recycler_view);
        // The form is ready when its Send row has been laid out.
        StandInWait.until("the message form", () -> form.getAdapter() != null && rows(form).contains("Send"));
        return contact;
    }

    /** Types the message and taps Send; returns the dialog shown before, to wait for the answer's. */
    private static Dialog send(ContactMemberFragment contact, String text) {
        RecyclerView form = contact.getView().findViewById(R.id.recycler_view);
        // Called only to lay out every row, so the edit text and the button below exist as child
        // views to find.
        rows(form);
        EditText message = form.findViewById(R.id.edit_text);
        message.setText(text);
        // Noted after typing but before the tap, so the caller's dialogAfter sees only a dialog
        // the tap opens.
        Dialog before = ShadowDialog.getLatestDialog();
        AppDriver.click(form.findViewById(R.id.button));
        return before;
    }

    /** Taps the link (a clickable span) over this text. */
    private static void tapLink(TextView textView, String linkText) {
        // The cast needs the text to carry spans, as a text with links does.
        Spanned text = (Spanned) textView.getText();
        int start = text.toString().indexOf(linkText);
        assertTrue(linkText + " in " + text, start >= 0);
        // Exactly one clickable span must cover the link text, or the tap would be ambiguous.
        ClickableSpan[] links = text.getSpans(start, start + linkText.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // Calls the span's handler directly instead of sending a touch at its position.
        links[0].onClick(textView);
        StandInWait.until("the tap is handled", () -> true);
    }

    private static MapOptionsFragment openMapOptions(BottomNavActivity activity, RidesFragment rides) {
        View button = rides.getView().findViewById(R.id.map_options_image_view);
        // The button must be visible before the click, as it is on the map without a search.
        assertEquals(View.VISIBLE, button.getVisibility());
        AppDriver.click(button);
        MapOptionsFragment options = AppDriver.shown(activity, MapOptionsFragment.class);
        assertEquals("Map Options", activity.getTitle().toString());
        return options;
    }

    private static CompoundButton optionSwitch(MapOptionsFragment options, String title) {
        RecyclerView list = options.getView().findViewById(R.id.recycler_view);
        rows(list);
        View row = AppDriver.text(list, title);
        // Climbs from the title's text view up to the row, the list's direct child, so the switch
        // is looked up in that row alone.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.switch_switch);
    }
}
