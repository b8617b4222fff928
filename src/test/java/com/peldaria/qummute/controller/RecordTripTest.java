/*
 * Drives the Trips tab under Robolectric against StandInServer: trips are recorded, edited, viewed
 * and deleted through RecordTripFragment, and the tests check what follows in Points &
 * redemptions, the trip calendar and Completed trips. Each test signs in a fresh member, starts
 * BottomNavActivity and steers forms through TripsDriver's static helpers (pick, choose, row,
 * search, option) and AppDriver taps. After a step that talks to the server, the test waits with
 * StandInWait until a fragment closes or a value appears. Filling Origin and Destination both go
 * through the address helper and SelectLocationFragment.
 */
package com.peldaria.qummute.controller;

import static com.peldaria.qummute.controller.TripsDriver.button;
import static com.peldaria.qummute.controller.TripsDriver.choose;
import static com.peldaria.qummute.controller.TripsDriver.dialogShowing;
import static com.peldaria.qummute.controller.TripsDriver.option;
import static com.peldaria.qummute.controller.TripsDriver.passTime;
import static com.peldaria.qummute.controller.TripsDriver.pick;
import static com.peldaria.qummute.controller.TripsDriver.row;
import static com.peldaria.qummute.controller.TripsDriver.search;
import static com.peldaria.qummute.controller.TripsDriver.shows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.standin.Members;
import com.peldaria.qummute.standin.StandInServer;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.WeekdayView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

/** Recording a trip (RecordTripFragment) from the Trips tab, and what the form refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h5000dp")
public class RecordTripTest {

    /**
     * Starts StandInServer once for the whole class, before any test signs in.
     */
    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    @After
    public void settle() {
        TripsDriver.settle();
    }

    @Test
    public void aCarpoolTripIsRecordedFoundInTheCalendarAndCompletedTripsThenEditedAndDeleted() throws Exception {
        // Paula has to exist as a member before Tess signs in, so that the member search later in
        // this test can find her.
        AppDriver.joinNewMember("Paula", "Partner");
        TripsDriver.signInAsNewMember("Tess", "Rider");
        BottomNavActivity activity = AppDriver.start();
        TripsFragment trips = TripsDriver.tripsTab(activity);
        // The one date this test relies on: the depart date is picked by its formatted label, and
        // the calendar week is looked up from the same value.
        Date yesterday = Calendar.get().dateDaysBefore(1, Calendar.get().today());

        // Yesterday's carpool, there and back, commuting, with Paula, who I drove
        AppDriver.tapText(trips.getView(), "Record a trip");
        RecordTripFragment record = TripsDriver.opened(activity, RecordTripFragment.class);
        pick(record, "Mode:", "carpool or vanpool");
        address(activity, record, "Origin:", "Union Station Washington", "Union Station");
        address(activity, record, "Destination:", "White House", "The White House");
        choose(row(record, "Commuting?"), "Yes");
        choose(row(record, "Round trip?"), "Yes");
        // The date option is matched by its text, so it must equal Format.get().dateDDMM of the
        // same date.
        pick(record, "Depart date:", Format.get().dateDDMM(yesterday));
        // One traveler besides you; Paula is the one picked into the Members row next.
        pick(record, "Travelers:", "you + 1");
        AppDriver.click(row(record, "Members:").findViewById(R.id.name_textview1));
        SelectMemberFragment selectMember = TripsDriver.opened(activity, SelectMemberFragment.class);
        search(activity, "Paula");
        AppDriver.tapText(selectMember.getView(), "Paula Partner");
        AppDriver.text(row(record, "Members:"), "Paula Partner");
        choose(row(record, "Every week?"), "No");
        choose(row(record, "You drive?"), "Yes");
        choose(row(record, "Save profile?"), "No");
        AppDriver.click(AppDriver.text(row(record, "Record"), "Record"));
        // The form closing is the sign that the record went through; the balance check below
        // depends on it.
        StandInWait.until("the form closes", () -> !record.isAdded());

        // Points & redemptions: the 20 points it earned
        AppDriver.tapText(trips.getView(), "Points & redemptions");
        // A round-trip carpool earns 20 points here; after the edit to one way, the trip shows 10,
        // so each leg counts for 10.
        assertTrue(shows(row(TripsDriver.opened(activity, PointsRedemptionsFragment.class), "Balance"), Format.get().points(20)));
        activity.onBackPressed();

        // The trip calendar shows it on yesterday
        AppDriver.tapText(trips.getView(), "Trip calendar");
        TripCalendarFragment calendar = TripsDriver.opened(activity, TripCalendarFragment.class);
        View week = TripsDriver.weekOf(calendar, yesterday);
        // The calendar labels a carpool trip "Rideshare".
        assertTrue(shows(week, "Rideshare"));
        activity.onBackPressed();

        // Completed trips: one carpool I drove; it opens for editing: now one way
        AppDriver.tapText(trips.getView(), "Completed trips");
        TripsSummaryFragment summary = TripsDriver.opened(activity, TripsSummaryFragment.class);
        View carpools = row(summary, "Rideshare (you drove)");
        // The count is 1 because this new member has only the trip just recorded.
        assertTrue(shows(carpools, "1"));
        AppDriver.click(carpools);
        TripsCompletedFragment completed = TripsDriver.opened(activity, TripsCompletedFragment.class);
        AppDriver.text(completed.getView(), "•  20 points");
        // Tapping the trip's origin brings up the options that "Edit" is picked from.
        AppDriver.tapText(completed.getView(), "Union Station");
        option("Edit");
        RecordTripFragment edit = TripsDriver.opened(activity, RecordTripFragment.class);
        AppDriver.text(row(edit, "Members:"), "Paula Partner");
        // Only Round trip changes; the members were carried over into the edit form, as the line
        // before checks.
        choose(row(edit, "Round trip?"), "No");
        AppDriver.click(AppDriver.text(row(edit, "Save"), "Save"));
        StandInWait.until("the form closes", () -> !edit.isAdded());

        // Viewed, it is one way for 10 points; deleted, the list has no trips
        AppDriver.tapText(completed.getView(), "\u2192");
        option("View");
        RecordTripFragment view = TripsDriver.opened(activity, RecordTripFragment.class);
        assertTrue(shows(row(view, "Round trip?"), "No"));
        assertTrue(shows(row(view, "Points:"), "10"));
        AppDriver.click(AppDriver.text(row(view, "Delete"), "Delete"));
        // The first call passes null as the earlier dialog; the second passes the confirmation, so
        // that the success dialog is looked for apart from it.
        Dialog confirm = dialogShowing(null, "Are you sure you want to delete this trip?");
        button(confirm, DialogInterface.BUTTON_POSITIVE);
        button(dialogShowing(confirm, "Your trip has been deleted"), DialogInterface.BUTTON_POSITIVE);
        StandInWait.until("the trip viewed closes", () -> !view.isAdded());
        AppDriver.text(completed.getView(), "Sorry, no trips");

        // Points & redemptions: its points are gone from the balance
        activity.onBackPressed();
        activity.onBackPressed();
        AppDriver.tapText(trips.getView(), "Points & redemptions");
        PointsRedemptionsFragment points = TripsDriver.opened(activity, PointsRedemptionsFragment.class);
        // The balance updates only after the server has deleted the trip: 20 earned, 10 after the
        // edit, and 0 once the trip is gone. So the test waits instead of checking once.
        StandInWait.until("the balance after the deletion", () -> shows(row(points, "Balance"), Format.get().points(0)));
    }

    @Test
    public void withoutAModeNothingCanBeRecordedAndWithoutAnAddressTheFormPointsToIt() throws Exception {
        String email = TripsDriver.signInAsNewMember("Tess", "Rider");
        BottomNavActivity activity = AppDriver.start();
        TripsFragment trips = TripsDriver.tripsTab(activity);

        AppDriver.tapText(trips.getView(), "Record a trip");
        RecordTripFragment record = TripsDriver.opened(activity, RecordTripFragment.class);
        // Finding the Mode row shows the form is up; with no mode picked yet, it offers no Record
        // button.
        row(record, "Mode:");
        assertFalse(shows(record.getView(), "Record"));

        pick(record, "Mode:", "bike");
        choose(row(record, "Commuting?"), "No");
        choose(row(record, "Round trip?"), "No");
        choose(row(record, "Every week?"), "No");
        choose(row(record, "Save profile?"), "No");
        AppDriver.click(AppDriver.text(row(record, "Record"), "Record"));
        // Gives the form time to react to Record before its state is read.
        passTime(100);

        // The Origin row still reads its prompt: the form stopped at the missing address. It stays
        // open, and the server's trip list for this email stays empty.
        AppDriver.text(row(record, "Origin:"), "Enter address");
        assertTrue(record.isAdded());
        assertTrue(Members.byEmail(email).mTrips.isEmpty());
    }

    @Test
    public void aTelecommuteAndACompressedWeekAreRecordedFromHomeAndWorkButNoBrownBagOnTheTelecommuteDay() throws Exception {
        TripsDriver.signInAsNewMember("Tess", "Rider");
        BottomNavActivity activity = AppDriver.start();
        TripsFragment trips = TripsDriver.tripsTab(activity);
        Date today = Calendar.get().today();

        AppDriver.tapText(trips.getView(), "Record a trip");
        RecordTripFragment telecommute = TripsDriver.opened(activity, RecordTripFragment.class);
        pick(telecommute, "Mode:", "telecommute");
        // A telecommute has a single Date row, and it starts on today's date.
        assertTrue(shows(row(telecommute, "Date:"), Format.get().dateDDMM(today)));
        choose(row(telecommute, "Every week?"), "No");
        choose(row(telecommute, "Save profile?"), "No");
        AppDriver.click(AppDriver.text(row(telecommute, "Record"), "Record"));
        StandInWait.until("the form closes", () -> !telecommute.isAdded());

        AppDriver.tapText(trips.getView(), "Record a trip");
        RecordTripFragment brownBag = TripsDriver.opened(activity, RecordTripFragment.class);
        pick(brownBag, "Mode:", "brown bag lunch");
        choose(row(brownBag, "Every week?"), "No");
        choose(row(brownBag, "Save profile?"), "No");
        AppDriver.click(AppDriver.text(row(brownBag, "Record"), "Record"));
        // Refused because the telecommute recorded just before falls on today, the default date of
        // this form too.
        Dialog refused = dialogShowing(null, "You can't record a brown bag lunch on a day when you telecommute");
        button(refused, DialogInterface.BUTTON_POSITIVE);
        // The same open form is reused: after the refusal its mode is switched to compressed week.
        pick(brownBag, "Mode:", "compressed week");
        View daysHours = row(brownBag, "4/40");
        choose(daysHours, "4/40");
        // Within the 4/40 row, today's date is tapped as the compressed-week day.
        AppDriver.tapText(row(brownBag, "4/40"), Format.get().dateDDMM(today));
        choose(row(brownBag, "Every week?"), "No");
        choose(row(brownBag, "Save profile?"), "No");
        AppDriver.click(AppDriver.text(row(brownBag, "Record"), "Record"));
        StandInWait.until("the form closes", () -> !brownBag.isAdded());

        AppDriver.tapText(trips.getView(), "Trip calendar");
        View week = TripsDriver.weekOf(TripsDriver.opened(activity, TripCalendarFragment.class), today);
        // The calendar shows each of the two trips under a short label on today's week.
        assertTrue(shows(week, "Telecom."));
        assertTrue(shows(week, "Comp."));
    }

    @Test
    public void aTripThatCannotBeFetchedShowsTheAppsError() throws Exception {
        TripsDriver.signInAsNewMember("Tess", "Rider");
        AppDriver.start();

        // A link to a trip id the new member has no trip under; 300 ms lets the app open the form
        // and try to fetch it.
        BottomNavActivity activity = AppDriver.openLink("https://localhost/trip.php?tripID=987654");
        passTime(300);

        // The form still opens, and the failed fetch shows the dialog checked next.
        TripsDriver.opened(activity, RecordTripFragment.class);
        dialogShowing(null, "Sorry, we couldn't get your trip.");
    }

    // Helpers
    // -------

    // Taps an address of the form, searches for a place and picks it
    private static void address(BottomNavActivity activity, RecordTripFragment record, String title, String searchText, String place) {
        // The row's text view opens the location chooser; the title string decides whether Origin
        // or Destination is filled.
        AppDriver.click(row(record, title).findViewById(R.id.text_textview));
        SelectLocationFragment select = TripsDriver.opened(activity, SelectLocationFragment.class);
        search(activity, searchText);
        AppDriver.tapText(select.getView(), place);
        // The pick is handed back with a delay, so the clock is advanced before waiting for the
        // chooser to close.
        passTime(300);
        StandInWait.until("the place is handed back", () -> !select.isAdded());
        // The row then shows the picked place's name, not the search text.
        AppDriver.text(row(record, title), place);
    }
}
