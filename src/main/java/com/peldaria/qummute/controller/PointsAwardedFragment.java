/*
 * Shows the user's awarded points as a scrolling list of trip rows and bonus-award rows, followed
 * by one footer row. On resume it asks the User singleton for record-trip info. Whichever result
 * message comes back over EventBus, it then starts a fetch from the PointsAwarded singleton, and
 * the awards message redraws the progress bar, empty-list text and adapter. Tapping a trip row
 * stores it as the selected trip and opens a bottom sheet to view, edit or delete it. Deletion
 * goes through a confirmation dialog, and its result message triggers an awards refresh.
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
import com.peldaria.qummute.model.PointsAward;
import com.peldaria.qummute.model.PointsAwarded;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripListing;
import com.peldaria.qummute.model.Trips;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.DividerItemHorizontalLine;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PointsAwardedFragment extends BaseFragment {

    private static final String TAG = "QM_PointsAwardedFrag";

    /**
     * Values returned by getItemViewType: each index below the award count is a row, and the
     * single extra index past it is the footer.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 2;

    public static PointsAwardedFragment newInstance() {
        PointsAwardedFragment fragment = new PointsAwardedFragment();
        return fragment;
    }


    /**
     * Title for bonus-award rows and for the dialog that shows an award's notes; set once in
     * onCreate, before any row is bound.
     */
    private String mBonusPointsString;



    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;

    /**
     * Modal busy indicator shown while a trip delete is pending; it is hidden on pause and
     * dismissed when the view is destroyed.
     */
    private SystemActivityDialog mSystemActivityDialog;
    private AlertDialog mBonusPointsDialog;

    /**
     * Built on the first delete failure and reused after that.
     */
    private AlertDialog mErrorDeletingTripDialog;
    /**
     * True only between deleteTrip sending its request and the next delete success or failure
     * message. A result from a delete this fragment did not start therefore neither hides the busy
     * dialog nor shows this fragment's error.
     */
    private boolean mDeletingTrip;
    private AlertDialog mConfirmTripDeletionDialog;

    /**
     * Trip row tapped last; read by the options sheet, the confirmation, view, edit and delete,
     * each of which does nothing when it is null.
     */
    private TripListing mSelectedTrip;

    /**
     * Views of the bottom sheet, kept after it is built once so each opening can retitle it and
     * show or hide the edit and delete options.
     */
    private LinearLayout mEditTripLayout;
    private LinearLayout mDeleteTripLayout;
    private TextView mTripOptionsDialogTitle;
    private TextView mTripOptionsDialogSubtitle;
    private BottomSheetDialog mTripOptionsDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBonusPointsString = "Bonus points";
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so the message handlers that touch
        // views only run while those views exist.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemHorizontalLine horizontalLine = new DividerItemHorizontalLine(
                mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(horizontalLine);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        // The pull distance needed to start a refresh comes from Device rather than the widget
        // default.
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh will fetch the awards again if we're not already getting them
                if (!PointsAwarded.get().isGettingAwards()) {
                    refreshPointsAwarded();
                } else {
                    // A fetch is already running. If the in-list progress bar is showing, drop the
                    // swipe spinner so two indicators don't show together; otherwise the spinner
                    // stays until the awards message stops it.
                    if (mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });

        mEmptyListTextView = view.findViewById(R.id.empty_text_view);
        mRecyclerProgressBar = view.findViewById(R.id.progress_bar);
        // Starts visible; updateProgressBar hides it once the awards arrive.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        return view;
    }


    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means no animation resource, so the default is used and no deferred
        // adapter update is set up.
        if (nextAnim > 0) {
            //we are animating either entering or leaving
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // While this is true, updateAdapter only sets mRefreshAdapter; the end of the
                    // animation applies the update it skipped.
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return anim;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Only when updateTripsFragment returns true does resume set the title and start the chain
        // of record-trip info, then awards.
        if (updateTripsFragment()) {
            setTitle();
            fetchRecordTripInfo();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Hidden rather than dismissed, since the same dialog is reused after resume and only
        // dismissed with the view.
        mSystemActivityDialog.hide();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSystemActivityDialog.dismiss();
        EventBus.getDefault().unregister(this);
    }


    private void fetchRecordTripInfo() {
        // The result comes back as GotUserRecordTripInfoMessage or
        // FailedToGetUserRecordTripInfoMessage, and both handlers below go on to
        // fetchPointsAwarded.
        User.get(getActivity()).fetchRecordTripInfo(getActivity());
    }


    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserRecordTripInfoMessage(User.GotUserRecordTripInfoMessage event) {
        fetchPointsAwarded();
    }


    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserRecordTripInfoMessage(User.FailedToGetUserRecordTripInfoMessage event) {
        //pretend like everything is fine and try to fetch the points
        fetchPointsAwarded();
    }

    /**
     * Used after record-trip info; pull-to-refresh and trip deletion call refreshAwards instead.
     */
    private void fetchPointsAwarded() {
        PointsAwarded.get().fetchAwards(getActivity());
    }

    private void refreshPointsAwarded() {
        PointsAwarded.get().refreshAwards(getActivity());
    }


    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotAwardsMessage(PointsAwarded.GotAwardsMessage event) {
        // Stops the swipe spinner in case this fetch came from pull-to-refresh, then redraws the
        // whole list state.
        mSwipeRefreshLayout.setRefreshing(false);
        updateUI();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetAwardsMessage(PointsAwarded.FailedToGetAwardsMessage event) {
        // The busy dialog and swipe spinner are stopped first, so the error dialog is the only
        // thing left on screen.
        mSystemActivityDialog.hide();
        mSwipeRefreshLayout.setRefreshing(false);
        // Skipped once the fragment is detached, because getActivity would then return null.
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15  Oops");
            builder.setMessage("Sorry, we couldn't download your list of points awarded.  Please check your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Acknowledging the error closes this screen rather than leaving an
                            // empty list.
                            dismissFragment();
                        }
                    });
            builder.show();
        }
    }

    private void confirmTripDeletion() {
        if (mSelectedTrip != null) {
            // Built once and reused; the message is set again below on every call so it names the
            // date of the trip selected now, not the first one.
            if (getActivity() != null && mConfirmTripDeletionDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Delete Trip?");
                builder.setMessage("Are you sure you want to delete your trip on " +
                        Format.get().dateWithTimeZoneId(mSelectedTrip.getDate(), mSelectedTrip.getTimeZoneId()) + "?");
                // Cancel has no listener, so it only closes the dialog and leaves the trip
                // selected.
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton("Delete",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                deleteTrip();
                            }
                        });
                mConfirmTripDeletionDialog = builder.create();
            }
            mConfirmTripDeletionDialog.setMessage("Are you sure you want to delete your trip on " +
                    Format.get().dateWithTimeZoneId(mSelectedTrip.getDate(), mSelectedTrip.getTimeZoneId()) + "?");
            mConfirmTripDeletionDialog.show();
        }
    }

    private void deleteTrip() {
        if (mSelectedTrip != null) {
            // Busy dialog goes up and the flag marks that the next delete result answers this
            // request.
            mSystemActivityDialog.showDeleting(true);
            mDeletingTrip = true;
            // The result comes back as Trips.DeletedTripMessage or
            // Trips.FailedToDeleteTripMessage.
            PointsAwarded.get().deleteTrip(getActivity(), mSelectedTrip.getTripId());
        }
    }


    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripMessage(Trips.DeletedTripMessage event) {
        // The busy dialog is hidden only when this fragment showed it; the flag is cleared either
        // way.
        if (mDeletingTrip) {
            mSystemActivityDialog.hide();
        }
        mDeletingTrip = false;
        // Refreshes whoever started the delete, so the removed trip drops out of the list.
        PointsAwarded.get().refreshAwards(getActivity());
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeleteTripMessage(Trips.FailedToDeleteTripMessage event) {
        if (mDeletingTrip) {
            mSystemActivityDialog.hide();
            // Built on the first failure and reused; the error is shown only for a delete this
            // fragment started.
            if (getActivity() != null && mErrorDeletingTripDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("\uD83D\uDE15  Oops");
                builder.setMessage("Sorry, we couldn't delete your trip.  Please check your Internet connection and try again.");
                // The positive button has no listener, so it only dismisses the dialog.
                builder.setPositiveButton(android.R.string.yes, null);
                mErrorDeletingTripDialog = builder.create();
            }
            mErrorDeletingTripDialog.show();
        }
        mDeletingTrip = false;
    }

    private void setTitle() {
        // Same gate as onResume, so the title is only set when that check passes.
        if (updateTripsFragment()) {
            if (getActivity() != null) {
                getActivity().setTitle("Points Awarded");
            }
        }
    }





    private void updateUI() {
        //We get the awards async, so put up a progress bar until they're downloaded.
        //Already have some awards?  Don't bother showing the progress bar.
        updateProgressBar();
        //Added or removed awards?  Update the adapter.
        updateAdapter();
    }


    private void updateProgressBar() {
        // Four cases. A fetch is running and awards are already held: hide the bar so the old list
        // stays readable. A fetch is running and none are held: show the bar. Idle with awards:
        // clear the text. Idle with none: a non-null getErrorGettingAwards shows the connection
        // hint, otherwise the record-a-trip prompt.
        if (PointsAwarded.get().isGettingAwards()) {
            // Clears any earlier empty-list message while a fetch is in progress.
            mEmptyListTextView.setText("");
            if (PointsAwarded.get().getAwards().size() > 0) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            if (PointsAwarded.get().getAwards().size() > 0) {
                mEmptyListTextView.setText("");
            } else {
                if (PointsAwarded.get().getErrorGettingAwards() != null) {
                    mEmptyListTextView.setText("\uD83D\uDE15  Check your Internet connection");
                } else {
                    mEmptyListTextView.setText("\uD83D\uDE0A  Record a trip & get some points!");
                }
            }
        }
    }


    /**
     * Created on the first update and reused after that.
     */
    private AwardAdapter mAdapter;
    private boolean mFragmentAnimating;
    /**
     * True when an update arrived during a fragment animation and was deferred to the end of that
     * animation.
     */
    private boolean mRefreshAdapter;

    private void updateAdapter() {
        // Skips messages that arrive while the fragment is not attached.
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;
                if (mAdapter == null) {
                    mAdapter = new AwardAdapter(PointsAwarded.get().getAwards());
                } else {
                    // setTrips only swaps the list reference and sends no change notification.
                    // Reattaching the adapter with setAdapter below is what makes the RecyclerView
                    // draw the new list.
                    mAdapter.setTrips(PointsAwarded.get().getAwards());
                }
                mRecyclerView.setAdapter(mAdapter);
            } else {
                mRefreshAdapter = true;
            }
        }
    }



    private void showTripOptionsDialog() {

        if (mSelectedTrip != null) {
            // The sheet is built on the first tap; later taps reuse its views and only change the
            // titles and option visibility below.
            if (mTripOptionsDialog == null) {

                //Container for the dialog
                View dialogView = getLayoutInflater().
                        inflate(R.layout.dialog_trip_options_bottom_sheet, mRecyclerView, false);

                //Layouts for the dialog's options
                LinearLayout option1Layout = dialogView.findViewById(R.id.option1_layout);
                mEditTripLayout = dialogView.findViewById(R.id.option2_layout);
                mDeleteTripLayout = dialogView.findViewById(R.id.option3_layout);

                //Click listener for the options
                option1Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each option hides the sheet before acting; mSelectedTrip still holds the
                        // tapped trip.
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

                //Dialog titles
                mTripOptionsDialogTitle = dialogView.findViewById(R.id.header_textview);
                mTripOptionsDialogSubtitle = dialogView.findViewById(R.id.subtitle_textview);

                //Other dialog items
                TextView option1TextView = dialogView.findViewById(R.id.option1_textview);
                TextView option2TextView = dialogView.findViewById(R.id.option2_textview);
                TextView option3TextView = dialogView.findViewById(R.id.option3_textview);
                ImageView option1ImageView = dialogView.findViewById(R.id.option1_imageview);
                ImageView option2ImageView = dialogView.findViewById(R.id.option2_imageview);
                ImageView option3ImageView = dialogView.findViewById(R.id.option3_imageview);

                option1TextView.setText("View");
                option2TextView.setText("Edit");
                option3TextView.setText("Delete");

                // All three icons get the same black tint; SRC_IN keeps each icon's shape and
                // replaces its colour.
                int iconColor = ResourcesCompat.getColor(getResources(), R.color.colorBlack, null);
                option1ImageView.setImageResource(R.drawable.ic_view);
                option1ImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                option2ImageView.setImageResource(R.drawable.ic_edit);
                option2ImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                option3ImageView.setImageResource(R.drawable.ic_action_delete);
                option3ImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                //Make the dialog
                if (getActivity() != null) {
                    // The sheet is only created when an activity is available; it is shown further
                    // down once its text is set.
                    mTripOptionsDialog = new BottomSheetDialog(getActivity());
                    mTripOptionsDialog.setContentView(dialogView);
                }
            }

            // The sheet opens only when the calendar allows viewing details for the trip's date;
            // otherwise the tap does nothing.
            if (Calendar.get().canViewTripDetailsOnDate(mSelectedTrip.getDate())) {
                StringBuilder title = new StringBuilder();
                StringBuilder subtitle = new StringBuilder();
                // For modes other than 8, 12 and 15, the title joins the type and the date, and
                // the subtitle is the route. For those three modes, the title is the type alone
                // and the date moves to the subtitle.
                if (mSelectedTrip.getMode() != 8 &&
                        mSelectedTrip.getMode() != 12 &&
                        mSelectedTrip.getMode() != 15) {
                    title.append(mSelectedTrip.getTypeDecription());
                    title.append(" on ");
                    title.append(Format.get().dateWithTimeZoneId(mSelectedTrip.getDate(), mSelectedTrip.getTimeZoneId()));
                    subtitle.append(mSelectedTrip.getRouteDescription());
                } else {
                    title.append(mSelectedTrip.getTypeDecription());
                    subtitle.append(Format.get().dateWithTimeZoneId(mSelectedTrip.getDate(), mSelectedTrip.getTimeZoneId()));
                }
                mTripOptionsDialogTitle.setText(title.toString());
                mTripOptionsDialogSubtitle.setText(subtitle.toString());

                //Can this trip be edited?
                if (Calendar.get().canEditTripOnDate(getActivity(), mSelectedTrip.getDate())) {
                    boolean allowEdit = true;
                    switch (mSelectedTrip.getMode()) {
                        case 15:
                            allowEdit = Branding.get(getActivity()).isBrownBag();
                            break;
                        case 16:
                            allowEdit = Branding.get(getActivity()).isDriveAlone();
                            break;
                    }
                    if (allowEdit) {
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
        }
    }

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

    private void showRecordTrip(TripListing tripListing, boolean editTrip) {
        // Only the trip id is copied into a new Trip. View and edit differ only in the flag passed
        // to RecordTripFragment.
        Trip trip = null;
        if (tripListing != null) {
            trip = new Trip();
            trip.setTripId(tripListing.getTripId());
        }
        RecordTripFragment fragment = RecordTripFragment.newInstance(trip, null, null, editTrip);
        // The hosting activity swaps in the record-trip screen; nothing happens if the fragment is
        // detached.
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }





    /**
     * Rows come from a mixed list of TripListing and PointsAward objects plus one footer, so the
     * count is the list size plus one. For example, 3 awards give rows at positions 0 to 2 and the
     * footer at 3.
     */
    private class AwardAdapter extends RecyclerView.Adapter<AwardHolder> {

        /**
         * The adapter keeps the list it is given; setTrips replaces the reference.
         */
        private List<Object> mAwards;

        private AwardAdapter(List<Object> awards) {
            mAwards = awards;
        }

        @Override
        public AwardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case(RECYCLER_VIEW_TYPE_TITLE) :
                    return new TitleSubtitleIconViewHolder(layoutInflater, parent);
                case(RECYCLER_VIEW_TYPE_FOOTER) :
                    return new FooterViewHolder(layoutInflater, parent);
                // getItemViewType only returns the two constants, so this branch also builds a
                // footer.
                default:
                    return new FooterViewHolder(layoutInflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(AwardHolder holder, int position) {
            // Positions at or past the list size are the footer. An object of neither type leaves
            // the recycled holder's earlier text and fields as they were.
            if (position < mAwards.size()) {
                Object item = mAwards.get(position);
                if (item instanceof TripListing) {
                    TripListing trip = (TripListing) item;
                    ((TitleSubtitleIconViewHolder) holder).bind(trip, null);
                } else if (item instanceof PointsAward){
                    PointsAward award = (PointsAward) item;
                    ((TitleSubtitleIconViewHolder) holder).bind(null, award);
                }
            } else {
                ((FooterViewHolder) holder).bind();
            }
        }


        @Override
        public int getItemCount() {
            return mAwards.size() + 1;
        }


        @Override
        public int getItemViewType(int position) {
            if (position < mAwards.size()) {
                return RECYCLER_VIEW_TYPE_TITLE;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }
        void setTrips(List<Object> awards) {
            mAwards = awards;
        }
    }


    /**
     * Base holder that inflates the given layout and makes the whole row its own click listener;
     * this onClick does nothing, so footer taps are ignored.
     */
    private abstract class AwardHolder
            extends RecyclerView.ViewHolder
                implements View.OnClickListener {

        private AwardHolder(LayoutInflater inflater, ViewGroup parent, int id) {
            super(inflater.inflate(id, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

        }
    }


    private class TitleSubtitleIconViewHolder
            extends AwardHolder
                implements View.OnClickListener {

        private TextView mTitleTextView;
        private TextView mSubtitleTextView;
        private ImageView mIconImageView;

        /**
         * bind sets one of these two and nulls the other, which is how onClick tells a trip row
         * from a bonus row.
         */
        private TripListing mTrip;
        private PointsAward mPointsAward;


        private TitleSubtitleIconViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_subtitle_icon);
            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mSubtitleTextView = itemView.findViewById(R.id.subtitle_textview);
            mIconImageView = itemView.findViewById(R.id.icon_imageview);
        }

        private void bind(TripListing trip, PointsAward pointsAward) {
            mTrip = trip;
            mPointsAward = pointsAward;

            if (mTrip != null) {
                mTitleTextView.setText(mTrip.getRouteDescription());
                // The subtitle is the date, a separator character and the points passed through
                // Format.points, each part spaced by two blanks.
                String subtitle = Format.get().dateWithTimeZoneId(mTrip.getDate(), mTrip.getTimeZoneId()) +
                        "  " + String.valueOf('\u2022') + "  " + Format.get().points(mTrip.getPoints()) + " points";
                mSubtitleTextView.setText(subtitle);
                mIconImageView.setImageDrawable(mTrip.getIcon(getActivity()));
            } else if (mPointsAward != null) {
                mTitleTextView.setText(mBonusPointsString);
                // Award rows pass -1 where trip rows pass the trip's own time zone id.
                String subtitle = Format.get().dateWithTimeZoneId(mPointsAward.getDate(), -1) +
                        "  " + String.valueOf('\u2022') + "  " + Format.get().points(mPointsAward.getPoints()) + " points";
                mSubtitleTextView.setText(subtitle);
                mIconImageView.setImageDrawable(mPointsAward.getIcon(getActivity()));
            }
        }

        @Override
        public void onClick(View view) {
            if (mTrip != null) {
                // The trip is stored as selected before the sheet opens, because the sheet and all
                // its options read mSelectedTrip.
                mSelectedTrip = mTrip;
                showTripOptionsDialog();
            } else if (mPointsAward != null) {
                // Built once with an empty title and message; each tap fills in the title and this
                // award's notes before showing it.
                if (getActivity() != null && mBonusPointsDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("");
                    builder.setMessage("");
                    builder.setPositiveButton(android.R.string.ok, null);
                    mBonusPointsDialog = builder.create();
                }
                mBonusPointsDialog.setTitle(mBonusPointsString);
                mBonusPointsDialog.setMessage(mPointsAward.getNotes());
                mBonusPointsDialog.show();
            }
        }
    }


    private class FooterViewHolder extends AwardHolder {

        private TextView mTextView;

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer_text);
            // The super constructor's setOnClickListener made the row clickable; this turns that
            // off again for the footer.
            itemView.setClickable(false);
            mTextView = itemView.findViewById(R.id.list_footer_textview);
            mTextView.setClickable(false);
            // The footer takes the activity background colour instead of the row layout's own.
            itemView.setBackgroundColor(getActivityBackgroundColor());
        }

        private void bind() {
            String footerText = "";
            // Text appears only when some awards are listed and the total exceeds the listed
            // count. For example, 20 listed out of 57 gives "List contains 20 of your most recent
            // awards out of a total of 57." with both numbers passed through Format.points. Twenty
            // out of 20, or an empty list, leaves the footer blank.
            if (PointsAwarded.get().getAwards().size() > 0 &&
                    PointsAwarded.get().getTotalAwards() > PointsAwarded.get().getAwards().size()) {
                footerText = "List contains " +
                        Format.get().points(PointsAwarded.get().getAwards().size()) +
                        " of your most recent awards out of a total of " +
                        Format.get().points(PointsAwarded.get().getTotalAwards()) + ".";
            }
            mTextView.setText(footerText);
        }
    }
}
