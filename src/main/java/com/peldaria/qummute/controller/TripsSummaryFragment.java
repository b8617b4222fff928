/*
 * Shows a per-mode summary of the user's completed trips in a RecyclerView, switching between trip
 * counts, miles and calories from the options menu. The data lives in the shared TripsSummary
 * singleton. onResume, swipe-to-refresh and the multi-mode switch ask it for data, and EventBus
 * messages handled on the main thread rebuild the row list and rebind the adapter. The row list
 * mListItems holds a header, one row per shown mode, a total row and a footer, and the adapter
 * keeps a reference to that same list object. Tapping a mode row or the total row opens
 * TripsCompletedFragment when that row has trips, and a launch argument can jump there directly
 * once.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.TripsModeSummary;
import com.peldaria.qummute.model.TripsSummary;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Row holders are cached one per row kind in fragment fields, so binding goes through those fields
 * rather than the holder RecyclerView passes in. Every cached holder is dropped in onDestroyView.
 */
public class TripsSummaryFragment extends BaseFragment {

    private static final String TAG = "QM_TripsSummaryFragment";
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARGUMENT_GOTO_COMPLETED_TRIPS = "go_to_completed_trips";
    private static final String ARGUMENT_PRESELECTED_COMPLETED_TRIPS_MODE = "preselected_completed_trips_mode";

    /**
     * View types handed to RecyclerView. getItemViewType maps each LIST_ITEM value to one of
     * these, and onCreateViewHolder picks the cached holder by them.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER = 51;
    private static final int RECYCLER_VIEW_TYPE_RIDESHARE_DRIVER = 52;
    private static final int RECYCLER_VIEW_TYPE_RIDESHARE_RIDER = 53;
    private static final int RECYCLER_VIEW_TYPE_TRANSIT = 54;
    private static final int RECYCLER_VIEW_TYPE_WALK = 55;
    private static final int RECYCLER_VIEW_TYPE_BIKE = 56;
    private static final int RECYCLER_VIEW_TYPE_TELECOMMUTE = 57;
    private static final int RECYCLER_VIEW_TYPE_BROWN_BAG = 58;
    private static final int RECYCLER_VIEW_TYPE_COMP_WORK_WEEK = 59;
    private static final int RECYCLER_VIEW_TYPE_MULTI_MODE = 60;
    private static final int RECYCLER_VIEW_TYPE_DRIVE_ALONE = 61;
    private static final int RECYCLER_VIEW_TYPE_SCOOTER = 62;
    private static final int RECYCLER_VIEW_TYPE_TOTAL = 63;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 64;

    /**
     * Row kinds stored in mListItems. listItemForPosition maps a summary mode code to one of the
     * mode rows, and header, total and footer are added around those rows.
     */
    private static final int LIST_ITEM_HEADER = 1;
    private static final int LIST_ITEM_RIDESHARE_DRIVER = 2;
    private static final int LIST_ITEM_RIDESHARE_RIDER = 3;
    private static final int LIST_ITEM_TRANSIT = 4;
    private static final int LIST_ITEM_WALK = 5;
    private static final int LIST_ITEM_BIKE = 6;
    private static final int LIST_ITEM_TELECOMMUTE = 7;
    private static final int LIST_ITEM_BROWN_BAG = 8;
    private static final int LIST_ITEM_COMP_WORK_WEEK = 9;
    private static final int LIST_ITEM_MULTI_MODE = 10;
    private static final int LIST_ITEM_DRIVE_ALONE = 11;
    private static final int LIST_ITEM_SCOOTER = 12;
    private static final int LIST_ITEM_TOTAL = 13;
    private static final int LIST_ITEM_FOOTER = 14;

    /**
     * Metric chosen in the options menu; it drives the activity title, the header text and the
     * value each detail row prints.
     */
    private static final int SHOW_TRIPS = 1;
    private static final int SHOW_MILES = 2;
    private static final int SHOW_CALORIES = 3;

    /**
     * Mode passed to TripsCompletedFragment by showCompletedTrips. It is set from a tapped mode
     * row, from the total row (0) or from the preselected launch argument.
     */
    private int mSelectedTripsMode;
    private boolean mGotoCompletedTrips;
    /**
     * Set to -1 in onResume after the one jump. Without arguments it stays 0, but then
     * mGotoCompletedTrips is false, so no jump happens.
     */
    private int mPreselectedCompletedTripsMode;
    private int mMetricToShow;
    private List<Integer> mListItems;
    private boolean mUpdatedListItems;
    /**
     * Whether multi-mode entries get their own row. It is kept equal to the saved preference and
     * sent with each fetch.
     */
    private boolean mShowMultiMode;
    /**
     * True while this fragment's enter or exit animation runs. During that time updateAdapter does
     * not attach a first adapter.
     */
    private boolean mFragmentAnimating;
    /**
     * Set when updateAdapter had to wait for an animation, so that onAnimationEnd builds the
     * adapter afterwards.
     */
    private boolean mRefreshAdapter;

    private TextView mEmptyListTextView;
    private RecyclerView mRecyclerView;
    private SummaryAdapter mAdapter;
    /**
     * One holder instance per row kind, created on first use in onCreateViewHolder and cleared in
     * onDestroyView so a new view hierarchy gets new holders.
     */
    private HeaderViewHolder mHeaderView;
    private TitleIconDetailViewHolder mRideshareDriverView;
    private TitleIconDetailViewHolder mRideshareRiderView;
    private TitleIconDetailViewHolder mTransitView;
    private TitleIconDetailViewHolder mWalkView;
    private TitleIconDetailViewHolder mBikeView;
    private TitleIconDetailViewHolder mTelecommuteView;
    private TitleIconDetailViewHolder mBrownBagView;
    private TitleIconDetailViewHolder mCompWorkWeekView;
    private TitleIconDetailViewHolder mMulitModeView;
    private TitleIconDetailViewHolder mDriveAloneView;
    private TitleIconDetailViewHolder mScooterView;
    private TitleIconDetailViewHolder mTotalView;
    private FooterViewHolder mFooterView;

    private ProgressBar mRecyclerProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SystemActivityDialog mSystemActivityDialog;

    private MenuItem mMilesMenuItem;
    private MenuItem mTripsMenuItem;
    private MenuItem mCaloriesMenuItem;

    /**
     * Packs the two launch options into the fragment arguments, which the framework keeps when it
     * recreates the fragment.
     */
    public static TripsSummaryFragment newInstance(boolean gotoCompletedTrips, int preselectedCompletedTripsMode) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARGUMENT_GOTO_COMPLETED_TRIPS, gotoCompletedTrips);
        bundle.putInt(ARGUMENT_PRESELECTED_COMPLETED_TRIPS_MODE, preselectedCompletedTripsMode);

        TripsSummaryFragment fragment = new TripsSummaryFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        if (bundle != null) {
            mGotoCompletedTrips = bundle.getBoolean(ARGUMENT_GOTO_COMPLETED_TRIPS);
            mPreselectedCompletedTripsMode = bundle.getInt(ARGUMENT_PRESELECTED_COMPLETED_TRIPS_MODE);
        }

        // Each new instance starts on trip counts; the chosen metric is not stored anywhere.
        mMetricToShow  = SHOW_TRIPS;

        // Created once here and later cleared and refilled in place by updateSectionsAndTitle,
        // because the adapter holds a reference to this same list.
        mListItems = new ArrayList<>();

        // Mode 14 is multi-mode; going straight to those trips turns on the multi-mode summary
        if (mGotoCompletedTrips && mPreselectedCompletedTripsMode == 14) {
            // Saving the flag makes later visits keep the multi-mode row without the argument.
            mShowMultiMode = true;
            saveMultimodeSummaryPreference(mShowMultiMode);
        }

        // A stored value overrides the flag only when a user id key is present. The value written
        // just above with apply is already visible to this read, so a preselected mode 14 still
        // ends with the flag true on both paths.
        if (getActivity() != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            if (prefs.contains("User Default Key User Id")) {
                mShowMultiMode = prefs.getBoolean("User Default Key Show Completed Multimode Trips", false);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so summary messages only reach the
        // fragment while it has views to update.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while a summary request is already running starts no second request.
                if (! TripsSummary.get().isGettingSummary()) {
                    refreshCompletedTrips();
                }
                else {
                    // In that case the spinner is stopped here only when the list progress bar is
                    // already showing. Otherwise it is left for the summary message handlers to
                    // clear.
                    if (mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });

        mEmptyListTextView = view.findViewById(R.id.empty_text_view);

        mRecyclerProgressBar = view.findViewById(R.id.progress_bar);
        // Starts visible; updateProgressBar hides it once the user profile is no longer loading.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        // A new dialog for each view hierarchy; onPause hides it and onDestroyView dismisses it.
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Without this the two options menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // nextAnim is an animation resource id. Zero means no custom animation: the default is
        // returned and mFragmentAnimating is never set.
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

                    // Attaches the adapter that updateAdapter skipped while the animation ran.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Do nothing
                }
            });

            return animation;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.completed_trips_options, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Caches the three metric items for updateOptionsMenu, which shows and enables all of them
        // together, so they stay hidden until a summary has been loaded.
        mMilesMenuItem = menu.findItem(R.id.trips_item);
        mTripsMenuItem = menu.findItem(R.id.miles_item);
        mCaloriesMenuItem = menu.findItem(R.id.calories_item);

        updateOptionsMenu();

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the three metric items are handled. Any other item returns false so the framework
        // keeps dispatching it.
        boolean performed = true;

        switch (item.getItemId()) {
            case R.id.trips_item :
                // A metric change rebinds the existing rows through updateUI; the row list itself
                // is not rebuilt.
                mMetricToShow = SHOW_TRIPS;
                setTitle();
                updateUI();
                break;

            case R.id.miles_item :
                mMetricToShow = SHOW_MILES;
                setTitle();
                updateUI();
                break;

            case R.id.calories_item :
                mMetricToShow = SHOW_CALORIES;
                setTitle();
                updateUI();
                break;

            default:
                performed = false;
        }

        return performed;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title, rows and fetch below all run only when updateTripsFragment returns true.
        // Otherwise the resume leaves the screen as it was.
        if (updateTripsFragment()) {

            // Go straight to a preselected completed trips list, only once
            if (mGotoCompletedTrips && mPreselectedCompletedTripsMode >= 0) {
                // The jump happens before the fetch, so the completed list opens at once. The
                // preselected mode is cleared here and mGotoCompletedTrips is cleared in
                // showCompletedTrips, so coming back shows the summary instead of jumping again.
                mSelectedTripsMode = mPreselectedCompletedTripsMode;

                mPreselectedCompletedTripsMode = -1;

                showCompletedTrips();
            }

            setTitle();

            // Rows are first rebuilt from whatever summary is already cached, so an earlier
            // summary stays visible while the new fetch runs.
            updateSectionsAndTitle();
            updateUI();
            fetchCompletedTrips();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The loading dialog is hidden when the fragment leaves the foreground. The message
        // handlers also hide it when a result arrives.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // These holders belong to the destroyed RecyclerView. mAdapter is kept, and updateAdapter
        // later attaches it to the new RecyclerView, where onCreateViewHolder builds fresh
        // holders.
        mHeaderView = null;
        mRideshareDriverView = null;
        mRideshareRiderView = null;
        mTransitView = null;
        mWalkView = null;
        mBikeView = null;
        mMulitModeView = null;
        mTelecommuteView = null;
        mBrownBagView = null;
        mCompWorkWeekView = null;
        mDriveAloneView = null;
        mScooterView = null;
        mTotalView = null;
        mFooterView = null;

        // Dismissed rather than hidden, because onCreateView builds a new dialog for the next
        // view.
        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }

    private void fetchCompletedTrips() {
        // The loading dialog shown here is hidden by either summary message handler or by onPause.
        // The current multi-mode flag goes with each request.
        mSystemActivityDialog.showLoading(false);

        TripsSummary.get().fetchSummary(getActivity(), mShowMultiMode);
    }

    private void refreshCompletedTrips() {
       // Swipe refresh calls refreshSummary without the multi-mode flag and shows no loading
       // dialog; the swipe spinner is the only progress shown.
       TripsSummary.get().refreshSummary(getActivity());
    }

    /**
     * Runs on the main thread because it touches views. Rows are rebuilt first, then menu
     * visibility is updated, then the adapter is rebound with the new rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotTripsSummaryMessage(TripsSummary.GotTripsSummaryMessage message) {
        // Stops both the swipe spinner and the loading dialog, whichever one started the request.
        mSwipeRefreshLayout.setRefreshing(false);
        mSystemActivityDialog.hide();

        updateSectionsAndTitle();
        updateOptionsMenu();
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetTripsSummaryMessage(TripsSummary.FailedToGetTripsSummaryMessage message) {
        mSystemActivityDialog.hide();

        mSwipeRefreshLayout.setRefreshing(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("\uD83D\uDE15  Oops");
        builder.setMessage("Sorry, we couldn't download your completed trips.  Please check your Internet connection and try again.");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissFragment();
            }
        });
        builder.show();
    }

    private void saveMultimodeSummaryPreference(boolean multimodeSummary) {
        // Writes nothing when the fragment is detached. apply writes to disk in the background,
        // but the new value can be read from the same preferences at once.
        if (getActivity() != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putBoolean("User Default Key Show Completed Multimode Trips", multimodeSummary);

                prefsEditor.apply();
            }
        }
    }

    /**
     * Rebuilds mListItems from the cached summary. It stays empty until a summary has an updated
     * date; after that it holds a header, one row per entry with a known mode, then total and
     * footer. For example, entries with modes 16, 14 and 99 with multi-mode off give HEADER,
     * DRIVE_ALONE, TOTAL, FOOTER.
     */
    private void updateSectionsAndTitle() {
        boolean whatsChanged = false;

        List<Integer> updatedItems = new ArrayList<>();

        if (TripsSummary.get().getUpdatedDate() != null) {
            updatedItems.add(LIST_ITEM_HEADER);

            // Entries keep summary order. Entries without a row (-1) are skipped, so row numbers
            // and summary indexes can differ, which summaryIndexForRow accounts for.
            for (int index = 0; index < TripsSummary.get().getSummary().size(); index++) {
                int listItem = listItemForPosition(index);

                if (listItem >= 0) {
                    updatedItems.add(listItem);
                }
            }

            // Total and footer are always appended, even when no entry gets a mode row.
            updatedItems.add(LIST_ITEM_TOTAL);
            updatedItems.add(LIST_ITEM_FOOTER);
        }

        // Only a change in row count sets mUpdatedListItems. A different set of rows with the same
        // count leaves it false.
        if (updatedItems.size() != mListItems.size()) {
            whatsChanged = true;
        }

        mUpdatedListItems = whatsChanged;

        // Refilled in place rather than replaced, since SummaryAdapter points at this same list
        // object.
        mListItems.clear();
        mListItems.addAll(updatedItems);
    }

    // Maps the trip mode of a summary entry to its list item
    private int listItemForPosition(int position) {
        // Out-of-range positions, unknown mode codes and mode 14 while multi-mode is off all
        // return -1. Callers treat -1 as an entry with no row.
        if (position < TripsSummary.get().getSummary().size()) {
            switch (TripsSummary.get().getSummary().get(position).getMode()) {
                case 16:
                    return LIST_ITEM_DRIVE_ALONE;

                case 4:
                    return LIST_ITEM_RIDESHARE_DRIVER;

                case 5:
                    return LIST_ITEM_RIDESHARE_RIDER;

                case 13:
                    return LIST_ITEM_TRANSIT;

                case 7:
                    return LIST_ITEM_WALK;

                case 6:
                    return LIST_ITEM_BIKE;

                case 17:
                    return LIST_ITEM_SCOOTER;

                case 8:
                    return LIST_ITEM_TELECOMMUTE;

                case 15:
                    return LIST_ITEM_BROWN_BAG;

                case 12:
                    return LIST_ITEM_COMP_WORK_WEEK;

                case 14:
                    if (mShowMultiMode) {
                        return LIST_ITEM_MULTI_MODE;
                    }

                    break;

                default:
                    break;
            }
        }

        return -1;
    }

    // Maps a list row (1 is the first row after the header) to the index of its summary entry, or -1
    private int summaryIndexForRow(int row) {
        // Counts only entries that get a row, so hidden entries are skipped. Example: modes 16, 99
        // and 4 give row 1 for index 0 and row 2 for index 2. The total row, one past the last
        // mode row, finds no match and gets -1, which bind and onClick treat as the total. This
        // matches mListItems only while the summary and mShowMultiMode are the same ones
        // updateSectionsAndTitle used.
        int shownRow = 0;

        for (int index = 0; index < TripsSummary.get().getSummary().size(); index++) {
            if (listItemForPosition(index) >= 0) {
                shownRow++;

                if (shownRow == row) {
                    return index;
                }
            }
        }

        return -1;
    }

    private void setTitle() {
        // The title changes only when updateTripsFragment allows it and the fragment is attached;
        // an unknown metric leaves the title unchanged.
        if (updateTripsFragment() && getActivity() != null) {
            switch (mMetricToShow) {
                case SHOW_TRIPS:
                    getActivity().setTitle("Completed Trips");
                    break;

                case SHOW_MILES:
                    getActivity().setTitle("Miles Not Driven");
                    break;

                case SHOW_CALORIES:
                    getActivity().setTitle("Calories Burned");
                    break;

                default:
                    break;
            }
        }
    }

    private void updateOptionsMenu() {
        // Does nothing until onPrepareOptionsMenu has cached all three items.
        if (mTripsMenuItem != null && mMilesMenuItem != null && mCaloriesMenuItem != null) {
            // No updated date means no summary rows yet, so all three items are hidden and
            // disabled. Once a summary is loaded, all of them return.
            if (TripsSummary.get().getUpdatedDate() == null) {
                mTripsMenuItem.setVisible(false);
                mTripsMenuItem.setEnabled(false);

                mMilesMenuItem.setVisible(false);
                mMilesMenuItem.setEnabled(false);

                mCaloriesMenuItem.setVisible(false);
                mCaloriesMenuItem.setEnabled(false);
            }
            else {
                mTripsMenuItem.setVisible(true);
                mTripsMenuItem.setEnabled(true);

                mMilesMenuItem.setVisible(true);
                mMilesMenuItem.setEnabled(true);

                mCaloriesMenuItem.setVisible(true);
                mCaloriesMenuItem.setEnabled(true);
            }
        }
    }

    /**
     * Called on every metric change, resume and summary message. It reuses the current mListItems
     * and never rebuilds rows itself.
     */
    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    private void updateProgressBar() {
        // The spinner follows the user profile load, not the summary load, and the empty-list text
        // is blanked on both paths.
        if (User.get(getActivity()).isGettingProfile()) {
            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.VISIBLE);
        }
        else {
            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing when the fragment is detached or while the row list is empty, so no adapter is
     * attached until a summary has produced rows.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (mListItems != null && mListItems.size() > 0) {
                if (mAdapter == null) {
                    // A first adapter is not attached during the fragment animation.
                    // mRefreshAdapter makes onAnimationEnd call this method again.
                    if (! mFragmentAnimating) {
                        mAdapter = new SummaryAdapter(mListItems);
                        mRecyclerView.setAdapter(mAdapter);
                    }
                    else {
                        mRefreshAdapter = true;
                    }
                }
                else {
                    // After the view is recreated, mAdapter still exists but the new RecyclerView
                    // has no adapter, so the kept adapter is attached again.
                    if (mRecyclerView.getAdapter() == null) {
                        mAdapter.setListItems(mListItems);
                        mRecyclerView.setAdapter(mAdapter);
                    }
                    else {
                        // A full rebind, which also shows a metric change on rows that did not
                        // change.
                        mAdapter.setListItems(mListItems);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Clearing mGotoCompletedTrips first stops onResume from jumping again when the user comes
     * back to this screen.
     */
    private void showCompletedTrips() {
        mGotoCompletedTrips = false;
        showFragment(TripsCompletedFragment.newInstance(mSelectedTripsMode), false);
    }

    /**
     * Each position's LIST_ITEM value chooses both its view type and which cached fragment holder
     * binds it.
     */
    private class SummaryAdapter extends RecyclerView.Adapter<SummaryViewHolder> {

        /**
         * In practice this is the fragment's own mListItems object, since both the constructor and
         * setListItems get it from updateAdapter.
         */
        List<Integer> mListItems;

        private SummaryAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public SummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            SummaryViewHolder viewHolder;

            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER:
                    if (mHeaderView == null) {
                        mHeaderView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER);
                    }

                    viewHolder = mHeaderView;
                    break;

                case RECYCLER_VIEW_TYPE_RIDESHARE_DRIVER:
                    if (mRideshareDriverView == null) {
                        mRideshareDriverView = new TitleIconDetailViewHolder(layoutInflater, parent, LIST_ITEM_RIDESHARE_DRIVER);
                    }

                    viewHolder = mRideshareDriverView;
                    break;

                case RECYCLER_VIEW_TYPE_RIDESHARE_RIDER:
                    if (mRideshareRiderView == null) {
                        mRideshareRiderView = new TitleIconDetailViewHolder(layoutInflater, parent, LIST_ITEM_RIDESHARE_RIDER);
                    }

                    viewHolder = mRideshareRiderView;
                    break;

                case RECYCLER_VIEW_TYPE_TRANSIT:
                    if (mTransitView == null) {
                        mTransitView = new TitleIconDetailViewHolder(layoutInflater, parent, LIST_ITEM_TRANSIT);
                    }

                    viewHolder = mTransitView;
                    break;

                case RECYCLER_VIEW_TYPE_WALK:
                    if (mWalkView == null) {
                        mWalkView = new TitleIconDetailViewHolder(layoutInflater, parent, LIST_ITEM_WALK);
                    }

                    viewHolder = mWalkView;
                    break;

                case RECYCLER_VIEW_TYPE_BIKE:
                    if (mBikeView == null) {
                        mBikeView = new TitleIconDetailViewHolder(layoutInflater, parent, LIST_ITEM_BIKE);
                    }

                    viewHolder = mBikeView;
                    break;

                case RECYCLER_VIEW_TYPE_TELECOMMUTE:
                    if (mTelecommuteView == null) {
                        mTelecommuteView = new TitleIconDetailViewHolder(layoutInflater, parent, LIST_ITEM_TELECOMMUTE);
                    }

                    viewHolder = mTelecommuteView;
                    break;

                case RECYCLER_VIEW_TYPE_BROWN_BAG:
                    if (mBrownBagView == null) {
                        mBrownBagView = new TitleIconDetailViewHolder(layoutInflater, parent, LIST_ITEM_BROWN_BAG);
                    }

                    viewHolder = mBrownBagView;
                    break;

                case RECYCLER_VIEW_TYPE_COMP_WORK_WEEK:
                    if (mCompWorkWeekView == null) {
                        mCompWorkWeekView = new TitleIconDetailViewHolder(layoutInflater, parent, LIST_ITEM_COMP_WORK_WEEK);
                    }

                    viewHolder = mCompWorkWeekView;
                    break;

                case RECYCLER_VIEW_TYPE_MULTI_MODE:
                    if (mMulitModeView == null) {
                        mMulitModeView = new TitleIconDetailViewHolder(layoutInflater, parent, LIST_ITEM_MULTI_MODE);
                    }

                    viewHolder = mMulitModeView;
                    break;

                case RECYCLER_VIEW_TYPE_DRIVE_ALONE:
                    if (mDriveAloneView == null) {
                        mDriveAloneView = new TitleIconDetailViewHolder(layoutInflater, parent, LIST_ITEM_DRIVE_ALONE);
                    }

                    viewHolder = mDriveAloneView;
                    break;

                case RECYCLER_VIEW_TYPE_SCOOTER:
                    if (mScooterView == null) {
                        mScooterView = new TitleIconDetailViewHolder(layoutInflater, parent, LIST_ITEM_SCOOTER);
                    }

                    viewHolder = mScooterView;
                    break;

                case RECYCLER_VIEW_TYPE_TOTAL:
                    if (mTotalView == null) {
                        mTotalView = new TitleIconDetailViewHolder(layoutInflater, parent, LIST_ITEM_TOTAL);
                    }

                    viewHolder = mTotalView;
                    break;

                case RECYCLER_VIEW_TYPE_FOOTER:
                // Unknown view types fall back to the footer holder, matching the default in
                // getItemViewType.
                default:
                    if (mFooterView == null) {
                        mFooterView = new FooterViewHolder(layoutInflater, parent);
                    }

                    viewHolder = mFooterView;
                    break;
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(SummaryViewHolder holder, int position) {
            // The holder argument is not read; the cached field for this row kind is the same
            // object onCreateViewHolder returned. Mode rows and the total row also get the adapter
            // position, which summaryIndexForRow uses to find their entry.
            int listItem = mListItems.get(position);

            switch (listItem) {
                case LIST_ITEM_HEADER:
                    mHeaderView.bind(listItem);
                    break;

                case LIST_ITEM_RIDESHARE_DRIVER:
                    mRideshareDriverView.bind(listItem, position);
                    break;

                case LIST_ITEM_RIDESHARE_RIDER:
                    mRideshareRiderView.bind(listItem, position);
                    break;

                case LIST_ITEM_TRANSIT:
                    mTransitView.bind(listItem, position);
                    break;

                case LIST_ITEM_WALK:
                    mWalkView.bind(listItem, position);
                    break;

                case LIST_ITEM_BIKE:
                    mBikeView.bind(listItem, position);
                    break;

                case LIST_ITEM_TELECOMMUTE:
                    mTelecommuteView.bind(listItem, position);
                    break;

                case LIST_ITEM_BROWN_BAG:
                    mBrownBagView.bind(listItem, position);
                    break;

                case LIST_ITEM_COMP_WORK_WEEK:
                    mCompWorkWeekView.bind(listItem, position);
                    break;

                case LIST_ITEM_MULTI_MODE:
                    mMulitModeView.bind(listItem, position);
                    break;

                case LIST_ITEM_DRIVE_ALONE:
                    mDriveAloneView.bind(listItem, position);
                    break;

                case LIST_ITEM_SCOOTER:
                    mScooterView.bind(listItem, position);
                    break;

                case LIST_ITEM_TOTAL:
                    mTotalView.bind(listItem, position);
                    break;

                case LIST_ITEM_FOOTER:
                default:
                    mFooterView.bind(listItem);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            int recyclerViewType;

            // Each row kind maps one to one onto its view type, and any unknown value maps to the
            // footer.
            int rowItem = mListItems.get(position);

            switch (rowItem) {
                case LIST_ITEM_HEADER:
                    recyclerViewType = RECYCLER_VIEW_TYPE_HEADER;
                    break;

                case LIST_ITEM_RIDESHARE_DRIVER:
                    recyclerViewType = RECYCLER_VIEW_TYPE_RIDESHARE_DRIVER;
                    break;

                case LIST_ITEM_RIDESHARE_RIDER:
                    recyclerViewType = RECYCLER_VIEW_TYPE_RIDESHARE_RIDER;
                    break;

                case LIST_ITEM_TRANSIT:
                    recyclerViewType = RECYCLER_VIEW_TYPE_TRANSIT;
                    break;

                case LIST_ITEM_WALK:
                    recyclerViewType = RECYCLER_VIEW_TYPE_WALK;
                    break;

                case LIST_ITEM_BIKE:
                    recyclerViewType = RECYCLER_VIEW_TYPE_BIKE;
                    break;

                case LIST_ITEM_TELECOMMUTE:
                    recyclerViewType = RECYCLER_VIEW_TYPE_TELECOMMUTE;
                    break;

                case LIST_ITEM_BROWN_BAG:
                    recyclerViewType = RECYCLER_VIEW_TYPE_BROWN_BAG;
                    break;

                case LIST_ITEM_COMP_WORK_WEEK:
                    recyclerViewType = RECYCLER_VIEW_TYPE_COMP_WORK_WEEK;
                    break;

                case LIST_ITEM_MULTI_MODE:
                    recyclerViewType = RECYCLER_VIEW_TYPE_MULTI_MODE;
                    break;

                case LIST_ITEM_DRIVE_ALONE:
                    recyclerViewType = RECYCLER_VIEW_TYPE_DRIVE_ALONE;
                    break;

                case LIST_ITEM_SCOOTER:
                    recyclerViewType = RECYCLER_VIEW_TYPE_SCOOTER;
                    break;

                case LIST_ITEM_TOTAL:
                    recyclerViewType = RECYCLER_VIEW_TYPE_TOTAL;
                    break;

                case LIST_ITEM_FOOTER:
                default:
                    recyclerViewType = RECYCLER_VIEW_TYPE_FOOTER;
                    break;
            }

            return recyclerViewType;
        }

        /**
         * Replaces the list reference without notifying. updateAdapter follows this call with
         * setAdapter or notifyDataSetChanged.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    /**
     * Inflates the given layout and makes the whole row the click target. Subclasses override
     * onClick where a tap should do something.
     */
    private abstract class SummaryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private SummaryViewHolder(LayoutInflater layoutInflater, ViewGroup container, int viewId) {
            super(layoutInflater.inflate(viewId, container, false));

            itemView.setOnClickListener(this);
        }

        /**
         * Tags the row with its kind. TitleIconDetailViewHolder then overwrites this tag with the
         * adapter position.
         */
        private void bind(int listItem) {
            itemView.setTag(listItem);
        }

        /**
         * Header and footer rows keep this empty handler, so tapping them does nothing.
         */
        @Override
        public void onClick(View view) {
            // Do nothing
        }
    }

    private class HeaderViewHolder extends SummaryViewHolder {

        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater layoutInflater, ViewGroup container, int listItem) {
            super(layoutInflater, container, R.layout.list_item_header);

            // Neither the header row nor its title reacts to taps.
            itemView.setClickable(false);

            mTitleTextView = itemView.findViewById(R.id.list_header_textview);
            mTitleTextView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);

            // The heading text follows the current metric; an unknown metric leaves the previous
            // text.
            if (listItem == LIST_ITEM_HEADER) {
                switch (mMetricToShow) {
                    case SHOW_TRIPS:
                        mTitleTextView.setText("Trips taken");
                        break;

                    case SHOW_MILES:
                        mTitleTextView.setText("Miles not driven");
                        break;

                    case SHOW_CALORIES:
                        mTitleTextView.setText("Calories burned");
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Last row; its switch turns the multi-mode row on or off and fetches again.
     */
    private class FooterViewHolder extends SummaryViewHolder {

        private TextView mTextView;
        private Switch mMultiModeSwitch;

        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup container) {
            super(layoutInflater, container, R.layout.list_item_footer_trips_summary);

            mTextView = itemView.findViewById(R.id.title_textview);
            mMultiModeSwitch = itemView.findViewById(R.id.multimode_switch);
            // The checked state is set before the listener is attached below, so setting it does
            // not start a fetch. State and visibility are set only when the holder is built, and
            // bind does not change them.
            mMultiModeSwitch.setChecked(mShowMultiMode);

            // Don't display the multi-mode switches until we know the user has at least one multi-mode trip
            if (TripsSummary.get().isHasMulitModeTrip()) {
                mMultiModeSwitch.setVisibility(View.VISIBLE);
                mTextView.setVisibility(View.VISIBLE);
            }
            else {
                mMultiModeSwitch.setVisibility(View.INVISIBLE);
                mTextView.setVisibility(View.INVISIBLE);
            }

            // Each toggle saves the choice and fetches again with it. The rows are rebuilt when
            // the resulting summary message arrives.
            mMultiModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mShowMultiMode = isChecked;
                    saveMultimodeSummaryPreference(mShowMultiMode);
                    mSystemActivityDialog.showLoading(false);
                    fetchCompletedTrips();
                }
            });

            itemView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * One layout serves every mode row and the total row. The constructor fixes the icon and title
     * by row kind, and bind fills in the number for the current metric.
     */
    private class TitleIconDetailViewHolder extends SummaryViewHolder {

        private ImageView mIconImageView;
        private TextView mTitleTextView;
        private TextView mDetailTextView;
        private ConstraintLayout mConstraintLayout;

        private TitleIconDetailViewHolder(LayoutInflater layoutInflater, ViewGroup container, int listItem) {
            super(layoutInflater, container, R.layout.list_item_title_icon_detail);

            itemView.setOnClickListener(this);

            mIconImageView = itemView.findViewById(R.id.icon_imageview);
            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mDetailTextView = itemView.findViewById(R.id.detail_textview);
            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            // White by default; the total row switches this to light yellow below.
            mConstraintLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));

            switch (listItem) {
                case LIST_ITEM_DRIVE_ALONE:
                    mIconImageView.setImageResource(R.drawable.ic_trip_drive_alone);
                    mTitleTextView.setText("Drove alone");
                    break;

                case LIST_ITEM_RIDESHARE_DRIVER:
                    mIconImageView.setImageResource(R.drawable.ic_trip_carpool);
                    mTitleTextView.setText("Rideshare (you drove)");
                    break;

                case LIST_ITEM_RIDESHARE_RIDER:
                    mIconImageView.setImageResource(R.drawable.ic_trip_passenger);
                    mTitleTextView.setText("Rideshare (you rode)");
                    break;

                case LIST_ITEM_TRANSIT:
                    mIconImageView.setImageResource(R.drawable.ic_trip_transit);
                    mTitleTextView.setText("Transit");
                    break;

                case LIST_ITEM_WALK:
                    mIconImageView.setImageResource(R.drawable.ic_trip_walk);
                    mTitleTextView.setText("Walk");
                    break;

                case LIST_ITEM_BIKE:
                    mIconImageView.setImageResource(R.drawable.ic_trip_bike);
                    mTitleTextView.setText("Bike");
                    break;

                case LIST_ITEM_SCOOTER:
                    mIconImageView.setImageResource(R.drawable.ic_trip_scooter);
                    mTitleTextView.setText("Scooter");
                    break;

                case LIST_ITEM_TELECOMMUTE:
                    mIconImageView.setImageResource(R.drawable.ic_trip_telecommute);
                    mTitleTextView.setText("Telecommute");
                    break;

                case LIST_ITEM_BROWN_BAG:
                    mIconImageView.setImageResource(R.drawable.ic_trip_brown_bag);
                    mTitleTextView.setText("Brown bag");
                    break;

                case LIST_ITEM_COMP_WORK_WEEK:
                    mIconImageView.setImageResource(R.drawable.ic_trip_comp_work_week);
                    mTitleTextView.setText("Compressed work week");
                    break;

                case LIST_ITEM_MULTI_MODE:
                    mIconImageView.setImageResource(R.drawable.ic_trip_multimode);
                    mTitleTextView.setText("Multi-mode");
                    break;

                // The total row hides its icon view and clears its drawable, leaving only title
                // and number.
                case LIST_ITEM_TOTAL:
                    mConstraintLayout.setBackgroundColor(getResources().getColor(R.color.colorYellowLight));
                    mIconImageView.setVisibility(View.GONE);
                    mIconImageView.setImageDrawable(null);
                    mTitleTextView.setText("Total");
                    break;

                default:
                    break;
            }
        }

        /**
         * Position 0 is the header and gets no number. For other positions, a found entry shows
         * its own value, and -1 means the total row, which shows the summary totals. Trips and
         * miles always print a number, grey when zero. Per-mode calories print "-" when zero,
         * while total calories print the number.
         */
        private void bind(int listItem, int position) {
            super.bind(listItem);

            // Replaces the row-kind tag with the position, so onClick can find the entry again.
            itemView.setTag(position);

            if (position > 0) {
                // Row numbers and adapter positions line up because the header sits at position 0.
                int summaryIndex = summaryIndexForRow(position);

                if (summaryIndex >= 0) {
                    TripsModeSummary tripsModeSummary = TripsSummary.get().getSummary().get(summaryIndex);

                    switch (mMetricToShow) {
                        case SHOW_TRIPS:
                            mDetailTextView.setText(Format.get().numberWithSignificantDigits(tripsModeSummary.getTrips(), 0));
                            mDetailTextView.setTextColor(tripsModeSummary.getTrips() > 0 ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorGrayLight));
                            break;

                        case SHOW_MILES:
                            mDetailTextView.setText(Format.get().numberWithSignificantDigits(tripsModeSummary.getMiles(), 0));
                            mDetailTextView.setTextColor(tripsModeSummary.getMiles() > 0 ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorGrayLight));
                            break;

                        case SHOW_CALORIES:
                            mDetailTextView.setText(tripsModeSummary.getCalories() > 0 ? Format.get().numberWithSignificantDigits(tripsModeSummary.getCalories(), 0) : "-");
                            mDetailTextView.setTextColor(tripsModeSummary.getCalories() > 0 ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorGrayLight));
                            break;

                        default:
                            break;
                    }
                }
                else {
                    // Totals come straight from TripsSummary and are not summed from the entries
                    // here.
                    switch (mMetricToShow) {
                        case SHOW_TRIPS:
                            mDetailTextView.setText(Format.get().numberWithSignificantDigits(TripsSummary.get().getTotalTrips(), 0));
                            mDetailTextView.setTextColor(TripsSummary.get().getTotalTrips() > 0 ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorGrayLight));
                            break;

                        case SHOW_MILES:
                            mDetailTextView.setText(Format.get().numberWithSignificantDigits(TripsSummary.get().getTotalMiles(), 0));
                            mDetailTextView.setTextColor(TripsSummary.get().getTotalMiles() > 0 ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorGrayLight));
                            break;

                        case SHOW_CALORIES:
                            mDetailTextView.setText(Format.get().numberWithSignificantDigits(TripsSummary.get().getTotalCalories(), 0));
                            mDetailTextView.setTextColor(TripsSummary.get().getTotalCalories() > 0 ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorGrayLight));
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        @Override
        public void onClick(View view) {
            // The tag is the adapter position set in bind. The header's tag is its row kind, but
            // the header keeps the empty base onClick, so only mode rows and the total row reach
            // this code.
            int tag = (int) view.getTag();

            if (tag > 0) {
                int summaryIndex = summaryIndexForRow(tag);

                if (summaryIndex >= 0) {
                    TripsModeSummary tripsModeSummary = TripsSummary.get().getSummary().get(summaryIndex);

                    // Only a row with at least one trip opens the completed list.
                    if (tripsModeSummary.getTrips() > 0) {
                        mSelectedTripsMode = tripsModeSummary.getMode();

                        showCompletedTrips();
                    }
                }
                else {
                    // Total row
                    if (TripsSummary.get().getTotalTrips() > 0) {
                        // The total row opens the completed list with mode 0.
                        mSelectedTripsMode = 0;

                        showCompletedTrips();
                    }
                }
            }
        }
    }
}
