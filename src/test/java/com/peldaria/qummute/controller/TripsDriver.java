package com.peldaria.qummute.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.AppDriver;
import com.peldaria.qummute.R;
import com.peldaria.qummute.StandInWait;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.Profile;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.WeekdayView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Date;
import java.util.UUID;

/** Drives the Trips tab's screens in the trips tests: members, rows, spinners, radio buttons, dialogs. */
final class TripsDriver {
    static final String HOME = "{\"id\": 0, \"name\": \"Home\", \"lat\": 38.8951, \"lng\": -77.0364,"
            + " \"address\": \"1300 Pennsylvania Ave NW, Washington, DC 20004\", \"street\": \"1300 Pennsylvania Ave NW\","
            + " \"city\": \"Washington\", \"state\": \"DC\", \"zip\": \"20004\", \"mode\": 1}";
    static final String WORK = "{\"id\": 0, \"name\": \"Capitol Works\", \"lat\": 38.8899, \"lng\": -77.0091,"
            + " \"address\": \"1 1st St SE, Washington, DC 20004\", \"street\": \"1 1st St SE\","
            + " \"city\": \"Washington\", \"state\": \"DC\", \"zip\": \"20004\", \"mode\": 2}";

    private TripsDriver() {
    }

    /** Joins as a new member and sets up the account: username, home, organization with its location. */
    static String signInAsNewMember(String firstName, String lastName) throws Exception {
        String email = AppDriver.joinNewMember(firstName, lastName);
        StandInWait.Messages messages = new StandInWait.Messages();
        try {
            Profile profile = new Profile();
            profile.setUserName(firstName.toLowerCase() + UUID.randomUUID().toString().replace("-", "").substring(0, 8));
            profile.setFirstName(firstName);
            profile.setLastName(lastName);
            profile.setHome(new Location(new JSONObject(HOME)));
            Organization organization = new Organization();
            organization.setOrganizationId(-1);
            organization.setName("Capitol Works");
            organization.setSelectedLocation(new Location(new JSONObject(WORK)));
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

    // Records a trip from home to work (as another screen would), through the app's Trip
    static void recordTrip(int mode, Date day, boolean roundTrip) throws Exception {
        Trip trip = new Trip();
        trip.getModes().add(mode);
        trip.getLocations().add(new Location(new JSONObject(TripsDriver.HOME)));
        trip.getLocations().add(new Location(new JSONObject(TripsDriver.WORK)));
        trip.setDepartDate(Calendar.get().dateWithHoursAndMinutes(day, 12, 0));
        trip.setRoundTrip(roundTrip);
        trip.setCommute(true);
        trip.setTimeZone(User.get(RuntimeEnvironment.getApplication()).getTimeZoneId());
        postTrip(trip);
    }

    static void postTrip(Trip trip) {
        StandInWait.Messages messages = new StandInWait.Messages();
        try {
            trip.postTrip(RuntimeEnvironment.getApplication());
            assertEquals(Trip.PostedTripMessage.class, messages.await(Trip.PostedTripMessage.class, Trip.FailedToPostTripMessage.class));
        } finally {
            messages.stop();
        }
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

    /** From the app's start, signed in: the Trips tab. */
    static TripsFragment tripsTab(BottomNavActivity activity) {
        TripsFragment trips = (TripsFragment) AppDriver.tab(activity, R.id.bottom_nav_trips, TripsFragment.class);
        passTime(350);
        AppDriver.text(trips.getView(), "Record a trip");
        return trips;
    }

    /**
     * Lets the app's work still under way (answers on their way back, their EventBus deliveries) finish before a
     * test ends: a delivery left in the main looper when Robolectric clears it would stall EventBus's main-thread
     * deliveries for the tests after.
     */
    static void settle() {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's delayed work (a tab switch, a saved location handed back) run. */
    static void passTime(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        StandInWait.until("the app is idle", () -> true);
    }

    /**
     * A screen the member opened, once it is shown and its opening is over: a tab switch or a link waits 300 ms
     * before showing it, and screens slide in for 300 ms (they fill their lists when the slide is over, and fill them
     * again when the record-trip info they ask for comes back, which resets a form's choices).
     */
    static <T extends Fragment> T opened(androidx.fragment.app.FragmentActivity activity, Class<T> type) {
        passTime(350);
        T fragment = AppDriver.shown(activity, type);
        StandInWait.until("the record-trip info", () -> !User.get(RuntimeEnvironment.getApplication()).isGettingRecordTripInfo());
        passTime(350);
        return fragment;
    }

    /** The row (list item) of a fragment's list that shows this text, once it is there. */
    static View row(Fragment fragment, String text) {
        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        View[] row = new View[1];
        try {
            StandInWait.until("a row \"" + text + "\"", () -> {
                for (int i = 0; i < list.getChildCount(); i++) {
                    View child = list.getChildAt(i);
                    if (shows(child, text)) {
                        row[0] = child;
                        return true;
                    }
                }
                return false;
            });
        } catch (AssertionError notThere) {
            throw new AssertionError(notThere.getMessage() + "; the list shows " + AppDriver.texts(list), notThere);
        }
        return row[0];
    }

    /** Whether a shown view under root has exactly this text. */
    static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    // The week row of the calendar showing a day, scrolled to as the member would
    static WeekdayView weekOf(TripCalendarFragment calendar, Date day) {
        RecyclerView weeks = calendar.getView().findViewById(R.id.recycler_view);
        Date firstSunday = Calendar.get().previousSunday(Calendar.get().dateDaysBefore(365, Calendar.get().today()));
        int row = (int) Math.round((Calendar.get().previousSunday(day).getTime() - firstSunday.getTime()) / (7 * 24 * 3600 * 1000.0));
        StandInWait.until("the weeks", () -> weeks.getAdapter() != null && weeks.getAdapter().getItemCount() > row);
        ((LinearLayoutManager) weeks.getLayoutManager()).scrollToPositionWithOffset(row, 0);
        WeekdayView[] week = new WeekdayView[1];
        StandInWait.until("the week of " + day, () -> {
            for (int i = 0; i < weeks.getChildCount(); i++) {
                if (weeks.getChildAdapterPosition(weeks.getChildAt(i)) == row) {
                    week[0] = (WeekdayView) weeks.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return week[0];
    }

    /** Taps the radio button with this text in a row. */
    static void choose(View row, String text) {
        RadioButton button = (RadioButton) AppDriver.text(row, text);
        AppDriver.click(button);
    }

    /** Opens the spinner in the form's row with this title as a touch does and picks the row whose text contains this. */
    static void pick(Fragment form, String rowTitle, String text) {
        AppDriver.pick("\"" + text + "\" of " + rowTitle, () -> row(form, rowTitle).findViewById(R.id.spinner), item -> item.contains(text));
    }

    /** Types a search into the action bar's search field (SelectLocation, SelectMember). */
    static void search(BottomNavActivity activity, String text) {
        EditText search = activity.findViewById(R.id.search_edit_text);
        assertNotNull("the search field", search);
        StandInWait.until("the search field enabled", search::isEnabled);
        search.setText(text);
        StandInWait.until("the search is handled", () -> true);
    }

    /** The latest dialog newer than `before`, once it shows this text. */
    static Dialog dialogShowing(Dialog before, String text) {
        Dialog[] found = new Dialog[1];
        StandInWait.until("a dialog with \"" + text + "\"", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            found[0] = dialog;
            return dialog != null && dialog != before && dialog.isShowing()
                    && AppDriver.texts(dialog.getWindow().getDecorView()).stream().anyMatch(shown -> shown.contains(text));
        });
        return found[0];
    }

    /** A showing dialog, of any screen that answered, with this text. */
    static Dialog anyDialogShowing(String text) {
        Dialog[] found = new Dialog[1];
        StandInWait.until("a dialog with \"" + text + "\"", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && AppDriver.texts(dialog.getWindow().getDecorView()).stream().anyMatch(shown -> shown.contains(text))) {
                    found[0] = dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Taps a button of an alert dialog (the app's androidx ones, or the framework's). */
    static void button(Dialog dialog, int which) {
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            AppDriver.click(((androidx.appcompat.app.AlertDialog) dialog).getButton(which));
        } else {
            AppDriver.click(((android.app.AlertDialog) dialog).getButton(which));
        }
    }

    /** Taps the option with this text in the latest (bottom sheet) dialog. */
    static void option(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        AppDriver.tapText(dialog.getWindow().getDecorView(), text);
    }

    /** The member pulls the list down (SwipeRefreshLayout keeps its listener private). */
    static void pullToRefresh(View root) throws Exception {
        SwipeRefreshLayout swipe = root.findViewById(R.id.swipe_container);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        StandInWait.until("the refresh is handled", () -> true);
    }

    /** Taps the link with this text in a dialog's message. */
    static void tapLink(Dialog dialog, String linkText) {
        TextView textView = (TextView) AppDriver.text(dialog.getWindow().getDecorView(), linkText);
        Spanned text = (Spanned) textView.getText();
        int start = text.toString().indexOf(linkText);
        ClickableSpan[] spans = text.getSpans(start, start + linkText.length(), ClickableSpan.class);
        assertTrue("a link on \"" + linkText + "\"", spans.length > 0);
        spans[0].onClick(textView);
        StandInWait.until("the link is followed", () -> true);
    }
}
