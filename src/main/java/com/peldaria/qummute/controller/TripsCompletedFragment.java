/*
 * Shows the user's completed trips in a pull-to-refresh list, with a tap-to-open options sheet for
 * each trip. Loading runs in two asynchronous steps over EventBus. On resume the fragment asks for
 * the user's record-trip info, and either reply, success or failure, starts the completed-trips
 * download, whose result messages drive the progress bar, the empty-list text and the adapter.
 * Deleting a trip sends a request and re-downloads the list once it succeeds. Adapter updates that
 * arrive while the fragment's transition animation runs are held back and applied when the
 * animation ends.
 */
package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripListing;
import com.peldaria.qummute.model.Trips;
import com.peldaria.qummute.model.TripsCompleted;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.DividerItemHorizontalLine;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * updateTripsFragment, dismissFragment and getActivityBackgroundColor are called unqualified but
 * not declared here, so they come from BaseFragment or its ancestors.
 */
public class TripsCompletedFragment extends BaseFragment {
    private final static String TAG = "QM_TripsCompletedFrag";

    /**
     * Key for the mode handed to newInstance; onCreate reads it back and every trip download
     * passes it on unchanged.
     */
    private static final String ARGUMENT_PRESELECTED_COMPLETED_TRIPS_MODE = "preselected_completed_trips_mode";

    /**
     * The adapter shows one row of this type per trip, followed by exactly one footer row.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 2;

    /**
     * Stays 0 when the fragment has no arguments bundle.
     */
    private int mPreselectedCompletedTripsMode;

    /**
     * Holds the downloaded list, the loading flag, the last error and the total trip count. It is
     * created in onCreate, so it outlives view re-creation, and both the adapter and the footer
     * read from it.
     */
    private TripsCompleted mTrips;
    /**
     * Built on first use and then reused, with only its message replaced for each selected trip.
     */
    private AlertDialog mConfirmTripDeletionDialog;
    /**
     * True only between deleteTrip and the next delete result message, so the result handlers
     * react only to deletions this fragment started.
     */
    private boolean mDeletingTrip;
    private AlertDialog mErrorDeletingTripDialog;

    private SystemActivityDialog mSystemActivityDialog;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private TripAdapter mAdapter;
    /**
     * Set when updateAdapter is called mid-animation; onAnimationEnd sees it and runs the deferred
     * update.
     */
    private boolean mRefreshAdapter;
    private boolean mFragmentAnimating;
    private TextView mEmptyListTextView;

    private ProgressBar mRecyclerProgressBar;

    /**
     * Set by a row tap and read by the options sheet, view, edit and delete actions.
     */
    private TripListing mSelectedTrip;
    /**
     * Built once on first show; its title, subtitle and edit/delete rows are kept in the fields
     * below so each show can refill them for the selected trip.
     */
    private BottomSheetDialog mTripOptionsDialog;
    private TextView mTripOptionsDialogTitle;
    private TextView mTripOptionsDialogSubtitle;
    private LinearLayout mEditTripLayout;
    private LinearLayout mDeleteTripLayout;

    /**
     * Putting the mode in the arguments bundle lets it survive the framework re-creating the
     * fragment, which it does through the no-argument constructor.
     */
    public static TripsCompletedFragment newInstance(int preselectedCompletedTripsMode) {
        Bundle args = new Bundle();
        args.putInt(ARGUMENT_PRESELECTED_COMPLETED_TRIPS_MODE, preselectedCompletedTripsMode);

        TripsCompletedFragment fragment = new TripsCompletedFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mPreselectedCompletedTripsMode = args.getInt(ARGUMENT_PRESELECTED_COMPLETED_TRIPS_MODE);
        }

        // A fresh TripsCompleted per fragment instance, so no list or loading state is shared
        // between instances.
        mTrips = new TripsCompleted();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with the unregister in onDestroyView, so subscribe methods run only while this
        // fragment has a view.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Draws a horizontal line between list rows.
        DividerItemHorizontalLine itemDecoration = new DividerItemHorizontalLine(mRecyclerView.getContext(),
                DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(itemDecoration);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        // The pull distance that triggers a refresh comes from Device.
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // If we're currently getting trips and the recycler view progress bar is
                        // visible, it means the trips list is empty
                        if (mTrips.isGettingTrips()) {
                            // The null check covers a refresh arriving before the progress bar has
                            // been looked up.
                            if (mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                                // The recycler view progress bar already shows the download, so stop the swipe one
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                            // Else, we have a non-empty trips list showing, and the swipe progress bar needs to
                            // remain in the "refreshing" state until the current trips have been downloaded
                        }
                        // Else, there are no trips currently being downloaded, so re-fetch the trip list
                        else {
                            refreshTrips();
                        }
                    }
                }
        );

        mEmptyListTextView = view.findViewById(R.id.empty_text_view);

        mRecyclerProgressBar = view.findViewById(R.id.progress_bar);
        // Starts visible so the empty list shows loading until the first result arrives and
        // updateProgressBar takes over.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        // A new activity dialog per view; onPause hides it and onDestroyView dismisses it.
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means there is no animation resource. Only a real animation gets the
        // listener, so without one mFragmentAnimating stays false and adapter updates are never
        // deferred.
        if (nextAnim > 0) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    // A trips result that arrived during the animation was only flagged, so the
                    // adapter is filled now.
                    if (mRefreshAdapter) updateAdapter();
                }
                @Override
                public void onAnimationRepeat(Animation animation) { }
            });
            return anim;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title and the download chain start only when updateTripsFragment allows it.
        if (updateTripsFragment()) {
            setTitle();

            // Start getting the user's recordTripInfo, and when that's done (or has failed), we'll
            // begin getting the trips.
            fetchRecordTripInfo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hidden on pause; the result handlers also call hide, so a late reply does no harm.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissed rather than hidden, because onCreateView builds a new one for the next view.
        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }

    // User record trip info
    //------------------------------------------------------------------------------------------------------
    private void fetchRecordTripInfo() {
        // The reply comes back as one of the two User messages handled below.
        User.get(getActivity()).fetchRecordTripInfo(getActivity());
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserRecordTripInfoMessage(User.GotUserRecordTripInfoMessage message) {
        // Trips are fetched after record-trip info arrives, so that info is requested first.
        fetchTrips();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserRecordTripInfoMessage(User.FailedToGetUserRecordTripInfoMessage message) {
        // Failure still goes on to fetch trips, so the list loads even without record-trip info.
        fetchTrips();
    }


    // Recent trips
    //------------------------------------------------------------------------------------------------------
    private void fetchTrips() {
        // The outcome arrives as GotTripsCompletedMessage or FailedToGetTripsCompletedMessage.
        mTrips.fetchTrips(getActivity(), mPreselectedCompletedTripsMode);
    }

    /**
     * Used by swipe-to-refresh and sends the same request as fetchTrips.
     */
    private void refreshTrips() {
        mTrips.fetchTrips(getActivity(), mPreselectedCompletedTripsMode);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotTripsCompletedMessage(TripsCompleted.GotTripsCompletedMessage message) {
        // Both spinners stop first, then updateUI redraws the progress bar, the empty text and the
        // list from the new data.
        mSystemActivityDialog.hide();
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetTripsCompletedMessage(TripsCompleted.FailedToGetTripsCompletedMessage message) {
        mSystemActivityDialog.hide();
        mSwipeRefreshLayout.setRefreshing(false);

        // With no activity attached the error dialog is skipped.
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15  Oops");
            builder.setMessage("Sorry, we couldn't download your completed trips.  Please check your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Acknowledging the error closes this screen instead of leaving an empty list.
                    dismissFragment();
                }
            });
            builder.show();
        }
    }


    // Deleting trips
    //------------------------------------------------------------------------------------------------------
    private void confirmTripDeletion() {
        // Without a selected trip there is nothing to confirm, so nothing happens.
        if (mSelectedTrip != null) {
            if (getActivity() != null && mConfirmTripDeletionDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Delete Trip?");
                builder.setMessage("");
                // A null listener on Cancel just closes the dialog.
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the Delete button starts the request.
                        deleteTrip();
                    }
                });
                mConfirmTripDeletionDialog = builder.create();
            }
            // The dialog is reused, so set the message for the currently selected trip
            mConfirmTripDeletionDialog.setMessage("Are you sure you want to delete your trip on " + Format.get().dateWithTimeZoneId(mSelectedTrip.getDate(), mSelectedTrip.getTimeZoneId()) + "?");
            // For example, the message reads "Are you sure you want to delete your trip on
            // <date>?", with the date formatted in the trip's own time zone.
            mConfirmTripDeletionDialog.show();
        }
    }

    private void deleteTrip() {
        if (mSelectedTrip != null) {
            // The progress dialog and the flag are set before the request, so the result handler
            // can tell this deletion apart.
            mSystemActivityDialog.showDeleting(true);
            mDeletingTrip = true;
            // The trip is identified only by its id. The outcome arrives as
            // Trips.DeletedTripMessage or Trips.FailedToDeleteTripMessage, types from Trips rather
            // than TripsCompleted.
            mTrips.deleteTrip(getActivity(), mSelectedTrip.getTripId());
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripMessage(Trips.DeletedTripMessage message) {
        // The dialog is hidden only for a deletion started here, but the flag is cleared either
        // way.
        if (mDeletingTrip) mSystemActivityDialog.hide();
        mDeletingTrip = false;

        // Re-get the most recent trips
        mTrips.fetchTrips(getActivity(), mPreselectedCompletedTripsMode);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeleteTripMessage(Trips.FailedToDeleteTripMessage message) {
        // The error is shown only when this fragment started the deletion; other failures are
        // ignored.
        if (mDeletingTrip) {
            mSystemActivityDialog.hide();

            // Built once and reused; its single button has no listener, so it only closes the
            // dialog.
            if (getActivity() != null && mErrorDeletingTripDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("\uD83D\uDE15  Oops");
                builder.setMessage("Sorry, we couldn't delete your trip.  Please check your Internet connection and try again.");
                builder.setPositiveButton(android.R.string.yes, null);
                mErrorDeletingTripDialog = builder.create();
            }
            mErrorDeletingTripDialog.show();
        }

        // Cleared in every case, so a later message with no deletion pending is ignored.
        mDeletingTrip = false;
    }


    // UI
    //------------------------------------------------------------------------------------------------------
    private void setTitle() {
        // The title is set only while updateTripsFragment allows it and an activity is attached.
        if (updateTripsFragment() && getActivity() != null) {
            getActivity().setTitle("Completed Trips");
        }
    }

    private void updateUI() {
        // The progress bar and empty text are updated before the list is swapped in.
        updateProgressBar();
        updateAdapter();
    }

    private void updateProgressBar() {
        // While loading, the empty text is cleared. With 0 trips the centre progress bar shows;
        // with, say, 3 trips it hides and the swipe spinner shows progress instead.
        if (mTrips.isGettingTrips()) {
            mEmptyListTextView.setText("");
            // If we already have some trips downloaded, we don't show the non-swipe progress bar, and
            // instead have the circular progress bar turned on in the swipe view.
            if (mTrips.getTrips().size() > 0) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            }
            // Else, we have no trips downloaded, so show the non-swipe progress bar
            else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            // When not loading, the empty text is chosen in order. It is blank if any trips exist,
            // a connection message if the list is empty and an error was recorded, and "no trips"
            // otherwise.
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            if (mTrips.getTrips().size() > 0) {
                mEmptyListTextView.setText("");
            } else if (mTrips.getErrorGettingTrips() != null) {
                mEmptyListTextView.setText("\uD83D\uDE15  Check your Internet connection");
            } else {
                mEmptyListTextView.setText("\uD83D\uDE15  Sorry, no trips");
            }
        }
    }

    private void updateAdapter() {
        // Skipped entirely when the fragment is not attached to an activity.
        if (isAdded()) {
            // While animating, the update is only flagged; onAnimationEnd calls this again.
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;
                if (mAdapter == null) {
                    // The adapter is created once; later calls hand it the current list and re-set
                    // it on the RecyclerView, which rebinds every row instead of relying on notify
                    // calls.
                    mAdapter = new TripAdapter(mTrips.getTrips());
                } else {
                    mAdapter.setTrips(mTrips.getTrips());
                }
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRefreshAdapter = true;
            }
        }
    }


    // Trip options dialog
    //------------------------------------------------------------------------------------------------------
    private void showTripOptionsDialog() {
        // Without a selected trip, no sheet is shown.
        if (mSelectedTrip != null) {
            // Only construct the dialog the first time we show it
            if (mTripOptionsDialog == null) {
                // mRecyclerView serves only as the layout-params parent; the content is not
                // attached to it.
                View contentView = getLayoutInflater().inflate(R.layout.dialog_trip_options_bottom_sheet, mRecyclerView, false);

                // LinearLayouts
                LinearLayout viewTripLayout = contentView.findViewById(R.id.option1_layout);
                mEditTripLayout = contentView.findViewById(R.id.option2_layout);
                mDeleteTripLayout = contentView.findViewById(R.id.option3_layout);

                // Click listeners
                viewTripLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each option hides the sheet before acting; hide rather than dismiss
                        // keeps the sheet for reuse.
                        mTripOptionsDialog.hide();
                        viewTrip();
                    }
                });
                mEditTripLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTripOptionsDialog.hide();
                        editTrip();
                    }
                });
                mDeleteTripLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTripOptionsDialog.hide();
                        confirmTripDeletion();
                    }
                });

                // TextViews
                mTripOptionsDialogTitle = contentView.findViewById(R.id.header_textview);
                mTripOptionsDialogSubtitle = contentView.findViewById(R.id.subtitle_textview);
                TextView viewTextView = contentView.findViewById(R.id.option1_textview);
                TextView editTextView = contentView.findViewById(R.id.option2_textview);
                TextView deleteTextView = contentView.findViewById(R.id.option3_textview);

                // ImageViews
                ImageView viewImageView = contentView.findViewById(R.id.option1_imageview);
                ImageView editImageView = contentView.findViewById(R.id.option2_imageview);
                ImageView deleteImageView = contentView.findViewById(R.id.option3_imageview);

                // Set the text and colors and images
                viewTextView.setText("View");
                editTextView.setText("Edit");
                deleteTextView.setText("Delete");
                // All three icons are tinted the same black with SRC_IN, which keeps each icon's
                // shape and replaces its colour.
                int blackColor = ResourcesCompat.getColor(getResources(), R.color.colorBlack, null);
                viewImageView.setImageResource(R.drawable.ic_view);
                viewImageView.setColorFilter(blackColor, PorterDuff.Mode.SRC_IN);
                editImageView.setImageResource(R.drawable.ic_edit);
                editImageView.setColorFilter(blackColor, PorterDuff.Mode.SRC_IN);
                deleteImageView.setImageResource(R.drawable.ic_action_delete);
                deleteImageView.setColorFilter(blackColor, PorterDuff.Mode.SRC_IN);

                // Now, we can finally wrap it in the dialog
                if (getActivity() != null) {
                    mTripOptionsDialog = new BottomSheetDialog(getActivity());
                    mTripOptionsDialog.setContentView(contentView);
                }
            }

            // When Calendar does not allow viewing details for the trip's date, tapping the row
            // shows nothing.
            if (Calendar.get().canViewTripDetailsOnDate(mSelectedTrip.getDate())) {
                StringBuilder titleStringBuilder = new StringBuilder();
                StringBuilder subtitleStringBuilder = new StringBuilder();

                // For modes 8, 12 and 15, the title is only the type description and the date is
                // the subtitle. Other modes get a title of "<type> on <date>" with the route
                // description as subtitle.
                if (mSelectedTrip.getMode() == 8 || mSelectedTrip.getMode() == 12
                        || mSelectedTrip.getMode() == 15) {
                    titleStringBuilder.append(mSelectedTrip.getTypeDecription());

                    subtitleStringBuilder.append(Format.get().dateWithTimeZoneId(mSelectedTrip.getDate(), mSelectedTrip.getTimeZoneId()));
                } else {
                    titleStringBuilder.append(mSelectedTrip.getTypeDecription());
                    titleStringBuilder.append(" on ");
                    titleStringBuilder.append(Format.get().dateWithTimeZoneId(mSelectedTrip.getDate(), mSelectedTrip.getTimeZoneId()));

                    subtitleStringBuilder.append(mSelectedTrip.getRouteDescription());
                }

                mTripOptionsDialogTitle.setText(titleStringBuilder.toString());
                mTripOptionsDialogSubtitle.setText(subtitleStringBuilder.toString());

                // Check if we can edit the trip and if the company allows it
                if (Calendar.get().canEditTripOnDate(getActivity(), mSelectedTrip.getDate())) {
                    // Check that the company allows editing, if not we remove the "edit" option from the dialog
                    boolean allowedToEditTrip = true;
                    // Only modes 15 and 16 depend on Branding flags; every other mode stays
                    // editable.
                    switch (mSelectedTrip.getMode()) {
                        case 15:
                            allowedToEditTrip = Branding.get(getActivity()).isBrownBag();
                            break;
                        case 16:
                            allowedToEditTrip = Branding.get(getActivity()).isDriveAlone();
                            break;
                    }

                    if (allowedToEditTrip) {
                        mEditTripLayout.setVisibility(View.VISIBLE);
                    } else {
                        mEditTripLayout.setVisibility(View.GONE);
                    }

                    // Users can always delete trips, as long as the trip date allows editing
                    mDeleteTripLayout.setVisibility(View.VISIBLE);
                } else {
                    // When the date rules out editing, View is the only option left.
                    mEditTripLayout.setVisibility(View.GONE);
                    mDeleteTripLayout.setVisibility(View.GONE);
                }

                mTripOptionsDialog.show();
            }
        }
    }

    /**
     * View and edit open the same screen and differ only in the allowEditing flag.
     */
    private void viewTrip() {
        if (mSelectedTrip != null) {
            showRecordTrip(mSelectedTrip, false);
        }
    }

    private void editTrip() {
        if (mSelectedTrip != null) {
            showRecordTrip(mSelectedTrip, true);
        }
    }

    /**
     * Only the trip id is copied into a new Trip; a null listing passes a null Trip on.
     */
    private void showRecordTrip(TripListing trip, boolean allowEditing) {
        Trip tripToDisplay = null;
        if (trip != null) {
            tripToDisplay = new Trip();
            tripToDisplay.setTripId(trip.getTripId());
        }

        RecordTripFragment fragment = RecordTripFragment.newInstance(tripToDisplay, null, null, allowEditing);

        // Navigation goes through the host BottomNavActivity, and nothing happens once the
        // fragment is detached.
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }


    /**
     * Rows are the trips in list order plus one trailing footer. With 3 trips there are 4 items:
     * positions 0 to 2 are trips and position 3 is the footer.
     */
    private class TripAdapter extends RecyclerView.Adapter<TripHolder> {
        /**
         * This is the trip list itself and hides the fragment's TripsCompleted field of the same
         * name inside the adapter.
         */
        private List<TripListing> mTrips;

        private TripAdapter(List<TripListing> trips) {
            mTrips = trips;
        }

        @NonNull
        @Override
        public TripHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            // Any view type other than the title type gets a footer holder.
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_TITLE:
                    return new TitleSubtitleIconViewHolder(layoutInflater, parent);

                default:
                    return new FooterViewHolder(layoutInflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull TripHolder tripHolder, int position) {
            // The same position test as getItemViewType decides the cast, so each holder is bound
            // as the type it was created as.
            if (position < mTrips.size()) {
                TripListing trip = mTrips.get(position);
                ((TitleSubtitleIconViewHolder) tripHolder).bind(trip);
            } else {
                ((FooterViewHolder) tripHolder).bind();
            }
        }

        @Override
        public int getItemCount() {
            // The footer is counted even for an empty list, so the count is at least 1.
            return mTrips.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mTrips.size()) {
                return RECYCLER_VIEW_TYPE_TITLE;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        /**
         * This only swaps the list reference without a notify call; updateAdapter re-sets the
         * adapter right after, which redraws the rows.
         */
        void setTrips(List<TripListing> trips) {
            mTrips = trips;
        }
    }

    /**
     * Base holder that inflates the given layout and makes the whole row its own click listener.
     * Its onClick does nothing, so only subclasses that override it react to taps.
     */
    private abstract class TripHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TripHolder(LayoutInflater inflater, ViewGroup parent, int layoutResId) {
            super(inflater.inflate(layoutResId, parent, false));
            // setOnClickListener also makes the row clickable, which the footer later turns back
            // off.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    private class TitleSubtitleIconViewHolder extends TripHolder {

        private TextView mTitleTextView;
        private TextView mSubtitleTextView;
        private ImageView mIconImageView;

        /**
         * Updated on every bind, since holders are recycled, so a tap acts on the trip the row
         * currently shows.
         */
        private TripListing mTrip;

        private TitleSubtitleIconViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_subtitle_icon);

            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mSubtitleTextView = itemView.findViewById(R.id.subtitle_textview);
            mIconImageView = itemView.findViewById(R.id.icon_imageview);
        }

        private void bind(TripListing trip) {
            // A null trip leaves the row showing whatever it was last bound to.
            if (trip != null) {
                mTrip = trip;

                mTitleTextView.setText(trip.getRouteDescription());

                // For example, "<date>  •  <formatted points> points", with the date in the trip's
                // own time zone.
                String subtitle = Format.get().dateWithTimeZoneId(trip.getDate(), trip.getTimeZoneId()) + "  •  " + Format.get().points(trip.getPoints()) + " points";

                mSubtitleTextView.setText(subtitle);

                mIconImageView.setImageDrawable(trip.getIcon(getActivity()));
            }
        }

        @Override
        public void onClick(View v) {
            // Stored in the fragment field that the sheet and its actions read.
            mSelectedTrip = mTrip;
            showTripOptionsDialog();
        }
    }

    private class FooterViewHolder extends TripHolder {
        private TextView mTextView;

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer_text);

            mTextView = itemView.findViewById(R.id.list_footer_textview);

            // Undoes the clickable state set by TripHolder's setOnClickListener, so the footer
            // ignores taps.
            itemView.setClickable(false);
            mTextView.setClickable(false);

            // The footer background is set to the activity's background colour.
            itemView.setBackgroundColor(getActivityBackgroundColor());
        }

        private void bind() {
            String footerText = "";

            // Here mTrips is the fragment's TripsCompleted, since this holder is not nested in the
            // adapter. Text appears only when some trips are listed and the total exceeds them.
            // For example, 50 listed of 120 gives "List contains <50> of your most recent trips
            // out of a total of <120>.", while 50 of 50 leaves it blank.
            if (mTrips.getTrips().size() > 0 && mTrips.getTotalTrips() > mTrips.getTrips().size()) {
                footerText = "List contains " + Format.get().trips(mTrips.getTrips().size())
                        + " of your most recent trips out of a total of " + Format.get().trips(mTrips.getTotalTrips()) + ".";
            }

            mTextView.setText(footerText);
        }
    }

}
