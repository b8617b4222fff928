package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.MatchesCriteria;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.standin.StandInServer;

import org.greenrobot.eventbus.EventBus;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 Finding rides from the Rides tab: the home and commute addresses, the matches found around them (stubs/data/members.json
 and vanpools.json, around Union Station and the White House), advanced search, flex distance and comparing modes.
*/
@RunWith(RobolectricTestRunner.class)
public class RidesFindTest {
    // Menu items the fragments add in code
    static final int MENU_ITEM_SAVE_CRITERIA = 409;

    @BeforeClass
    public static void startStandIn() {
        StandInServer.start();
    }

    @Test
    public void ridesAroundHomeAndCommuteAreListedByDistanceAndAMatchOpens() {
        BottomNavActivity activity = AppDriver.start();
        RidesFragment rides = searchAroundHomeAndWork(activity);
        assertEquals("4 Matches", activity.getTitle().toString());

        // nearest first (home and work distances added): the vanpool's stops, then the members around both addresses;
        // the member 2.5 miles from home and the one in Denver are not found
        RecyclerView list = showList(activity, rides);
        StandInWait.until("the matches' details", () -> {
            List<String> shown = rows(list);
            return shown.contains("12 person van") && Collections.frequency(shown, "Capitol Analytics") == 2;
        });
        List<String> rows = rows(list);
        assertTrue(rows.toString(), rows.indexOf("Vanpool") < rows.indexOf("dandrives"));
        assertTrue(rows.toString(), rows.indexOf("dandrives") < rows.indexOf("carlarides"));
        assertTrue(rows.toString(), rows.indexOf("carlarides") < rows.indexOf("niatransit"));
        assertEquals("1.4 mi.", rows.get(rows.indexOf("carlarides") + 2));
        assertFalse(rows.contains("farahsouth"));
        assertFalse(rows.contains("gusdenver"));

        tapRow(list, "carlarides");
        MemberFragment member = AppDriver.shown(activity, MemberFragment.class);
        RecyclerView page = member.getView().findViewById(R.id.recycler_view);
        StandInWait.until("the member's page", () -> page.getAdapter() != null && rows(page).contains("Capitol Analytics"));
        assertEquals("carlarides", activity.getTitle().toString());
        List<String> shown = rows(page);
        assertTrue(shown.get(0), shown.get(0).contains("Will consider carpooling, vanpooling, biking or taking transit with non-smokers."));
        assertEquals("female", shown.get(shown.indexOf("Gender:") + 1));
        assertEquals("English, Spanish", shown.get(shown.indexOf("Speaks:") + 1));
        assertEquals("8:00 AM", shown.get(shown.indexOf("Depart:") + 1));
        assertTrue(shown.contains("Contact"));
    }

    @Test
    public void advancedSearchByGenderKeepsOnlyThoseMembers() {
        signedIn("Grace");
        BottomNavActivity activity = AppDriver.start();
        RidesFragment rides = searchAroundHomeAndWork(activity);
        assertEquals("4 Matches", activity.getTitle().toString());

        // the search is widened, and refined while its route is still on the way (the stand-in holds its answers)
        MatchesCriteria replaced = Matches.get().getCriteria();
        synchronized (StandInServer.class) {
            chooseFlex(activity, rides.getView().findViewById(R.id.starting_flex_text_view), "+/- 3 miles");
            shadowOf(activity).clickMenuItem(R.id.refine_item);
            RidesCriteriaFragment criteria = AppDriver.shown(activity, RidesCriteriaFragment.class);
            RecyclerView options = criteria.getView().findViewById(R.id.recycler_view);
            pick(options, "Gender", "Female");
            shadowOf(activity).clickMenuItem(MENU_ITEM_SAVE_CRITERIA);
        }

        awaitMatches(activity, "3 Matches");
        // the criteria the saved ones replace hear no more messages; the saved ones get the ride hailing around home
        assertFalse(EventBus.getDefault().isRegistered(replaced));
        View uber = rides.getView().findViewById(R.id.uber_image_view);
        StandInWait.until("the ride hailing", () -> uber.getVisibility() == View.VISIBLE);
        List<String> rows = rows(showList(activity, rides));
        assertTrue(rows.contains("carlarides"));
        assertTrue(rows.contains("farahsouth"));
        assertTrue(rows.contains("Vanpool"));
        assertFalse(rows.contains("dandrives"));
        assertFalse(rows.contains("niatransit"));

        // the saved criteria get that route, and modes compare along it
        rows = compareModes(activity, rides);
        String carpool = rows.get(rows.indexOf("CARPOOL / VANPOOL") + 1);
        assertTrue(carpool, carpool.startsWith("3 min  \u2022  2 mi\n"));
    }

    @Test
    public void aDepartTimeBringsTheTimeFlexibilityAndKeepsMembersLeavingWithinIt() {
        signedIn("Tomas");
        BottomNavActivity activity = AppDriver.start();
        searchAroundHomeAndWork(activity);

        shadowOf(activity).clickMenuItem(R.id.refine_item);
        RidesCriteriaFragment criteria = AppDriver.shown(activity, RidesCriteriaFragment.class);
        RecyclerView options = criteria.getView().findViewById(R.id.recycler_view);
        assertFalse(rows(options).contains("Flexibility"));
        pick(options, "Depart time", "7:45 AM");
        StandInWait.until("the time flexibility", () -> rows(options).contains("Flexibility"));
        pick(options, "Flexibility", "15 minutes");
        shadowOf(activity).clickMenuItem(MENU_ITEM_SAVE_CRITERIA);

        // leaving 7:30 to 8:00: Dan (7:30) and Carla (8:00), not Nia (9:00); vanpools have no member times
        awaitMatches(activity, "3 Matches");
        List<String> rows = rows(showList(activity, (RidesFragment) AppDriver.shown(activity, RidesFragment.class)));
        assertTrue(rows.contains("dandrives"));
        assertTrue(rows.contains("carlarides"));
        assertFalse(rows.contains("niatransit"));
    }

    @Test
    public void advancedSearchAsksAVisitorToJoinOrSignIn() {
        BottomNavActivity activity = AppDriver.start();
        searchAroundHomeAndWork(activity);

        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(activity).clickMenuItem(R.id.refine_item);
        Dialog dialog = AppDriver.dialogAfter(before);
        assertEquals("Please join or sign in to use advanced search criteria.", message(dialog));
    }

    @Test
    public void flexDistanceWidensThenNarrowsTheSearchAroundHome() {
        BottomNavActivity activity = AppDriver.start();
        RidesFragment rides = searchAroundHomeAndWork(activity);
        TextView homeFlex = rides.getView().findViewById(R.id.starting_flex_text_view);
        assertEquals("+/- 2 mi.", homeFlex.getText().toString());

        chooseFlex(activity, homeFlex, "+/- 3 miles");
        awaitMatches(activity, "5 Matches");
        assertEquals("+/- 3 mi.", homeFlex.getText().toString());
        assertTrue(rows(showList(activity, rides)).contains("farahsouth"));

        chooseFlex(activity, homeFlex, "+/- \u00BD mile");
        awaitMatches(activity, "No Matches");
        assertEquals("+/- \u00BD mi.", homeFlex.getText().toString());
        // the list, shown again, says so
        shadowOf(activity).clickMenuItem(R.id.map_item);
        showList(activity, rides);
        TextView empty = rides.getView().findViewById(R.id.empty_text_view);
        assertTrue(empty.getText().toString(), empty.getText().toString().endsWith("Sorry, no matches"));
    }

    @Test
    public void flexDistanceNeedsTheAddressFirst() {
        BottomNavActivity activity = AppDriver.start();
        RidesFragment rides = (RidesFragment) AppDriver.tab(activity, R.id.bottom_nav_rides, RidesFragment.class);

        Dialog before = ShadowDialog.getLatestDialog();
        AppDriver.click(rides.getView().findViewById(R.id.ending_flex_text_view));
        assertEquals("Enter your ending address, then you can modify this radius.", message(AppDriver.dialogAfter(before)));
    }

    @Test
    public void compareModesShowsCostTimeAndCaloriesOfTheCommute() {
        BottomNavActivity activity = AppDriver.start();
        RidesFragment rides = searchAroundHomeAndWork(activity);

        showList(activity, rides);
        List<String> rows = compareModes(activity, rides);
        assertEquals("Compare Modes", activity.getTitle().toString());
        // 1.62 miles in a straight line; 30 mph by car, 15 by transit ($2.00 fare), 10 by bike, 2 on foot (the app's own);
        // $0.67 a mile
        String carpool = rows.get(rows.indexOf("CARPOOL / VANPOOL") + 1);
        assertTrue(carpool, carpool.startsWith("3 min  \u2022  2 mi\nSave at least $0.54 per trip\nPrevent up to"));
        String transit = rows.get(rows.indexOf("TRANSIT") + 1);
        assertTrue(transit, transit.startsWith("6 min  \u2022  2 mi\nSave $1.09 per trip - $2.00 (fare)\n"));
        String bike = rows.get(rows.indexOf("BIKE") + 1);
        assertTrue(bike, bike.startsWith("9 min  \u2022  2 mi\nBurn up to 59 calories\nSave $1.09 per trip\n"));
        String walk = rows.get(rows.indexOf("WALK") + 1);
        assertTrue(walk, walk.startsWith("48 min  \u2022  2 mi\nBurn up to 207 calories\nSave $1.09 per trip\n"));
    }

    // Helpers
    // -------

    /** From the app's start: the Rides tab, Union Station as the starting address and the White House as the ending one. */
    static RidesFragment searchAroundHomeAndWork(BottomNavActivity activity) {
        RidesFragment rides = (RidesFragment) AppDriver.tab(activity, R.id.bottom_nav_rides, RidesFragment.class);
        enterAddress(activity, rides, R.id.starting_address_text_view, "Massachusetts", "Union Station");
        awaitMatches(activity, null);
        // then the answer of the search around both addresses, whose title can read as the one around home
        StandInWait.Messages searched = new StandInWait.Messages();
        try {
            enterAddress(activity, rides, R.id.ending_address_text_view, "Pennsylvania", "The White House");
            searched.await(Matches.GotMatchesMessage.class, Matches.FailedToGetMatchesMessage.class);
        } finally {
            searched.stop();
        }
        awaitMatches(activity, null);
        // the map offers the transit route between them
        View transit = rides.getView().findViewById(R.id.transit_image_view);
        StandInWait.until("the transit route", () -> transit.getVisibility() == View.VISIBLE);
        TextView home = rides.getView().findViewById(R.id.starting_address_text_view);
        assertTrue(home.getText().toString(), home.getText().toString().startsWith("Union Station, 50 Massachusetts Ave NE"));
        return rides;
    }

    /** Taps an address of the search (starting or ending), types into the search bar and picks the place. */
    static void enterAddress(BottomNavActivity activity, RidesFragment rides, int addressViewId, String typed, String placeName) {
        AppDriver.click(rides.getView().findViewById(addressViewId));
        SelectLocationFragment select = AppDriver.shown(activity, SelectLocationFragment.class);
        EditText search = activity.getSupportActionBar().getCustomView().findViewById(R.id.search_edit_text);
        StandInWait.until("the search bar", search::isEnabled);
        search.setText(typed);
        AppDriver.tapText(select.getView(), placeName);
        afterSelection("back on the rides", () -> !select.isAdded());
    }

    /** Waits until the search has come back: the title counts the matches (these, when given). */
    static void awaitMatches(BottomNavActivity activity, String title) {
        StandInWait.until("the matches" + (title != null ? ": " + title : ""), () -> title != null
                ? activity.getTitle().toString().equals(title)
                : activity.getTitle().toString().matches("\\d+ Match(es)?|No Matches"));
    }

    /** Shows the matches as a list (menu "List"); returns the list. */
    static RecyclerView showList(BottomNavActivity activity, RidesFragment rides) {
        shadowOf(activity).clickMenuItem(R.id.list_item);
        RecyclerView list = rides.getView().findViewById(R.id.recycler_view);
        StandInWait.until("the list", () -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
        return list;
    }

    /** Back from the list to the map, whose buttons now offer comparing modes, and on to them: their rows. */
    static List<String> compareModes(BottomNavActivity activity, RidesFragment rides) {
        shadowOf(activity).clickMenuItem(R.id.map_item);
        View compare = rides.getView().findViewById(R.id.compare_image_view);
        StandInWait.until("the compare button", () -> compare.getVisibility() == View.VISIBLE);
        AppDriver.click(compare);
        CompareModesFragment modes = AppDriver.shown(activity, CompareModesFragment.class);
        return rows(modes.getView().findViewById(R.id.recycler_view));
    }

    /** Taps a flex distance button, then a distance in the Flex Distance list. */
    static void chooseFlex(BottomNavActivity activity, TextView flexButton, String distance) {
        AppDriver.click(flexButton);
        RidesFlexFragment flex = AppDriver.shown(activity, RidesFlexFragment.class);
        assertEquals("Flex Distance", activity.getTitle().toString());
        RecyclerView list = flex.getView().findViewById(R.id.recycler_view);
        tapRow(list, distance);
        afterSelection("back on the rides", () -> !flex.isAdded());
    }

    /** The texts of a list's rows, all of them laid out (the screen under Robolectric is short). */
    static List<String> rows(RecyclerView list) {
        layOutAll(list);
        return AppDriver.texts(list);
    }

    /** Taps the row of a list showing this text. */
    static void tapRow(RecyclerView list, String text) {
        layOutAll(list);
        AppDriver.tapText(list, text);
    }

    /** Picks a choice in the spinner of the row titled so: the spinner is touched, its list opens, the row is tapped. */
    static void pick(RecyclerView list, String rowTitle, String choice) {
        AppDriver.pick(choice + " of " + rowTitle, () -> {
            layOutAll(list);
            View row = AppDriver.text(list, rowTitle);
            while (row.getParent() != list) {
                row = (View) row.getParent();
            }
            return row.findViewById(R.id.spinner);
        }, choice::equals);
    }

    /** The message of an AlertDialog (the app's androidx or android ones). */
    static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** Lets the short delay the app takes after a selection pass, until the condition holds. */
    static void afterSelection(String what, java.util.function.BooleanSupplier condition) {
        StandInWait.until(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return condition.getAsBoolean();
        });
    }

    /** A new member, joined and signed in through the app's session, with the account info fresh. */
    static void signedIn(String firstName) {
        AppDriver.joinNewMember(firstName, "Rider");
        StandInWait.Messages messages = new StandInWait.Messages();
        try {
            User.get(RuntimeEnvironment.getApplication()).refreshInfo(RuntimeEnvironment.getApplication());
            messages.await(User.GotUserInfoMessage.class, User.FailedToGetUserInfoMessage.class);
        } finally {
            messages.stop();
        }
    }

    private static void layOutAll(RecyclerView list) {
        StandInWait.until("the rows", () -> {
            int width = list.getWidth() > 0 ? list.getWidth() : 320;
            list.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, width, 20000);
            return list.getAdapter() != null && list.getChildCount() >= list.getAdapter().getItemCount();
        });
    }
}
