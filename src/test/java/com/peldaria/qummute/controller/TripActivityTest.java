package com.peldaria.qummute.controller;

import static com.peldaria.qummute.controller.TripsDriver.button;
import static com.peldaria.qummute.controller.TripsDriver.choose;
import static com.peldaria.qummute.controller.TripsDriver.dialogShowing;
import static com.peldaria.qummute.controller.TripsDriver.passTime;
import static com.peldaria.qummute.controller.TripsDriver.pick;
import static com.peldaria.qummute.controller.TripsDriver.row;
import static com.peldaria.qummute.controller.TripsDriver.search;
import static com.peldaria.qummute.controller.TripsDriver.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.gson.JsonObject;
import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.standin.Member;
import com.peldaria.qummute.standin.Members;
import com.peldaria.qummute.standin.StandInServer;
import com.peldaria.qummute.view.Format;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

    @Test
    public void aRecurringCarpoolProfileIsCreatedEditedStoppedAndKeptFromTheEmailLinksAndDeleted() throws Exception {
        String email = TripsDriver.signInAsNewMember("Tess", "Rider");
        Member member = Members.byEmail(email);
        BottomNavActivity activity = AppDriver.start();
        TripsFragment trips = TripsDriver.tripsTab(activity);
        Date tomorrow = Calendar.get().dateDaysAfter(1, Calendar.get().today());

        // A carpool every Monday to Thursday from tomorrow, I drive on Mondays
        AppDriver.tapText(trips.getView(), "Trip profiles");
        TripProfilesFragment profiles = AppDriver.shown(activity, TripProfilesFragment.class);
        AppDriver.text(profiles.getView(), "You have no trip profiles yet");
        AppDriver.tapText(profiles.getView(), "Add a trip profile");
        RecordTripFragment add = AppDriver.shown(activity, RecordTripFragment.class);
        pick(spinner(row(add, "Mode:")), "carpool or vanpool");
        address(activity, add, "Origin:", "Union Station Washington", "Union Station");
        address(activity, add, "Destination:", "White House", "The White House");
        choose(row(add, "Commuting?"), "Yes");
        choose(row(add, "Round trip?"), "Yes");
        pick(spinner(row(add, "Travelers:")), "you + 1");
        choose(row(add, "Every week?"), "Yes");
        button(dialogShowing(null, "This will automatically record your trip every week"), DialogInterface.BUTTON_POSITIVE);
        pick(spinner(row(add, "Starting on:")), Format.get().dateDDMM(tomorrow));
        View days = row(add, "Days/drivers:");
        AppDriver.click(days.<Switch>findViewById(R.id.fri_switch));
        AppDriver.click(days.findViewById(R.id.mon_button));
        TripsDriver.option("I drive");
        assertTrue(shows(days, "–  I drive"));
        typeName(add, "Work carpool");
        AppDriver.click(AppDriver.text(row(add, "Save"), "Save"));
        StandInWait.until("the form closes", () -> !add.isAdded());
        AppDriver.text(row(profiles, "Work carpool"), "Work carpool");
        int profileId = member.mTripProfiles.get(0).get("id").getAsInt();
        assertTrue(futureTrips(member, profileId) > 0);

        // Edited: Thursdays off, and a new name
        AppDriver.tapText(profiles.getView(), "Work carpool");
        item("Edit");
        RecordTripFragment edit = AppDriver.shown(activity, RecordTripFragment.class);
        View editDays = row(edit, "Days/drivers:");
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
        assertEquals(0, futureTrips(member, profileId));
        linkSays(link + "17", "We'll keep recording the trips of this trip profile.");
        assertTrue(futureTrips(member, profileId) > 0);
        linkSays(link + "18", "We've stopped recording the trips of this trip profile.");
        linkSays("https://localhost/trip_profiles.php?operation=19&m=" + member.getId(), "We'll keep recording the trips of your trip profiles.");
        assertTrue(futureTrips(member, profileId) > 0);

        // Deleted
        AppDriver.tapText(profiles.getView(), "Short week carpool");
        item("Delete");
        button(dialogShowing(null, "Are you sure you want to delete \"Short week carpool\"?"), DialogInterface.BUTTON_POSITIVE);
        button(dialogShowing(null, "Your trip profile has been deleted"), DialogInterface.BUTTON_POSITIVE);
        AppDriver.text(profiles.getView(), "You have no trip profiles yet");
        assertEquals(0, futureTrips(member, profileId));
    }

    // Helpers
    // -------

    private static Spinner spinner(View row) {
        return row.findViewById(R.id.spinner);
    }

    private static void typeName(RecordTripFragment form, String name) {
        EditText nameText = row(form, "Trip name:").findViewById(R.id.edit_text);
        nameText.setText(name);
        StandInWait.until("the name is typed", () -> true);
    }

    // Taps an item of the latest list dialog
    private static void item(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (text.equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(null, i, items.getItemIdAtPosition(i));
                StandInWait.until("the item is handled", () -> true);
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    // Opens a link into the app; it answers with this message
    private static void linkSays(String link, String message) {
        Dialog before = ShadowDialog.getLatestDialog();
        BottomNavActivity activity = AppDriver.openLink(link);
        passTime(300);
        AppDriver.shown(activity, TripProfilesFragment.class);
        button(dialogShowing(before, message), DialogInterface.BUTTON_POSITIVE);
    }

    // The trips of a profile the server has recorded after today
    private static int futureTrips(Member member, int profileId) {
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
        AppDriver.click(row(record, title).findViewById(R.id.text_textview));
        SelectLocationFragment select = AppDriver.shown(activity, SelectLocationFragment.class);
        search(activity, searchText);
        AppDriver.tapText(select.getView(), place);
        passTime(300);
        StandInWait.until("the place is handed back", () -> !select.isAdded());
        AppDriver.text(row(record, title), place);
    }
}
