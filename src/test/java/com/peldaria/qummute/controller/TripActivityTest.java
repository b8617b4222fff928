package com.peldaria.qummute.controller;

import static com.peldaria.qummute.controller.TripsDriver.button;
import static com.peldaria.qummute.controller.TripsDriver.choose;
import static com.peldaria.qummute.controller.TripsDriver.dialogShowing;
import static com.peldaria.qummute.controller.TripsDriver.passTime;
import static com.peldaria.qummute.controller.TripsDriver.pick;
import static com.peldaria.qummute.controller.TripsDriver.postTrip;
import static com.peldaria.qummute.controller.TripsDriver.recordTrip;
import static com.peldaria.qummute.controller.TripsDriver.row;
import static com.peldaria.qummute.controller.TripsDriver.search;
import static com.peldaria.qummute.controller.TripsDriver.shows;
import static com.peldaria.qummute.controller.TripsDriver.weekOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Holiday;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Reward;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripsCalendar;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.standin.Member;
import com.peldaria.qummute.standin.Members;
import com.peldaria.qummute.standin.StandInServer;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.WeekdayView;

import org.json.JSONObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** The Trips tab's activity: trip profiles, the trip calendar, completed trips, points and redemptions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h5000dp")
public class TripActivityTest {

    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    @After
    public void settle() {
        // Runs after every test, passed or failed, so whatever TripsDriver settles is done before
        // the next one.
        TripsDriver.settle();
    }

    @Test
    public void aRecurringCarpoolProfileIsCreatedEditedStoppedAndKeptFromTheEmailLinksAndDeleted() throws Exception {
        String email = TripsDriver.signInAsNewMember("Tess", "Rider");
        Member member = Members.byEmail(email);
        BottomNavActivity activity = AppDriver.start();
        TripsFragment trips = TripsDriver.tripsTab(activity);
        // Tomorrow is the profile's start date and the line after which futureTrips counts trips.
        Date tomorrow = Calendar.get().dateDaysAfter(1, Calendar.get().today());

        // A carpool every Monday to Thursday from tomorrow, I drive on Mondays
        AppDriver.tapText(trips.getView(), "Trip profiles");
        TripProfilesFragment profiles = TripsDriver.opened(activity, TripProfilesFragment.class);
        AppDriver.text(profiles.getView(), "You have no trip profiles yet");
        AppDriver.tapText(profiles.getView(), "Add a trip profile");
        RecordTripFragment add = TripsDriver.opened(activity, RecordTripFragment.class);
        pick(add, "Mode:", "carpool or vanpool");
        address(activity, add, "Origin:", "Union Station Washington", "Union Station");
        address(activity, add, "Destination:", "White House", "The White House");
        choose(row(add, "Commuting?"), "Yes");
        choose(row(add, "Round trip?"), "Yes");
        pick(add, "Travelers:", "you + 1");
        choose(row(add, "Every week?"), "Yes");
        // Turning on weekly recording raises a dialog about recording the trip every week; its
        // positive button keeps the setting.
        button(dialogShowing(null, "This will automatically record your trip every week"), DialogInterface.BUTTON_POSITIVE);
        // The start date is chosen by the app's own formatting of tomorrow, the text the picker
        // shows.
        pick(add, "Starting on:", Format.get().dateDDMM(tomorrow));
        View days = row(add, "Days/drivers:");
        // Friday is switched off, leaving Monday to Thursday, as the edit step later finds
        // Thursday on and Friday off.
        AppDriver.click(days.<Switch>findViewById(R.id.fri_switch));
        AppDriver.click(days.findViewById(R.id.mon_button));
        TripsDriver.option("I drive");
        assertTrue(shows(days, "–  I drive"));
        typeName(add, "Work carpool");
        AppDriver.click(AppDriver.text(row(add, "Save"), "Save"));
        StandInWait.until("the form closes", () -> !add.isAdded());
        AppDriver.text(row(profiles, "Work carpool"), "Work carpool");
        int profileId = member.mTripProfiles.get(0).get("id").getAsInt();
        // Saving a weekly profile must already have recorded trips after today.
        assertTrue(futureTrips(member, profileId) > 0);

        // Edited: Thursdays off, and a new name
        AppDriver.tapText(profiles.getView(), "Work carpool");
        // Tapping a profile opens a list dialog; item taps its entry by text.
        item("Edit");
        RecordTripFragment edit = TripsDriver.opened(activity, RecordTripFragment.class);
        View editDays = row(edit, "Days/drivers:");
        // The edit form comes back with the saved days: Thursday on, Friday off, Monday still
        // marked as driven.
        assertTrue(editDays.<Switch>findViewById(R.id.thu_switch).isChecked());
        assertFalse(editDays.<Switch>findViewById(R.id.fri_switch).isChecked());
        assertTrue(shows(editDays, "–  I drive"));
        AppDriver.click(editDays.<Switch>findViewById(R.id.thu_switch));
        typeName(edit, "Short week carpool");
        AppDriver.click(AppDriver.text(row(edit, "Save"), "Save"));
        StandInWait.until("the form closes", () -> !edit.isAdded());
        AppDriver.text(row(profiles, "Short week carpool"), "Short week carpool");

        // The links of the "keep recording?" emails
        String link = "https://localhost/trip_profiles.php?tripID=" + profileId + "&operation=";
        linkSays(link + "18", "We've stopped recording the trips of this trip profile.");
        // Stopping leaves no trips of the profile after today.
        assertEquals(0, futureTrips(member, profileId));
        linkSays(link + "17", "We'll keep recording the trips of this trip profile.");
        assertTrue(futureTrips(member, profileId) > 0);
        // Stopped again, so the all-profiles link is seen to restart it.
        linkSays(link + "18", "We've stopped recording the trips of this trip profile.");
        linkSays("https://localhost/trip_profiles.php?operation=19&m=" + member.getId(), "We'll keep recording the trips of your trip profiles.");
        assertTrue(futureTrips(member, profileId) > 0);

        // Deleted
        AppDriver.tapText(profiles.getView(), "Short week carpool");
        item("Delete");
        // Deleting asks for confirmation, then reports the deletion; both dialogs are answered
        // with their positive button.
        button(dialogShowing(null, "Are you sure you want to delete \"Short week carpool\"?"), DialogInterface.BUTTON_POSITIVE);
        button(dialogShowing(null, "Your trip profile has been deleted"), DialogInterface.BUTTON_POSITIVE);
        AppDriver.text(profiles.getView(), "You have no trip profiles yet");
        // A deleted profile also leaves no trips after today.
        assertEquals(0, futureTrips(member, profileId));
    }

    @Test
    public void theCalendarShowsEachDaysTripsMarksADayOffDeletingItsTripsAndObservesAHoliday() throws Exception {
        TripsDriver.signInAsNewMember("Tess", "Rider");
        Date today = Calendar.get().today();
        // Modes 6 and 7 show as Bike and Walk, both today.
        recordTrip(6, today, false);
        recordTrip(7, today, true);
        BottomNavActivity activity = AppDriver.start();
        TripsFragment trips = TripsDriver.tripsTab(activity);

        // This week: today's bike and walk trips
        AppDriver.tapText(trips.getView(), "Trip calendar");
        TripCalendarFragment calendar = TripsDriver.opened(activity, TripCalendarFragment.class);
        // DAY_TRIPS and DAY_ICONS list Sunday first, so the index this gives must count Sunday as
        // 0.
        int todayIndex = Calendar.get().dayOfWeekForDate(today);
        // The week's trips load after the calendar opens; waiting for Bike means they are there
        // before Walk is checked.
        StandInWait.until("today's trips", () -> shows(weekOf(calendar, today).findViewById(DAY_TRIPS[todayIndex]), "Bike"));
        WeekdayView week = weekOf(calendar, today);
        assertTrue(shows(week.findViewById(DAY_TRIPS[todayIndex]), "Walk"));

        // Today marked as a day off, its trips deleted
        tapDay(week, todayIndex);
        TripsDriver.option("Mark as day off");
        // Marking the day off asks whether to delete that day's trips; yes is chosen.
        button(dialogShowing(null, "Delete your trips on this day?"), DialogInterface.BUTTON_POSITIVE);
        StandInWait.until("today's trips gone", () -> !shows(weekOf(calendar, today).findViewById(DAY_TRIPS[todayIndex]), "Bike"));
        // The day's icon becomes visible once it is a day off.
        assertEquals(View.VISIBLE, weekOf(calendar, today).findViewById(DAY_ICONS[todayIndex]).getVisibility());

        // The last holiday, observed
        Holiday holiday = lastHoliday();
        int holidayIndex = Calendar.get().dayOfWeekForDate(holiday.getDate());
        tapDay(weekOf(calendar, holiday.getDate()), holidayIndex);
        TripsDriver.option("Observe " + holiday.getName());
        StandInWait.until(holiday.getName() + " observed", () ->
                weekOf(calendar, holiday.getDate()).findViewById(DAY_ICONS[holidayIndex]).getVisibility() == View.VISIBLE);
        // Tapping the observed holiday again offers "Remove holiday", which only an observed
        // holiday shows.
        tapDay(weekOf(calendar, holiday.getDate()), holidayIndex);
        AppDriver.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Remove holiday");
    }

    @Test
    public void completedTripsAreSummedByModeListedForOneModeAndOpenOnTheTrip() throws Exception {
        TripsDriver.signInAsNewMember("Tess", "Rider");
        Date today = Calendar.get().today();
        recordTrip(6, today, false);
        // One bike trip yesterday and one today, with a walk trip today: Bike 2, Walk 1, Total 3.
        recordTrip(6, Calendar.get().dateDaysBefore(1, today), true);
        recordTrip(7, today, false);
        BottomNavActivity activity = AppDriver.start();
        TripsFragment trips = TripsDriver.tripsTab(activity);

        AppDriver.tapText(trips.getView(), "Completed trips");
        TripsSummaryFragment summary = TripsDriver.opened(activity, TripsSummaryFragment.class);
        View bike = row(summary, "Bike");
        assertTrue(shows(bike, "2"));
        assertTrue(shows(row(summary, "Walk"), "1"));
        assertTrue(shows(row(summary, "Total"), "3"));

        AppDriver.click(bike);
        TripsCompletedFragment completed = TripsDriver.opened(activity, TripsCompletedFragment.class);
        AppDriver.text(completed.getView(), " points");
        RecyclerView list = completed.getView().findViewById(R.id.recycler_view);
        // The adapter counts the two bike trips and a footer row, so 3.
        assertEquals(3, list.getAdapter().getItemCount()); // two trips and the footer
        // Tapping the points text opens the trip's options, where View opens the trip's form.
        AppDriver.tapText(completed.getView(), " points");
        TripsDriver.option("View");
        RecordTripFragment view = TripsDriver.opened(activity, RecordTripFragment.class);
        assertTrue(shows(row(view, "Mode:"), "bike"));
        // Looked up only to show the form has a Miles row.
        row(view, "Miles:");
    }

    @Test
    public void aMultiModeTripCountsUnderEachOfItsModesUnlessSummarizedAsMultiMode() throws Exception {
        TripsDriver.signInAsNewMember("Tess", "Rider");
        // One trip with two modes, 7 (Walk) then 13 (Transit), over three locations: home, a stop
        // made from the home JSON with a new latitude and name, and work.
        Trip walkThenTransit = new Trip();
        walkThenTransit.getModes().add(7);
        walkThenTransit.getModes().add(13);
        walkThenTransit.getLocations().add(new Location(new JSONObject(TripsDriver.HOME)));
        walkThenTransit.getLocations().add(new Location(new JSONObject(TripsDriver.HOME.replace("38.8951", "38.8990").replace("\"Home\"", "\"Metro Center\""))));
        walkThenTransit.getLocations().add(new Location(new JSONObject(TripsDriver.WORK)));
        // Departs at noon today.
        walkThenTransit.setDepartDate(Calendar.get().dateWithHoursAndMinutes(Calendar.get().today(), 12, 0));
        postTrip(walkThenTransit);
        BottomNavActivity activity = AppDriver.start();
        TripsFragment trips = TripsDriver.tripsTab(activity);

        AppDriver.tapText(trips.getView(), "Completed trips");
        TripsSummaryFragment summary = TripsDriver.opened(activity, TripsSummaryFragment.class);
        assertTrue(shows(row(summary, "Walk"), "1"));
        assertTrue(shows(row(summary, "Transit"), "1"));

        // The multi-mode switch sits in the screen's root view, reached from any row.
        AppDriver.click(row(summary, "Total").getRootView().findViewById(R.id.multimode_switch));
        // Summarized as multi-mode, the trip counts once under Multi-mode and not under Walk, so
        // Total is 1.
        StandInWait.until("the multi-mode summary", () -> shows(row(summary, "Multi-mode"), "1"));
        assertTrue(shows(row(summary, "Walk"), "0"));
        assertTrue(shows(row(summary, "Total"), "1"));
    }

    @Test
    public void pointsShowTheBalanceTheTripsThatEarnedThemAndTheRewardsRedeemed() throws Exception {
        String email = TripsDriver.signInAsNewMember("Tess", "Rider");
        Date today = Calendar.get().today();
        for (int day = 0; day < 5; day++) {
            // Five bike trips, today and each of the four days before.
            recordTrip(6, Calendar.get().dateDaysBefore(day, today), true);
        }
        // Redeems reward 1, which the Redeemed row then shows as 100 points.
        redeemReward(1);
        Member member = Members.byEmail(email);
        BottomNavActivity activity = AppDriver.start();
        TripsFragment trips = TripsDriver.tripsTab(activity);

        AppDriver.tapText(trips.getView(), "Points & redemptions");
        PointsRedemptionsFragment points = TripsDriver.opened(activity, PointsRedemptionsFragment.class);
        assertTrue(shows(row(points, "Awarded"), Format.get().points(member.pointsAwarded())));
        assertTrue(shows(row(points, "Redeemed"), "100"));
        assertTrue(shows(row(points, "Balance"), Format.get().points(member.pointsAwarded() - 100)));

        // The reward redeemed, and its details
        AppDriver.click(row(points, "Redeemed"));
        PointsRedeemedFragment redeemed = TripsDriver.opened(activity, PointsRedeemedFragment.class);
        AppDriver.tapText(redeemed.getView(), "Bean There Cafe - Free small coffee");
        Dialog details = dialogShowing(null, "Free small coffee");
        AppDriver.text(details.getWindow().getDecorView(), "via mobile");
        button(details, DialogInterface.BUTTON_POSITIVE);
        // Back from the redeemed list to the points screen, whose Awarded row is tapped next.
        activity.onBackPressed();

        // The trips awarded: one opens on the trip, with its points
        AppDriver.click(row(points, "Awarded"));
        PointsAwardedFragment awarded = TripsDriver.opened(activity, PointsAwardedFragment.class);
        // The first stored trip's points, as its row in the awarded list reads them.
        String tripPoints = String.valueOf(member.mTrips.get(0).get("points").getAsInt());
        AppDriver.tapText(awarded.getView(), "•  " + tripPoints + " points");
        TripsDriver.option("View");
        RecordTripFragment view = TripsDriver.opened(activity, RecordTripFragment.class);
        assertTrue(shows(row(view, "Points:"), tripPoints));
    }

    // Helpers
    // -------

    // Redeems a reward of the catalogue (as the Rewards tab would), through the app's User
    private static void redeemReward(int rewardId) {
        // A reward carrying only its id, all redeemReward is given here.
        Reward reward = new Reward();
        reward.setRewardId(rewardId);
        StandInWait.Messages messages = new StandInWait.Messages();
        try {
            User.get(RuntimeEnvironment.getApplication()).redeemReward(RuntimeEnvironment.getApplication(), reward);
            // The listener was made before the call; a failure message instead of
            // RedeemedRewardMessage fails the test.
            assertEquals(User.RedeemedRewardMessage.class, messages.await(User.RedeemedRewardMessage.class, User.FailedToRedeemRewardMessage.class));
        } finally {
            messages.stop();
        }
    }

    /**
     * One id per weekday, Sunday first; DAY_ICONS below keeps the same order.
     */
    private static final int[] DAY_TRIPS = {R.id.sun_trips_layout, R.id.mon_trips_layout, R.id.tue_trips_layout,
            R.id.wed_trips_layout, R.id.thu_trips_layout, R.id.fri_trips_layout, R.id.sat_trips_layout};
    private static final int[] DAY_ICONS = {R.id.sun_imageview, R.id.mon_imageview, R.id.tue_imageview,
            R.id.wed_imageview, R.id.thu_imageview, R.id.fri_imageview, R.id.sat_imageview};

    // Taps a day of a week row: the row tells the day by where the touch was, against the columns it drew
    private static void tapDay(WeekdayView week, int dayOfWeek) {
        // The row is drawn into a bitmap before the touch, since it decides the day from the
        // columns it drew.
        Bitmap screen = Bitmap.createBitmap(week.getWidth(), week.getHeight(), Bitmap.Config.ARGB_8888);
        week.draw(new Canvas(screen));
        // The centre of the day's column among seven equal ones: for a row 700 wide and Monday
        // (1), x = 700 * 1.5 / 7 = 150.
        float x = week.getWidth() * (dayOfWeek + 0.5f) / 7;
        // A down at time 0 and an up at 10 at the same point near the top of the row make a tap.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0);
        MotionEvent up = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5, 0);
        week.dispatchTouchEvent(down);
        week.dispatchTouchEvent(up);
        StandInWait.until("the tap is handled", () -> true);
    }

    // The most recent holiday before today, as the calendar has it
    private static Holiday lastHoliday() {
        Holiday last = null;
        // Keeps the last holiday before today met in the list, which is the latest one if
        // getHolidays lists them by date.
        for (Holiday holiday : TripsCalendar.get().getHolidays()) {
            if (holiday.getDate().before(Calendar.get().today())) {
                last = holiday;
            }
        }
        // Fails when no holiday in the list falls before today.
        assertNotNull("a holiday in the past year", last);
        return last;
    }

    private static void typeName(RecordTripFragment form, String name) {
        EditText nameText = row(form, "Trip name:").findViewById(R.id.edit_text);
        nameText.setText(name);
        StandInWait.until("the name is typed", () -> true);
    }

    // Taps an item of the latest list dialog
    private static void item(String text) {
        // The latest dialog must be an android.app.AlertDialog with a list, or the cast fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their string form.
            if (text.equals(String.valueOf(items.getItemAtPosition(i)))) {
                // Clicks the item with no view, which still calls the dialog's item listener.
                items.performItemClick(null, i, items.getItemIdAtPosition(i));
                StandInWait.until("the item is handled", () -> true);
                return;
            }
        }
        // No item with that text: the test fails here.
        throw new AssertionError("no item " + text);
    }

    // Opens a link into the app; it answers with this message
    private static void linkSays(String link, String message) {
        Dialog before = ShadowDialog.getLatestDialog();
        // Opens the app on the link and returns the activity it lands in.
        BottomNavActivity activity = AppDriver.openLink(link);
        // Lets 300 ms pass before the profiles screen is expected.
        passTime(300);
        TripsDriver.opened(activity, TripProfilesFragment.class);
        button(dialogShowing(before, message), DialogInterface.BUTTON_POSITIVE);
    }

    // The trips of a profile the server has recorded after today
    private static int futureTrips(Member member, int profileId) {
        // Trips count when depart_date, in milliseconds, is at or after tomorrow's date, so
        // today's trips are left out.
        long tomorrow = Calendar.get().dateDaysAfter(1, Calendar.get().today()).getTime();
        int count = 0;
        for (JsonObject trip : member.mTrips) {
            if (trip.get("profileId").getAsInt() == profileId && trip.get("depart_date").getAsLong() >= tomorrow) {
                count++;
            }
        }
        return count;
    }

    // Taps an address of the form, searches for a place and picks it
    private static void address(BottomNavActivity activity, RecordTripFragment record, String title, String searchText, String place) {
        // The row's text view opens the location picker.
        AppDriver.click(row(record, title).findViewById(R.id.text_textview));
        SelectLocationFragment select = TripsDriver.opened(activity, SelectLocationFragment.class);
        search(activity, searchText);
        AppDriver.tapText(select.getView(), place);
        // Lets 300 ms pass before waiting for the picker to close.
        passTime(300);
        StandInWait.until("the place is handed back", () -> !select.isAdded());
        // The row then shows the chosen place.
        AppDriver.text(row(record, title), place);
    }
}
