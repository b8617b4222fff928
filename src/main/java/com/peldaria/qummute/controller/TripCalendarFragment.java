/*
 * Shows the user's trips as a scrollable calendar of week rows, where the user can view, record,
 * edit and delete trips and mark days off or observe holidays. On resume it asks User for
 * record-trip info, and either reply makes TripsCalendar fetch a fixed range of weeks. The fetch
 * reply is merged day by day into mWeeks, which WeekAdapter shows with a trailing footer. Taps
 * come back through the WeekdayView listener methods, which open sheets or dialogs and then call
 * TripsCalendar. Its success events start a refresh that rebuilds the calendar, and all events
 * arrive through EventBus on the main thread.
 */
package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.CalendarDay;
import com.peldaria.qummute.model.DayOff;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Holiday;
import com.peldaria.qummute.model.Server;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripListing;
import com.peldaria.qummute.model.Trips;
import com.peldaria.qummute.model.TripsCalendar;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.peldaria.qummute.view.WeekdayView;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements WeekdayView.WeekdayViewListener, so each week row's view reports taps on a day, a
 * trip, a day off or a holiday straight back to this fragment, which then decides what sheet or
 * dialog to open.
 */
public class TripCalendarFragment extends BaseFragment
        implements WeekdayView.WeekdayViewListener {

    public static final String TAG = "QM_TripCalendarFragment";

    /**
     * View types for WeekAdapter: every position below the number of weeks is a week row, and the
     * single position after them is the footer.
     */
    private static final int RECYCLER_VIEW_TYPE_WEEK = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 2;

    /**
     * Bundle key for the optional date the calendar should open at; newInstance leaves it out
     * entirely when the date is null.
     */
    private static final String ARGUMENT_PRESELECTED_DATE = "preselected_date";

    private RecyclerView mRecyclerView;
    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;
    /**
     * Row in mWeeks to scroll to when the adapter is attached; set while the weeks are built and
     * left at its default of 0 when no day matches the selected date.
     */
    private int mCurrentWeekRow;
    private Date mToday;
    /**
     * Used by the first calendar build only: applied there if it falls inside the fetched range,
     * then cleared, so later rebuilds fall back to today.
     */
    private Date mPreselectedDate;
    /**
     * Elevation the action bar had before onResume flattened it; restoreActionBarDropShadow puts
     * this value back when the view is destroyed.
     */
    private float mActionBarElevation;
    /**
     * Seven-day rows built by onGotTripsCalendarMessage. WeekAdapter keeps its own reference, so
     * when this field is replaced by a new list the adapter must be given it through setWeeks.
     */
    List<List<CalendarDay>> mWeeks = new ArrayList<>();
    /**
     * True while an enter or exit animation runs; updateAdapter postpones its work while it is set
     * instead of touching the list mid-transition.
     */
    private boolean mFragmentAnimating;
    private WeekAdapter mAdapter;
    /**
     * Bounds of the fetched range, computed together in fetchTrips; rows are filled seven days at
     * a time starting from mStartingSunday, so column 0 of every row is that date's weekday.
     */
    private Date mStartingSunday;
    private Date mEndingSaturday;
    /**
     * Makes the generic title appear only on the first setTitle call; later calls change the title
     * only when they can compute a year range.
     */
    private boolean mSetTitle;
    private SystemActivityDialog mSystemActivityDialog;
    /**
     * Marks a delete started from this fragment, so onFailedToDeleteTripMessage reports only
     * failures of that delete.
     */
    private boolean mDeletingTrip;
    /**
     * Decided once in onCreateView from branding; controls which menu is inflated and whether
     * printCalendar does anything.
     */
    private boolean mShowPrint;
    /**
     * Set when updateAdapter was skipped during an animation, so onAnimationEnd knows it must run
     * the update it missed.
     */
    private boolean mRefreshAdapter;

    /**
     * Bottom sheets and alert dialogs below are built lazily on first use and reused afterwards;
     * each later show only updates their texts and which options are visible.
     */
    private BottomSheetDialog mTripOptionsDialog;
    private BottomSheetDialog mDayOptionsDialog;

    private AlertDialog mErrorUpdatingHolidayDayOffDialog;
    private AlertDialog mObserveHolidayConfirmationDialog;
    private AlertDialog mConfirmTripDeletionDialog;
    private AlertDialog mErrorDeletingTripDialog;
    private AlertDialog mRemoveHolidayDialog;
    private AlertDialog mAddDayOffConfirmationDialog;
    private AlertDialog mRemoveDayOffDialog;

    private LinearLayout mDeleteTripLayout;
    private LinearLayout mEditTripLayout;
    private TextView mTripOptionsDialogTitle;
    private TextView mTripOptionsDialogSubtitle;

    private LinearLayout mRecordTripLayout;
    private LinearLayout mDayOffLayout;
    private LinearLayout mHolidayLayout;
    private TextView mHolidayTextView;
    private LinearLayout mRemoveDayOffLayout;
    private LinearLayout mRemoveHolidayLayout;
    private TextView mDayOptionsDialogTitle;
    private TextView mDayOptionsDialogSubtitle;

    /**
     * Inclusive limits for recording a trip; selectedDay hides the record option for dates outside
     * them and explains the limit instead.
     */
    private Date mMinRecordTripDate;
    private Date mMaxRecordTripDate;

    /**
     * Day or trip last tapped. Dialog and sheet buttons read these fields when pressed, not when
     * the dialog was built, so they always act on the latest selection.
     */
    private CalendarDay mSelectedDay;
    private TripListing mSelectedTrip;

    private static final int MENU_ITEM_REFRESH = 567;

    /**
     * Kept from onPrepareOptionsMenu so updateOptionMenuItems can enable or disable them whenever
     * the data state changes; both stay null until the menu is prepared.
     */
    private MenuItem mRefreshMenuItem;
    private MenuItem mPrintMenuItem;

    /**
     * Builds the fragment with an optional preselected date; a null date leaves the argument out,
     * which onCreate treats as no preselection.
     */
    public static TripCalendarFragment newInstance(Date preselectedDate) {
        Bundle arguments = new Bundle();
        if (preselectedDate != null) {
            arguments.putSerializable(ARGUMENT_PRESELECTED_DATE, preselectedDate);
        }

        TripCalendarFragment fragment = new TripCalendarFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Reads the preselected date on each creation; the value is applied and cleared by the
        // first calendar build.
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey(ARGUMENT_PRESELECTED_DATE)) {
                mPreselectedDate = (Date) bundle.getSerializable(ARGUMENT_PRESELECTED_DATE);
            }
        }

        mWeeks = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so events are received only while a
        // view exists; EventBus refuses to register the same subscriber twice, which this pairing
        // avoids.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_calendar, container, false);
        matchActivityBackgroundColor(view);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Change the title when scrolling stops
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Only the idle state updates the title, since setTitle itself also insists on an
                // idle list before it reads which rows are visible.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    snapToClosestWeek();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        TextView sundayTextView = (TextView) view.findViewById(R.id.sunday_textview);
        TextView mondayTextView = (TextView) view.findViewById(R.id.monday_textview);
        TextView tuesdayTextView = (TextView) view.findViewById(R.id.tuesday_textview);
        TextView wednesdayTextView = (TextView) view.findViewById(R.id.wednesday_textview);
        TextView thursdayTextView = (TextView) view.findViewById(R.id.thursday_textview);
        TextView fridayTextView = (TextView) view.findViewById(R.id.friday_textview);
        TextView saturdayTextView = (TextView) view.findViewById(R.id.saturday_textview);

        // Header labels shorten with the reported device width: above 420 three letters, above 320
        // two letters, otherwise one. Index 0 is the Sunday column, matching rows that start on
        // mStartingSunday.
        if (Device.deviceWidth() > 420) {
            sundayTextView.setText(Calendar.get().dayOfWeek3Letter(0));
            mondayTextView.setText(Calendar.get().dayOfWeek3Letter(1));
            tuesdayTextView.setText(Calendar.get().dayOfWeek3Letter(2));
            wednesdayTextView.setText(Calendar.get().dayOfWeek3Letter(3));
            thursdayTextView.setText(Calendar.get().dayOfWeek3Letter(4));
            fridayTextView.setText(Calendar.get().dayOfWeek3Letter(5));
            saturdayTextView.setText(Calendar.get().dayOfWeek3Letter(6));
        } else if (Device.deviceWidth() > 320) {
            sundayTextView.setText(Calendar.get().dayOfWeek2Letter(0));
            mondayTextView.setText(Calendar.get().dayOfWeek2Letter(1));
            tuesdayTextView.setText(Calendar.get().dayOfWeek2Letter(2));
            wednesdayTextView.setText(Calendar.get().dayOfWeek2Letter(3));
            thursdayTextView.setText(Calendar.get().dayOfWeek2Letter(4));
            fridayTextView.setText(Calendar.get().dayOfWeek2Letter(5));
            saturdayTextView.setText(Calendar.get().dayOfWeek2Letter(6));
        } else {
            sundayTextView.setText(Calendar.get().dayOfWeek1Letter(0));
            mondayTextView.setText(Calendar.get().dayOfWeek1Letter(1));
            tuesdayTextView.setText(Calendar.get().dayOfWeek1Letter(2));
            wednesdayTextView.setText(Calendar.get().dayOfWeek1Letter(3));
            thursdayTextView.setText(Calendar.get().dayOfWeek1Letter(4));
            fridayTextView.setText(Calendar.get().dayOfWeek1Letter(5));
            saturdayTextView.setText(Calendar.get().dayOfWeek1Letter(6));
        }

        // Set up swiperefreshlayout
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // Pull-to-refresh is switched off; refreshing goes through the menu item instead.
        swipeRefreshLayout.setEnabled(false);

        mEmptyListTextView = (TextView) view.findViewById(R.id.empty_text_view);
        mRecyclerProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // The spinner is visible from the start; updateProgressBar decides its state once the
        // first calendar reply arrives.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Print is offered only when branding returns a non-null, non-empty page path;
        // printCalendar later appends that path to the server address.
        mShowPrint = (Branding.get(getActivity()).getPrintCalendarPage() != null &&
                Branding.get(getActivity()).getPrintCalendarPage().length() > 0) ? true : false;

        // Needed for the options menu callbacks below to be called for this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only a real animation resource is wrapped; its listener keeps mFragmentAnimating in step
        // with the transition so adapter changes wait until it ends.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    // Runs the adapter update that updateAdapter skipped while the animation was
                    // running.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return animation;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The two-option menu holds refresh and print, the single-option one refresh only; in
        // both, menu_item1 is refresh, which onOptionsItemSelected relies on.
        if (mShowPrint) {
            menuInflater.inflate(R.menu.two_options, menu);
        } else {
            menuInflater.inflate(R.menu.single_option, menu);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Items are looked up on every prepare and kept in fields, so later data events can change
        // their enabled state without a new menu pass.
        mRefreshMenuItem = menu.findItem(R.id.menu_item1);
        mRefreshMenuItem.setTitle("Refresh");
        if (mShowPrint) {
            mPrintMenuItem = menu.findItem(R.id.menu_item2);
            mPrintMenuItem.setTitle("Print");
        }

        super.onPrepareOptionsMenu(menu);
        // Applied after titles so the freshly prepared menu already shows whether data has loaded
        // or a fetch is running.
        updateOptionMenuItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        boolean handled = true;
        switch (menuItemId) {
            case R.id.menu_item1:
                refreshTrips();
                break;
            // menu_item2 exists only in the two-option menu, and printCalendar checks mShowPrint
            // again before opening anything.
            case R.id.menu_item2:
                printCalendar();
                break;
            default:
                handled = false;
                break;
        }
        return (handled);
    }

    @Override
    public void onResume() {
        super.onResume();

        // All resume work runs only when updateTripsFragment() returns true; fetchRecordTripInfo
        // starts the chain that ends in fetchTrips and the calendar reply.
        if (updateTripsFragment()) {
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
            // The shadow removed here is restored in onDestroyView, keeping the action bar flat
            // while the calendar with its weekday header is shown.
            removeActionBarDropShadow();
            setTitle();
            fetchRecordTripInfo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hidden but not dismissed, so the same dialog object can be shown again after resume;
        // onDestroyView dismisses it for good.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        restoreActionBarDropShadow();
        mSystemActivityDialog.dismiss();
        EventBus.getDefault().unregister(this);
    }

    /**
     * First step of loading the calendar: User answers with either a success or a failure event,
     * and both handlers below continue with fetchTrips.
     */
    private void fetchRecordTripInfo() {
        User.get(getActivity()).fetchRecordTripInfo(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserRecordTripInfoMessage(User.GotUserRecordTripInfoMessage gotUserRecordTripInfoMessage) {
        fetchTrips();
    }

    /**
     * A failure still loads the calendar, so trips are shown even when the record-trip info could
     * not be fetched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserRecordTripInfoMessage(User.FailedToGetUserRecordTripInfoMessage failedToGetUserRecordTripInfoMessage) {
        fetchTrips();
    }

    /**
     * Computes the range once and reuses it on later calls such as a second resume. The start is
     * the Sunday Calendar.previousSunday gives for the date 365 days before today; the end is the
     * Saturday Calendar.nextSaturday gives for the latest date a trip can be recorded.
     */
    private void fetchTrips() {
        // If any bound is missing, all of them are recomputed together so today, the record limits
        // and the range stay consistent with each other.
        if (mToday == null || mEndingSaturday == null || mStartingSunday == null || mMinRecordTripDate == null || mMaxRecordTripDate == null) {
            mToday = Calendar.get().today();
            mMinRecordTripDate = Calendar.get().minRecordTripDate(getActivity());
            mMaxRecordTripDate = Calendar.get().maxRecordTripDate(getActivity());
            mStartingSunday = Calendar.get().previousSunday(Calendar.get().dateDaysBefore(365, mToday));
            mEndingSaturday = Calendar.get().nextSaturday(mMaxRecordTripDate);
        }
        TripsCalendar.get().fetchTripsFromDateToDate(getActivity(), mStartingSunday, mEndingSaturday);
    }

    /**
     * Shows the refreshing dialog; it stays up until onGotTripsCalendarMessage or
     * onFailedToGetTripsCalendarMessage hides it.
     */
    private void refreshTrips() {
        mSystemActivityDialog.showRefreshing(false);
        TripsCalendar.get().refreshTrips(getActivity());
    }

    private void printCalendar() {
        if (mShowPrint) {
            // The URL is the server base followed directly by the branding page path, so the path
            // has to join the base as is; the ACTION_VIEW intent hands it to whichever app views
            // such links.
            String printUrl = Server.get().getServer() + Branding.get(getActivity()).getPrintCalendarPage();
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(printUrl));
            startActivity(i);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotTripsCalendarMessage(TripsCalendar.GotTripsCalendarMessage gotTripsCalendarMessage) {
        // Walks day by day from mStartingSunday, merging holidays, days off and trips from
        // TripsCalendar into new CalendarDay objects. The single forward pass works only if each
        // of those lists is sorted by ascending date, because the three indices only ever move
        // forward.
        Date calendarDate = new Date(mStartingSunday.getTime());
        List<List<CalendarDay>> weeks = new ArrayList<>();
        List<CalendarDay> week = new ArrayList<>();
        List<TripListing> dayTrips = new ArrayList<>();

        // The row to scroll to follows today unless a preselected date lies within the fetched
        // range, bounds included.
        Date previouslySelectedDate = new Date(mToday.getTime());
        if (mPreselectedDate != null) {
            if (mPreselectedDate.getTime() >= mStartingSunday.getTime() && mPreselectedDate.getTime() <= mEndingSaturday.getTime()) {
                previouslySelectedDate = new Date(mPreselectedDate.getTime());
            }
            // Cleared even when out of range, so a preselection is tried once only and later
            // refreshes use today.
            mPreselectedDate = null;
        }

        // Looping up to the day after mEndingSaturday gives one pass after the last Saturday: that
        // pass finds the row full and stores it. The pass after it builds a Sunday into a new row
        // that is never stored.
        Date nextDay = Calendar.get().dateDaysAfter(1, mEndingSaturday);
        int weekRow = 0;
        int holidayIndex = 0;
        int dayOffIndex = 0;
        int tripIndex = 0;
        // Each pass either adds one day or, when the row already holds seven, stores the row and
        // starts a new one; a storing pass does not advance the date, so no day is skipped.
        while (Calendar.get().compareDates(calendarDate, nextDay) <= 0) {
            // Add each day of week
            if (week.size() < 7) {
                CalendarDay calendarDay = new CalendarDay();
                calendarDay.setDate(new Date(calendarDate.getTime()));

                //////////////////////
                // Holidays
                //////////////////////
                for (int i = holidayIndex; i < TripsCalendar.get().getHolidays().size(); i++) {
                    // At most one holiday is attached per day: a match is stored and the scan
                    // stops, and an entry after this day also stops it and becomes the next start.
                    // Earlier entries are passed over; if the list runs out first, the index stays
                    // and tomorrow rescans from there.
                    Holiday holiday = TripsCalendar.get().getHolidays().get(i);
                    if (Calendar.get().dateSameAsDate(holiday.getDate(), calendarDate)) {
                        calendarDay.setHoliday(holiday);
                        // Inside the loop i is always below the size, so this sets the start to
                        // the entry right after the match.
                        holidayIndex = (i != TripsCalendar.get().getHolidays().size()) ? i + 1 : i;
                        break;
                    } else if (holiday.getDate().compareTo(calendarDate) > 0) {
                        holidayIndex = i;
                        break;
                    }
                }

                //////////////////////
                // Days Off
                //////////////////////
                for (int i = dayOffIndex; i < TripsCalendar.get().getDaysOff().size(); i++) {
                    // Unlike holidays, a match does not stop this scan: further entries on the
                    // same date are checked too, and the last one set on the CalendarDay is kept,
                    // until an entry after this day stops the scan.
                    DayOff dayOff = TripsCalendar.get().getDaysOff().get(i);
                    if (Calendar.get().dateSameAsDate(dayOff.getDate(), calendarDate)) {
                        calendarDay.setDayOff(dayOff);
                        dayOffIndex = (i != TripsCalendar.get().getDaysOff().size()) ? i + 1 : i;
                    } else if (dayOff.getDate().compareTo(calendarDate) > 0) {
                        dayOffIndex = i;
                        break;
                    }
                }

                //////////////////////
                // Trips
                //////////////////////
                dayTrips.clear();
                // Collects every trip dated this day; the index moves past each match so the next
                // day's scan starts after them, and a later-dated entry becomes the next start.
                for (int i = tripIndex; i < TripsCalendar.get().getTrips().size(); i++) {
                    TripListing trip = TripsCalendar.get().getTrips().get(i);
                    if (Calendar.get().dateSameAsDate(trip.getDate(), calendarDate)) {
                        dayTrips.add(trip);
                        tripIndex = (i != TripsCalendar.get().getTrips().size()) ? i + 1 : i;
                    } else if (trip.getDate().compareTo(calendarDate) > 0) {
                        tripIndex = i;
                        break;
                    }
                }

                if (dayTrips.size() > 0) {
                    // dayTrips is reused and cleared for every day, so a copy is stored; handing
                    // over the list itself would leave every day sharing one list holding only the
                    // final contents. Days without trips keep the default a new CalendarDay has.
                    calendarDay.setTrips(new ArrayList<>(dayTrips));
                }
                week.add(calendarDay);

                // The selection check runs after the date has advanced, so mCurrentWeekRow takes
                // the row of the day just added when the next date is the selected one. Example:
                // with a Wednesday selected, the Tuesday just added sits in the same row, so that
                // row is recorded.
                calendarDate = Calendar.get().dateDaysAfter(1, calendarDate);

                if (Calendar.get().dateSameAsDate(calendarDate, previouslySelectedDate)) {
                    mCurrentWeekRow = weekRow;
                }
            } else {
                // Stores a full row; weekRow counts stored rows, so it always equals the index the
                // row now being filled will get in weeks.
                weeks.add(week);
                week = new ArrayList<>();
                weekRow++;
            }
        }

        // Replaces the list instead of editing it; updateAdapter passes the new list to the
        // adapter through setWeeks.
        mWeeks = weeks;
        // Hides the dialog left up by a refresh, a delete or a day-off or holiday change, since
        // each of those ends in this event.
        mSystemActivityDialog.hide();
        updateOptionMenuItems();
        updateUI();
        // setTitle reads fully visible rows from the layout manager, which reflect the new rows
        // and scroll position only after a layout pass; posting it 300 ms later lets that pass run
        // first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setTitle();
            }
        }, 300);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetTripsCalendarMessage(TripsCalendar.FailedToGetTripsCalendarMessage failedToGetTripsCalendarMessage) {
        // A new dialog is built each time here rather than reused. Pressing OK calls
        // dismissFragment, so a failed load closes the calendar; with no activity nothing is
        // shown.
        mSystemActivityDialog.hide();
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15  Oops");
            builder.setMessage("Sorry, we couldn't download your trips.  Please check your Internet " +
                    "connection and try again.");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissFragment();
                }
            });
            builder.show();
        }
    }

    /**
     * Builds the confirm dialog once, then sets its message for each trip, so the date shown is
     * the selected trip's, formatted with that trip's time zone id.
     */
    private void confirmTripDeletion() {
        if (mSelectedTrip != null) {
            if (getActivity() != null && mConfirmTripDeletionDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Delete Trip?");
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteTrip();
                    }
                });
                mConfirmTripDeletionDialog = builder.create();
            }
            mConfirmTripDeletionDialog.setMessage("Are you sure you want to delete your trip on " + Format.get().dateWithTimeZoneId(mSelectedTrip.getDate(), mSelectedTrip.getTimeZoneId()) + "?");
            mConfirmTripDeletionDialog.show();
        }
    }

    /**
     * mDeletingTrip marks this delete so a later failure event is reported here; on success the
     * refresh keeps the deleting dialog up until the calendar reply hides it.
     */
    private void deleteTrip() {
        if (mSelectedTrip != null) {
            mSystemActivityDialog.showDeleting(true);
            mDeletingTrip = true;

            TripsCalendar.get().deleteTrip(getActivity(), mSelectedTrip.getTripId());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripMessage(Trips.DeletedTripMessage deletedTripMessage) {
        // Clears the flag and refreshes; the deleting dialog is left up and is hidden when the
        // refreshed calendar arrives.
        mDeletingTrip = false;
        TripsCalendar.get().refreshTrips(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeleteTripMessage(Trips.FailedToDeleteTripMessage failedToDeleteTripMessage) {
        // Failure events for deletes not started here show nothing; the flag is cleared in every
        // case so a later unrelated failure is not reported.
        if (mDeletingTrip) {
            mSystemActivityDialog.hide();
            if (getActivity() != null && mErrorDeletingTripDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("\uD83D\uDE15  Oops");
                builder.setMessage("Sorry, we couldn't delete your trip.  Please check your " +
                        "Internet connection and try again.");
                builder.setPositiveButton(android.R.string.ok, null);
                mErrorDeletingTripDialog = builder.create();
            }
            mErrorDeletingTripDialog.show();
        }
        mDeletingTrip = false;
    }

    private void removeActionBarDropShadow() {
        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                // Saved before zeroing so restoreActionBarDropShadow can put the original
                // elevation back.
                mActionBarElevation = actionBar.getElevation();
                actionBar.setElevation(0);
            }
        }
    }

    private void restoreActionBarDropShadow() {
        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setElevation(mActionBarElevation);
            }
        }
    }

    /**
     * The first call sets the generic title. Once data has loaded and the list is idle, the title
     * becomes the year of the first fully visible row's first day, or a range when the last fully
     * visible row's last day falls in a later year, such as both years joined by a hyphen.
     */
    private void setTitle() {
        if (updateTripsFragment() && getActivity() != null) {
            String title = null;
            if (!mSetTitle) {
                mSetTitle = true;
                title = "Trip Calendar";
            }

            // Without loaded data, a week list or an idle list, the title is left unchanged,
            // except for the generic title on the very first call.
            if (TripsCalendar.get().getUpdatedDate() != null && mRecyclerView != null && mWeeks != null && mWeeks.size() > 0 && mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastItem = layoutManager.findLastCompletelyVisibleItemPosition();
                // Needs at least two fully visible rows, and both positions must index into
                // mWeeks, which keeps the footer position, equal to mWeeks.size(), out of the
                // lookup.
                if (lastItem - firstItem > 0 && firstItem < mWeeks.size() && lastItem < mWeeks.size()) {
                    List<CalendarDay> firstWeek = mWeeks.get(firstItem);
                    List<CalendarDay> lastWeek = mWeeks.get(lastItem);
                    CalendarDay firstDayofWeek = firstWeek.get(0);
                    // Index 6 is the last day of a seven-day row, so the year range covers every
                    // date shown in full.
                    CalendarDay lastDayofWeek = lastWeek.get(6);
                    title = Calendar.get().year(firstDayofWeek.getDate());
                    String endingYear = Calendar.get().year(lastDayofWeek.getDate());
                    if (!title.equals(endingYear)) {
                        title += "-" + endingYear;
                    }
                }
            }
            if (title != null) {
                getActivity().setTitle(title);
            }
        }
    }

    private void snapToClosestWeek() {
        setTitle();
    }

    /**
     * Refresh and print stay disabled, with their disabled icons, until a first load has finished
     * (getUpdatedDate() non-null) and again while a fetch is running; either item may still be
     * null before the menu is prepared.
     */
    private void updateOptionMenuItems() {
        if (mRefreshMenuItem != null) {
            if (TripsCalendar.get().getUpdatedDate() == null || TripsCalendar.get().isGettingTrips()) {
                mRefreshMenuItem.setEnabled(false);
                mRefreshMenuItem.setIcon(R.drawable.ic_refresh_disabled);
            } else {
                mRefreshMenuItem.setEnabled(true);
                mRefreshMenuItem.setIcon(R.drawable.ic_refresh);
            }
        }

        if (mPrintMenuItem != null) {
            if (TripsCalendar.get().getUpdatedDate() == null || TripsCalendar.get().isGettingTrips()) {
                mPrintMenuItem.setEnabled(false);
                mPrintMenuItem.setIcon(R.drawable.ic_print_disabled);
            } else {
                mPrintMenuItem.setEnabled(true);
                mPrintMenuItem.setIcon(R.drawable.ic_print);
            }
        }
    }

    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    /**
     * The spinner shows only while fetching with no trips held yet, so a refresh over existing
     * data keeps the calendar visible. The empty text shows a connection hint only when no fetch
     * is running, no trips are held and an error was recorded.
     */
    private void updateProgressBar() {
        if (TripsCalendar.get().isGettingTrips()) {
            mEmptyListTextView.setText("");
            if (TripsCalendar.get().getTrips().size() > 0) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            if (TripsCalendar.get().getTrips().size() > 0) {
                mEmptyListTextView.setText("");
            } else if (TripsCalendar.get().getErrorGettingTrips() != null) {
                mEmptyListTextView.setText("\uD83D\uDE15  Check your Internet connection");
            } else {
                mEmptyListTextView.setText("");
            }
        }
    }

    /**
     * Does nothing unless the fragment is added. During an animation the update is postponed
     * through mRefreshAdapter and rerun from onAnimationEnd.
     */
    private void updateAdapter() {
        if(isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;
                // mAdapter outlives the view: after the view is recreated the new RecyclerView has
                // no adapter, so the existing one is reattached and scrolled like the first time,
                // while a plain data change only notifies it.
                if (mAdapter == null) {
                    mAdapter = new WeekAdapter(mWeeks);
                    mRecyclerView.setAdapter(mAdapter);
                    scrollToSelectedWeek();
                } else {
                    mAdapter.setWeeks(mWeeks);
                    if (mRecyclerView.getAdapter() == null) {
                        mRecyclerView.setAdapter(mAdapter);
                        scrollToSelectedWeek();
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    private void scrollToSelectedWeek() {
        if (mCurrentWeekRow >= 0) {
            // Puts the selected row at the very top of the list, with no offset.
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(mCurrentWeekRow, 0);
        }
    }

    /**
     * Common base so WeekAdapter can hold both row kinds; each subclass passes the layout it needs
     * inflated into the parent.
     */
    private abstract class WeekHolder extends RecyclerView.ViewHolder {
        private WeekHolder(LayoutInflater layoutInflater, ViewGroup parent, int layoutToInflate) {
            super(layoutInflater.inflate(layoutToInflate, parent, false));
        }
    }

    @Override
    public void selectedDayOff(CalendarDay calendarDay) {
        if (calendarDay != null) {
            mSelectedDay = calendarDay;

            if (mRemoveDayOffDialog == null && getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeDayOff();
                    }
                });
                mRemoveDayOffDialog = builder.create();
            }
            mRemoveDayOffDialog.setTitle(mSelectedDay.getDayOff().getName());
            mRemoveDayOffDialog.show();
        }
    }

    @Override
    public void selectedHoliday(CalendarDay calendarDay) {
        if (calendarDay != null) {
            mSelectedDay = calendarDay;

            if (mRemoveHolidayDialog == null && getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeHoliday();
                    }
                });
                mRemoveHolidayDialog = builder.create();
            }
            mRemoveHolidayDialog.setTitle(mSelectedDay.getHoliday().getName());
            mRemoveHolidayDialog.show();
        }
    }

    @Override
    public void selectedTrip(TripListing tripListing) {
        mSelectedTrip = tripListing;

        if (mTripOptionsDialog == null) {
            View view = getLayoutInflater().inflate(R.layout.dialog_trip_options_bottom_sheet, mRecyclerView, false);
            LinearLayout viewLayout = (LinearLayout)view.findViewById(R.id.option1_layout);
            mEditTripLayout = (LinearLayout)view.findViewById(R.id.option2_layout);
            mDeleteTripLayout = (LinearLayout)view.findViewById(R.id.option3_layout);
            viewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mTripOptionsDialog.hide();
                    viewTrip();
                }
            });
            mEditTripLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mTripOptionsDialog.hide();
                    editTrip();
                }
            });
            mDeleteTripLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mTripOptionsDialog.hide();
                    confirmTripDeletion();
                }
            });
            mTripOptionsDialogTitle = (TextView) view.findViewById(R.id.header_textview);
            mTripOptionsDialogSubtitle = (TextView) view.findViewById(R.id.subtitle_textview);
            TextView viewTextView = (TextView) view.findViewById(R.id.option1_textview);
            TextView editTextView = (TextView) view.findViewById(R.id.option2_textview);
            TextView deleteTextView = (TextView) view.findViewById(R.id.option3_textview);
            ImageView viewImageView = (ImageView) view.findViewById(R.id.option1_imageview);
            ImageView editImageView = (ImageView) view.findViewById(R.id.option2_imageview);
            ImageView deleteImageView = (ImageView) view.findViewById(R.id.option3_imageview);
            viewTextView.setText("View");
            editTextView.setText("Edit");
            deleteTextView.setText("Delete");
            int color = ResourcesCompat.getColor(getResources(), R.color.colorBlack, null);
            viewImageView.setImageResource(R.drawable.ic_view);
            viewImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            editImageView.setImageResource(R.drawable.ic_edit);
            editImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            deleteImageView.setImageResource(R.drawable.ic_action_delete);
            deleteImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            if (getActivity() != null) {
                mTripOptionsDialog = new BottomSheetDialog(getActivity());
                mTripOptionsDialog.setContentView(view);
            }
        }

        // Returns before filling in and showing the sheet, so nothing opens for trips on dates
        // where details cannot be viewed.
        if (!Calendar.get().canViewTripDetailsOnDate(mSelectedTrip.getDate())) {
            return;
        }

        StringBuilder headerText = new StringBuilder();
        StringBuilder subtitleText = new StringBuilder();

        // For modes 8, 12 and 15 the header is just the type, with the date as subtitle; all other
        // modes put the date in the header and the route description in the subtitle.
        if (mSelectedTrip.getMode() == 8 ||
                mSelectedTrip.getMode() == 12 ||
                mSelectedTrip.getMode() == 15) {
            headerText.append(mSelectedTrip.getTypeDecription());
            subtitleText.append(Format.get().dateWithTimeZoneId(mSelectedTrip.getDate(),
                    mSelectedTrip.getTimeZoneId()));
        } else {
            headerText.append(mSelectedTrip.getTypeDecription());
            headerText.append(" on ");
            headerText.append(Format.get().dateWithTimeZoneId(mSelectedTrip.getDate(),
                    mSelectedTrip.getTimeZoneId()));
            subtitleText.append(mSelectedTrip.getRouteDescription());
        }
        mTripOptionsDialogTitle.setText(headerText.toString());
        mTripOptionsDialogSubtitle.setText(subtitleText.toString());

        // Edit and Delete appear only on dates where trips can be edited. There, modes 15 and 16
        // also need their matching branding flag to show Edit, while Delete stays visible for
        // every mode.
        if (Calendar.get().canEditTripOnDate(getActivity(), mSelectedTrip.getDate())) {
            boolean canEdit = true;
            switch (mSelectedTrip.getMode()) {
                case 15:
                    canEdit = Branding.get(getActivity()).isBrownBag();
                    break;
                case 16:
                    canEdit = Branding.get(getActivity()).isDriveAlone();
                    break;
            }
            if (canEdit) {
                mEditTripLayout.setVisibility(View.VISIBLE);
            } else {
                mEditTripLayout.setVisibility(View.GONE);
            }
            mDeleteTripLayout.setVisibility(View.VISIBLE);
        } else {
            mEditTripLayout.setVisibility(View.GONE);
            mDeleteTripLayout.setVisibility(View.GONE);
        }

        mTripOptionsDialog.show();
    }

    @Override
    public void selectedDay(int dayOfWeek, CalendarDay calendarDay) {
        if (calendarDay != null) {
            mSelectedDay = calendarDay;

            if (mDayOptionsDialog == null) {
                View view = getLayoutInflater().inflate(R.layout.dialog_day_options_bottom_sheet, mRecyclerView, false);
                mRecordTripLayout = (LinearLayout)view.findViewById(R.id.record_trip_layout);
                mDayOffLayout = (LinearLayout)view.findViewById(R.id.day_off_layout);
                mHolidayLayout = (LinearLayout)view.findViewById(R.id.holiday_layout);
                mRemoveDayOffLayout = (LinearLayout)view.findViewById(R.id.remove_day_off_layout);
                mRemoveHolidayLayout = (LinearLayout)view.findViewById(R.id.remove_holiday_layout);
                mRecordTripLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDayOptionsDialog.hide();
                        recordTrip();
                    }
                });
                mDayOffLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDayOptionsDialog.hide();
                        if (mSelectedDay != null) {
                            // If the day has trips and can still be edited, a dialog asks whether
                            // adding the day off should also delete them; otherwise addDayOff runs
                            // straight away with deleteTrips false.
                            if (mSelectedDay.getTrips() != null && mSelectedDay.getTrips().size() > 0 && Calendar.get().canEditTripOnDate(getActivity(), mSelectedDay.getDate())) {
                                if (mAddDayOffConfirmationDialog == null && getActivity() != null) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Delete Trips");
                                    builder.setMessage("Delete your trips on this day?");
                                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            addDayOff(false);
                                        }
                                    });
                                    builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            addDayOff(true);
                                        }
                                    });
                                    mAddDayOffConfirmationDialog = builder.create();
                                }
                                mAddDayOffConfirmationDialog.show();
                            } else {
                                addDayOff(false);
                            }
                        }
                    }
                });
                mHolidayLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDayOptionsDialog.hide();
                        if (mSelectedDay != null) {
                            // Same choice as for a day off, passed on to observeHoliday: No keeps
                            // deleteTrips false, Delete sets it true.
                            if (mSelectedDay.getTrips() != null && mSelectedDay.getTrips().size() > 0 && Calendar.get().canEditTripOnDate(getActivity(), mSelectedDay.getDate())) {
                                if (mObserveHolidayConfirmationDialog == null && getActivity() != null) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Delete Trips");
                                    builder.setMessage("Delete your trips on this day?");
                                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            observeHoliday(false);
                                        }
                                    });
                                    builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            observeHoliday(true);
                                        }
                                    });
                                    mObserveHolidayConfirmationDialog = builder.create();
                                }
                                mObserveHolidayConfirmationDialog.show();
                            } else {
                                observeHoliday(false);
                            }
                        }
                    }
                });
                mRemoveDayOffLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDayOptionsDialog.hide();
                        removeDayOff();
                    }
                });
                mRemoveHolidayLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mDayOptionsDialog.hide();
                        removeHoliday();
                    }
                });
                mDayOptionsDialogTitle = (TextView) view.findViewById(R.id.header_textview);
                mDayOptionsDialogSubtitle = (TextView) view.findViewById(R.id.subtitle_textview);
                TextView recordTripTextView = (TextView) view.findViewById(R.id.record_trip_textview);
                TextView dayOffTextView = (TextView) view.findViewById(R.id.day_off_textview);
                mHolidayTextView = (TextView) view.findViewById(R.id.holiday_textview);
                TextView removeDayOffTextView = (TextView) view.findViewById(R.id.remove_day_off_textview);
                TextView removeHolidayTextView = (TextView) view.findViewById(R.id.remove_holiday_textview);
                ImageView recordTripImageView = (ImageView) view.findViewById(R.id.record_trip_imageview);
                ImageView dayOffImageView = (ImageView) view.findViewById(R.id.day_off_imageview);
                ImageView holidayImageView = (ImageView) view.findViewById(R.id.holiday_imageview);
                ImageView removeDayOffImageView = (ImageView) view.findViewById(R.id.remove_day_off_imageview);
                ImageView removeHolidayImageView = (ImageView) view.findViewById(R.id.remove_holiday_imageview);
                recordTripTextView.setText("Record trip");
                dayOffTextView.setText("Mark as day off");
                mHolidayTextView.setText("Observe holiday");
                removeDayOffTextView.setText("Remove day off");
                removeHolidayTextView.setText("Remove holiday");

                int color = ResourcesCompat.getColor(getResources(), R.color.colorBlack, null);
                recordTripImageView.setImageResource(R.drawable.ic_edit);
                recordTripImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                dayOffImageView.setImageResource(R.drawable.ic_day_off);
                dayOffImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                holidayImageView.setImageResource(R.drawable.ic_view);
                holidayImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                removeDayOffImageView.setImageResource(R.drawable.ic_action_delete);
                removeDayOffImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                removeHolidayImageView.setImageResource(R.drawable.ic_action_delete);
                removeHolidayImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

                if (getActivity() != null) {
                    mDayOptionsDialog = new BottomSheetDialog(getActivity());
                    mDayOptionsDialog.setContentView(view);
                }
            }

            String headerText = Calendar.get().dayOfWeek(dayOfWeek) + " \u2013 " + Format.get().dateWithTimeZoneId(calendarDay.getDate(),-1);
            String subtitleText = null;
            // Every option starts hidden because the sheet is reused and still shows the previous
            // day's choices.
            mDayOptionsDialogSubtitle.setVisibility(View.GONE);
            mRecordTripLayout.setVisibility(View.GONE);
            mDayOffLayout.setVisibility(View.GONE);
            mHolidayLayout.setVisibility(View.GONE);
            mRemoveDayOffLayout.setVisibility(View.GONE);
            mRemoveHolidayLayout.setVisibility(View.GONE);

            // Dates before the minimum or after the maximum get a subtitle naming the branding's
            // day limit instead of the record option; dates equal to either limit can still be
            // recorded.
            if (Calendar.get().compareDates(calendarDay.getDate(), mMinRecordTripDate) < 0) {
                subtitleText = "*You can only record trips " + Branding.get(getActivity()).getDaysBackToRecordTrip() + " days in the past.";
            } else if (Calendar.get().compareDates(calendarDay.getDate(), mMaxRecordTripDate) > 0) {
                subtitleText = "*You can only record trips " + Branding.get(getActivity()).getDaysFwdToRecordTrip() + " days in the future.";
            } else {
                mRecordTripLayout.setVisibility(View.VISIBLE);
            }

            // A day off takes precedence over a holiday on the same day, and only days with
            // neither get the mark-day-off option.
            if (mSelectedDay.getDayOff() != null && mSelectedDay.getDayOff().getDate() != null) {
                mRemoveDayOffLayout.setVisibility(View.VISIBLE);
            } else if (mSelectedDay.getHoliday() != null && mSelectedDay.getHoliday().getDate() != null) {
                if (mSelectedDay.getHoliday().isObserved()) {
                    mRemoveHolidayLayout.setVisibility(View.VISIBLE);
                } else {
                    // Replaces the default label with this holiday's name; the label keeps it
                    // until another unobserved holiday is shown.
                    mHolidayTextView.setText("Observe " + mSelectedDay.getHoliday().getName());
                    mHolidayLayout.setVisibility(View.VISIBLE);
                }
            } else {
                mDayOffLayout.setVisibility(View.VISIBLE);
            }

            mDayOptionsDialogTitle.setText(headerText);
            if (subtitleText != null) {
                mDayOptionsDialogSubtitle.setVisibility(View.VISIBLE);
                mDayOptionsDialogSubtitle.setText(subtitleText);
            }

            mDayOptionsDialog.show();
        }
    }

    /**
     * Shows the adding dialog, which stays up through the refresh that
     * onUpdatedHolidayDayOffMessage starts, and is hidden when the refreshed calendar or a failure
     * arrives.
     */
    private void addDayOff(boolean deleteTrips) {
        if (mSelectedDay != null) {
            mSystemActivityDialog.showAdding(true);
            TripsCalendar.get().addDayOff(getActivity(), mSelectedDay.getDate(), deleteTrips);
        }
    }

    /**
     * Called from both the bottom-sheet option and the Remove button of selectedDayOff's dialog;
     * does nothing when no day is selected.
     */
    private void removeDayOff() {
        if (mSelectedDay != null) {
            mSystemActivityDialog.showRemoving(true);
            TripsCalendar.get().removeDayOff(getActivity(), mSelectedDay.getDate());
        }
    }

    /**
     * Works like addDayOff: the deleteTrips choice comes from the confirm dialog, or is false when
     * the day had no editable trips.
     */
    private void observeHoliday(boolean deleteTrips) {
        if (mSelectedDay != null) {
            mSystemActivityDialog.showAdding(true);
            TripsCalendar.get().observeHoliday(getActivity(), mSelectedDay.getDate(), deleteTrips);
        }
    }

    /**
     * Called from both the bottom-sheet option and the Remove button of selectedHoliday's dialog.
     */
    private void removeHoliday() {
        if (mSelectedDay != null) {
            mSystemActivityDialog.showRemoving(true);
            TripsCalendar.get().removeHoliday(getActivity(), mSelectedDay.getDate());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatedHolidayDayOffMessage(TripsCalendar.UpdatedHolidayDayOffMessage updatedHolidayDayOffMessage) {
        // Don't hide dialog until refresh is complete
        TripsCalendar.get().refreshTrips(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToUpdateHolidayDayOffMessage(TripsCalendar.FailedToUpdateHolidayDayOffMessage failedToUpdateHolidayDayOffMessage) {
        // Hides the progress dialog and shows an error dialog built once and reused; pressing OK
        // calls dismissFragment, closing the calendar.
        mSystemActivityDialog.hide();
        if (mErrorUpdatingHolidayDayOffDialog == null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15  Oops");
            builder.setMessage("Sorry, we couldn't update your calendar.  Please check your " +
                    "Internet connection and try again.");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissFragment();
                }
            });
            mErrorUpdatingHolidayDayOffDialog = builder.create();
        }
        mErrorUpdatingHolidayDayOffDialog.show();
    }

    /**
     * A new trip: no listing, editable, for the selected day's date, or null if no day is
     * selected.
     */
    private void recordTrip() {
        showRecordTrip(null, true, mSelectedDay != null ? mSelectedDay.getDate() : null);
    }

    private void viewTrip() {
        if (mSelectedTrip != null) {
            showRecordTrip(mSelectedTrip, false, null);
        }
    }

    private void editTrip() {
        if (mSelectedTrip != null) {
            showRecordTrip(mSelectedTrip, true, null);
        }
    }

    /**
     * Passes a Trip carrying only the listing's id, or null for a new trip. The host must be a
     * BottomNavActivity, since the activity is cast to it before switching fragments.
     */
    private void showRecordTrip(TripListing tripListing, boolean editable, Date selectedDate) {
        Trip trip = null;
        if (tripListing != null) {
            trip = new Trip();
            trip.setTripId(tripListing.getTripId());
        }
        RecordTripFragment recordTripFragment = RecordTripFragment.newInstance(trip, null, selectedDate, editable);
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(recordTripFragment);
        }
    }

    /**
     * Footer row added after the last week; it is not clickable and uses the activity background
     * color so it blends with the screen.
     */
    private class FooterViewHolder extends WeekHolder {
        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_footer);
            itemView.setClickable(false);
            itemView.setBackgroundColor(getActivityBackgroundColor());
        }
    }

    /**
     * The inflated root is cast to WeekdayView, so list_item_week must have one as its root; each
     * row reports taps back to this fragment.
     */
    private class WeekViewHolder extends WeekHolder {
        private WeekViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_week);
            WeekdayView weekdayView = (WeekdayView)itemView;
            weekdayView.setListener(TripCalendarFragment.this);
        }

        private void bind(int row, List<CalendarDay> week) {
            // Hands today's date and the row's seven days to the view, which draws them.
            WeekdayView weekdayView = (WeekdayView) itemView;
            weekdayView.updateWeek(mToday, week);
        }
    }

    /**
     * Shows one row per week plus one footer at the end. It keeps its own reference to the week
     * list, which is replaced through setWeeks.
     */
    private class WeekAdapter extends RecyclerView.Adapter<WeekHolder> {
        private List<List<CalendarDay>> mWeeks;

        private WeekAdapter(List<List<CalendarDay>> weeks) {
            mWeeks = weeks;
        }

        @Override
        public WeekHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case (RECYCLER_VIEW_TYPE_WEEK):
                    return new WeekViewHolder(layoutInflater, parent);
                default:
                    return new FooterViewHolder(layoutInflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(WeekHolder holder, int position) {
            // The footer position is left unbound; only positions inside the week list are cast to
            // WeekViewHolder and bound.
            if (position < mWeeks.size()) {
                List<CalendarDay> week = mWeeks.get(position);
                WeekViewHolder weekViewHolder = (WeekViewHolder) holder;
                weekViewHolder.bind(position, week);
            }
        }

        @Override
        public int getItemCount() {
            // One more than the weeks for the footer, so even an empty calendar has one row.
            return (mWeeks.size() + 1);
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mWeeks.size()) {
                return RECYCLER_VIEW_TYPE_WEEK;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        void setWeeks(List<List<CalendarDay>> weeks) {
            mWeeks = weeks;
        }
    }
}
