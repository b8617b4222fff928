/*
 * Shows the member's trip profiles as a list built from the TripProfiles singleton, and reacts to
 * its EventBus results. onResume asks TripProfiles to fetch. The got or failed message sets the
 * fetch flags, and updateUI rebuilds mListItems as a header, one row per profile, an add row and a
 * footer; TripProfilesAdapter turns these into view holders and binds them by position. Adapter
 * refreshes are held back while a fragment transition animation runs and are applied when it ends.
 * A preselected profile from the arguments is either opened once the list arrives or, with a
 * recurrence operation, sent a keep or stop request on resume.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.TripMode;
import com.peldaria.qummute.model.TripModes;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.model.TripProfileListing;
import com.peldaria.qummute.model.TripProfiles;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A fragment that lists the member's trip profiles (saved and recurring trips)
 *
 *     Opens a profile in RecordTripFragment, deletes one, and carries out the keep/stop recording
 *     operation of a /trip_profiles.php link
 */
public class TripProfilesFragment extends BaseFragment {

    /**
     * Identifier handed out through getTAG.
     */
    private static final String TAG = "QM_TripProfilesFragment";
    /**
     * Returned by getFragmentContainerType for the host to read.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 1;

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARGUMENT_PRESELECTED_TRIP_PROFILE = "preselected_trip_profile";
    private static final String ARGUMENT_TRIP_PROFILE_OPERATION = "trip_profile_operation";

    /**
     * Row kinds stored in mListItems; getItemViewType maps each one to its RECYCLER_VIEW_TYPE_*
     * counterpart, so the two sets of values stay separate.
     */
    private static final int LIST_ITEM_HEADER = 1;
    private static final int LIST_ITEM_TRIP_PROFILE = 2;
    private static final int LIST_ITEM_ADD_TRIP_PROFILE = 3;
    private static final int LIST_ITEM_FOOTER = 4;

    /**
     * View types given to the RecyclerView; onCreateViewHolder builds a footer for any value other
     * than the first three.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER = 11;
    private static final int RECYCLER_VIEW_TYPE_TRIP_PROFILE = 12;
    private static final int RECYCLER_VIEW_TYPE_ADD_TRIP_PROFILE = 13;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 14;

    /**
     * Profile passed in the arguments; it is set to null as soon as it is opened or its recurrence
     * is changed, so each instance acts on it at most once.
     */
    private TripProfile mPreselectedTripProfile;
    /**
     * Requested operation, -1 for none; reset to -1 once a recurrence request is sent or an
     * all-trips result is handled.
     */
    private int mTripProfileOperation;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;
    private TripProfilesAdapter mAdapter;
    /**
     * One row kind per list position, rebuilt from scratch by updateSections and read by the
     * adapter for its count, view types and binding.
     */
    private List<Integer> mListItems;

    private SystemActivityDialog mSystemActivityDialog;
    /**
     * Built on the first error and reused afterwards; showError only swaps its message.
     */
    private AlertDialog mErrorDialog;

    /**
     * Listing whose row was last tapped; the options dialog, the delete confirmation and the edit
     * action all read it.
     */
    private TripProfileListing mSelectedTripProfile;
    /**
     * True only from a confirmed delete until its result arrives, so the delete result dialogs
     * appear only for deletes started from this screen.
     */
    private boolean mDeletingTripProfile;
    /**
     * Set by either fetch result; until then the list has no rows and the progress bar stays
     * visible.
     */
    private boolean mGotTripProfiles;
    /**
     * Marks a failed fetch, so headerTitle can show the connection error when no profiles are
     * loaded.
     */
    private boolean mFailedToGetTripProfiles;

    /**
     * True while a fragment transition animation plays; adapter updates are postponed during that
     * time.
     */
    private boolean mFragmentAnimating;
    /**
     * Marks an adapter update that was postponed during the animation and must run when it ends.
     */
    private boolean mRefreshAdapter;

    /**
     * A null profile is left out of the bundle, so onCreate keeps mPreselectedTripProfile null;
     * the operation is always stored.
     */
    public static TripProfilesFragment newInstance(TripProfile preselectedTripProfile, int tripProfileOperation) {
        Bundle args = new Bundle();
        if (preselectedTripProfile != null) {
            args.putSerializable(ARGUMENT_PRESELECTED_TRIP_PROFILE, preselectedTripProfile);
        }
        args.putInt(ARGUMENT_TRIP_PROFILE_OPERATION, tripProfileOperation);

        TripProfilesFragment fragment = new TripProfilesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to no operation when the fragment was created without arguments.
        mTripProfileOperation = -1;

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARGUMENT_PRESELECTED_TRIP_PROFILE)) {
                mPreselectedTripProfile = (TripProfile) args.getSerializable(ARGUMENT_PRESELECTED_TRIP_PROFILE);
            }
            mTripProfileOperation = args.getInt(ARGUMENT_TRIP_PROFILE_OPERATION, -1);
        }

        // Created empty here, so the adapter has zero rows until the first fetch result arrives.
        mListItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered together with the view and unregistered in onDestroyView, so the handlers run
        // only while a view exists; the sticky subscribers also receive any pending all-trips
        // result right at registration.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        matchActivityBackgroundColor(view);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        // Pull-to-refresh stays off; the list reloads through fetchTripProfiles on resume and
        // after a profile is posted.
        mSwipeRefreshLayout.setEnabled(false);

        mEmptyListTextView = view.findViewById(R.id.empty_text_view);
        mRecyclerProgressBar = view.findViewById(R.id.progress_bar);
        // The spinner shows until a fetch result sets mGotTripProfiles and updateProgressBar hides
        // it.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        // Built per view; hidden in onPause and dismissed in onDestroyView.
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only a real animation resource gets a listener; the listener tracks the transition so
        // updateAdapter can wait for it to finish.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation anim) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation anim) {
                    mFragmentAnimating = false;
                    // Applies the adapter update that was postponed while the animation ran.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation anim) { }
            });
            return animation;
        } else {
            // No animation resource, so the default behaviour applies.
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Nothing on resume runs unless updateTripsFragment() returns true.
        if (updateTripsFragment()) {
            setTitle();
            updateUI();
            // Refetches on every resume; the result comes back as an event, not as a return value.
            fetchTripProfiles();

            // The recurrence change is sent right away instead of waiting for the list, and only
            // for a positive profile id with one of the two recurrence operations; the all-trips
            // operation is left to the sticky handlers.
            if (mPreselectedTripProfile != null && mPreselectedTripProfile.getTripProfileId() > 0
                    && (mTripProfileOperation == Globals.TRIP_PROFILE_OPERATION_KEEP_RECURRENCE
                    || mTripProfileOperation == Globals.TRIP_PROFILE_OPERATION_STOP_RECURRENCE)) {
                changeRecurrence();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides any saving or deleting dialog while paused; onDestroyView dismisses it for good.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }

    private void setTitle() {
        if (updateTripsFragment() && getActivity() != null) {
            getActivity().setTitle("Trip Profiles");
        }
    }

    private void fetchTripProfiles() {
        TripProfiles.get().fetchProfiles(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotTripProfilesMessage(TripProfiles.GotTripProfilesMessage message) {
        // Both flags change before updateUI, so the progress bar hides and the header picks the
        // right text.
        mGotTripProfiles = true;
        mFailedToGetTripProfiles = false;
        updateUI();

        // A link to a profile without an operation opens that profile
        if (mPreselectedTripProfile != null && mPreselectedTripProfile.getTripProfileId() > 0 && mTripProfileOperation <= 0) {
            // Copied and cleared before opening, so a later list message, such as the refetch
            // after a post, does not open the profile again.
            TripProfile tripProfile = mPreselectedTripProfile;
            mPreselectedTripProfile = null;
            showTripProfile(tripProfile);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetTripProfilesMessage(TripProfiles.FailedToGetTripProfilesMessage message) {
        // A failure still counts as a result: the progress bar hides, and with no profiles loaded
        // the header shows the connection error.
        mGotTripProfiles = true;
        mFailedToGetTripProfiles = true;
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostedTripProfileMessage(TripProfile.PostedTripProfileMessage message) {
        // Fetch once every subscriber (TripProfiles too) has seen the change
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // The runnable runs later, when the fragment may already be removed, so the fetch
                // is skipped unless the fragment is still added.
                if (isAdded()) {
                    fetchTripProfiles();
                }
            }
        });
    }

    private void updateUI() {
        // Rows are rebuilt first so the adapter is notified with the current count.
        updateSections();
        updateProgressBar();
        updateAdapter();
    }

    private void updateSections() {
        // Example: with three profiles the list becomes header, three profile rows, add row and
        // footer, six rows in all; before any result it stays empty.
        mListItems.clear();
        if (mGotTripProfiles) {
            mListItems.add(LIST_ITEM_HEADER);
            for (int i = 0; i < TripProfiles.get().getProfiles().size(); i++) {
                mListItems.add(LIST_ITEM_TRIP_PROFILE);
            }
            mListItems.add(LIST_ITEM_ADD_TRIP_PROFILE);
            mListItems.add(LIST_ITEM_FOOTER);
        }
    }

    private void updateProgressBar() {
        // The empty-list view is cleared; the header row carries the no-profiles and error texts
        // instead.
        mEmptyListTextView.setText("");
        mRecyclerProgressBar.setVisibility(mGotTripProfiles ? View.INVISIBLE : View.VISIBLE);
    }

    private String headerTitle() {
        // Loaded profiles take priority over the failure flag, so a failed refetch after an
        // earlier success still shows the normal title.
        if (TripProfiles.get().getProfiles().size() > 0) {
            return "Your trip profiles";
        } else if (mFailedToGetTripProfiles) {
            return Globals.ERROR_MESSAGE_CHECK_YOUR_INTERNET_CONNECTION;
        } else {
            return "You have no trip profiles yet";
        }
    }

    private void updateAdapter() {
        // Does nothing when detached. During a transition it only sets mRefreshAdapter, and
        // onAnimationEnd calls back later. Otherwise it creates the adapter once, reattaches it to
        // a recreated RecyclerView that has none, or notifies it of the changed rows.
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;
                if (mAdapter == null) {
                    mAdapter = new TripProfilesAdapter();
                    mRecyclerView.setAdapter(mAdapter);
                } else if (mRecyclerView.getAdapter() == null) {
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                mRefreshAdapter = true;
            }
        }
    }

    //region ---KEEP/STOP RECORDING---

    private void changeRecurrence() {
        // Relies on onResume having checked that the preselected profile is set; clearing it here
        // makes the request go out once.
        TripProfile tripProfile = mPreselectedTripProfile;
        mPreselectedTripProfile = null;

        // The saving dialog stays up until one of the four keep or stop result handlers hides it.
        mSystemActivityDialog.showSaving(true);
        if (mTripProfileOperation == Globals.TRIP_PROFILE_OPERATION_KEEP_RECURRENCE) {
            tripProfile.keepRecording(getActivity());
        } else {
            tripProfile.stopRecording(getActivity());
        }
        // Reset after the request is sent, so a later onResume does not repeat it.
        mTripProfileOperation = -1;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeepRecordingTripProfileMessage(TripProfile.KeepRecordingTripProfileMessage message) {
        mSystemActivityDialog.hide();
        showMessage("Trip Profile", "We'll keep recording the trips of this trip profile.");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToKeepRecordingTripProfileMessage(TripProfile.FailedToKeepRecordingTripProfileMessage message) {
        mSystemActivityDialog.hide();
        showError("Sorry, we couldn't update your trip profile.  Please check your Internet connection and try again.");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStoppedRecordingTripProfileMessage(TripProfile.StoppedRecordingTripProfileMessage message) {
        mSystemActivityDialog.hide();
        showMessage("Trip Profile", "We've stopped recording the trips of this trip profile.");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToStopRecordingTripProfileMessage(TripProfile.FailedToStopRecordingTripProfileMessage message) {
        mSystemActivityDialog.hide();
        showError("Sorry, we couldn't update your trip profile.  Please check your Internet connection and try again.");
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onKeptRecordingTripsMessage(TripProfiles.KeptRecordingTripsMessage message) {
        // Sticky event, so it may arrive at registration. It is consumed only when this fragment
        // was opened for the all-trips operation, and it is then removed so it is not delivered
        // again; otherwise it is left in place.
        if (mTripProfileOperation == Globals.TRIP_PROFILE_OPERATION_KEEP_RECORDING_ALL_TRIPS) {
            EventBus.getDefault().removeStickyEvent(message);
            mTripProfileOperation = -1;
            showMessage("Trip Profiles", "We'll keep recording the trips of your trip profiles.");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onFailedToKeepRecordingTripsMessage(TripProfiles.FailedToKeepRecordingTripsMessage message) {
        // Same handling as the success case, ending in the error dialog.
        if (mTripProfileOperation == Globals.TRIP_PROFILE_OPERATION_KEEP_RECORDING_ALL_TRIPS) {
            EventBus.getDefault().removeStickyEvent(message);
            mTripProfileOperation = -1;
            showError("Sorry, we couldn't update your trip profiles.  Please check your Internet connection and try again.");
        }
    }

    //endregion

    //region ---DELETE---

    private void confirmDeletion() {
        // Needs a selected listing and an attached activity; otherwise no dialog appears.
        if (mSelectedTripProfile != null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Delete Trip Profile");
            builder.setMessage("Are you sure you want to delete \"" + mSelectedTripProfile.getName()
                    + "\"?  Any future trips of this profile will be deleted too.");
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The flag is raised before the request so the result handlers know this
                    // screen started the delete.
                    mDeletingTripProfile = true;
                    mSystemActivityDialog.showDeleting(true);
                    TripProfiles.get().deleteProfile(getActivity(), mSelectedTripProfile.getTripProfileId());
                }
            });
            builder.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripProfileMessage(TripProfiles.DeletedTripProfileMessage message) {
        // Any deletion result refreshes the list, even one not started here; the success dialog
        // appears only for a delete confirmed on this screen.
        mSystemActivityDialog.hide();
        updateUI();
        if (mDeletingTripProfile) {
            mDeletingTripProfile = false;
            showMessage("Trip Profile Deleted", "Your trip profile has been deleted");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeleteTripProfileMessage(TripProfiles.FailedToDeleteTripProfileMessage message) {
        mSystemActivityDialog.hide();
        // A failure of a delete started elsewhere only hides the activity dialog.
        if (mDeletingTripProfile) {
            mDeletingTripProfile = false;
            showError("Sorry, we couldn't delete your trip profile.  Please check your Internet connection and try again.");
        }
    }

    //endregion

    private void showMessage(String title, String message) {
        // Builds a new dialog on each call; nothing happens without an attached activity.
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }

    private void showError(String message) {
        // A second error while the dialog is open replaces its text instead of stacking another
        // dialog.
        if (mErrorDialog == null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\ud83d\ude15  Oops");
            builder.setPositiveButton(android.R.string.ok, null);
            mErrorDialog = builder.create();
        }
        if (mErrorDialog != null) {
            mErrorDialog.setMessage(message);
            mErrorDialog.show();
        }
    }

    private void showTripProfileOptions() {
        if (mSelectedTripProfile != null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(mSelectedTripProfile.getName());
            // Item 0 is Edit; any other index is Delete.
            builder.setItems(new CharSequence[] { "Edit", "Delete" }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        // The edit screen receives a new TripProfile that holds only the listing's
                        // id and name.
                        TripProfile tripProfile = new TripProfile();
                        tripProfile.setTripProfileId(mSelectedTripProfile.getTripProfileId());
                        tripProfile.setName(mSelectedTripProfile.getName());
                        showTripProfile(tripProfile);
                    } else {
                        confirmDeletion();
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
    }

    private void showTripProfile(TripProfile tripProfile) {
        // getActivity() must be a BottomNavActivity or null; the cast throws for any other host.
        RecordTripFragment fragment = RecordTripFragment.newInstance(null, tripProfile, null, true);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    private void showAddTripProfile() {
        // Same navigation as showTripProfile, but with no profile passed.
        RecordTripFragment fragment = RecordTripFragment.newInstance(null, null, null, true);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    //region ---RECYCLERVIEW---

    private abstract class TripProfileHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Every row gets its holder as click listener. The base onClick does nothing, and the
         * header and footer also turn clickability off.
         */
        private TripProfileHolder(LayoutInflater inflater, ViewGroup parent, int layoutResId) {
            super(inflater.inflate(layoutResId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The subclass handles the click.
        }
    }

    private class HeaderViewHolder extends TripProfileHolder {
        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_header);

            itemView.setClickable(false);
            mTitleTextView = itemView.findViewById(R.id.list_header_textview);
            mTitleTextView.setClickable(false);
        }

        private void bind() {
            mTitleTextView.setText(headerTitle());
        }
    }

    private class TripProfileViewHolder extends TripProfileHolder {
        private TextView mTitleTextView;
        private ImageView mIconImageView;
        private TripProfileListing mTripProfile;

        private TripProfileViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_icon);

            mTitleTextView = itemView.findViewById(R.id.list_item_title_icon_textview);
            mIconImageView = itemView.findViewById(R.id.mode_image_view);
        }

        private void bind(TripProfileListing tripProfile) {
            // Remembers the listing so onClick can hand it to the options dialog.
            mTripProfile = tripProfile;

            mTitleTextView.setText(tripProfile.getName());

            TripMode tripMode = TripModes.get().tripModeForMode(getActivity(), tripProfile.getMode());
            // An unknown mode clears the icon, so a recycled row does not keep the previous
            // profile's icon.
            if (tripMode != null) {
                mIconImageView.setImageResource(tripMode.getIconResource());
                // Tints the mode icon with the primary color, replacing the icon's own colors
                // (SRC_IN).
                mIconImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);
            } else {
                mIconImageView.setImageDrawable(null);
            }
        }

        @Override
        public void onClick(View view) {
            mSelectedTripProfile = mTripProfile;
            showTripProfileOptions();
        }
    }

    private class AddTripProfileViewHolder extends TripProfileHolder {

        private AddTripProfileViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title);

            TextView titleTextView = itemView.findViewById(R.id.list_item_title_textview);
            // onBindViewHolder does nothing for this row, so the text is set once here.
            titleTextView.setText("Add a trip profile");
        }

        @Override
        public void onClick(View view) {
            showAddTripProfile();
        }
    }

    private class FooterViewHolder extends TripProfileHolder {

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);

            itemView.setClickable(false);
        }
    }

    private class TripProfilesAdapter extends RecyclerView.Adapter<TripProfileHolder> {

        @Override
        public TripProfileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_HEADER:
                    return new HeaderViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_TRIP_PROFILE:
                    return new TripProfileViewHolder(inflater, parent);
                case RECYCLER_VIEW_TYPE_ADD_TRIP_PROFILE:
                    return new AddTripProfileViewHolder(inflater, parent);
                // Any other type, including the footer type, builds a footer.
                default:
                    return new FooterViewHolder(inflater, parent);
            }
        }

        @Override
        public void onBindViewHolder(TripProfileHolder holder, int position) {
            // Only header and profile rows are bound; the add and footer rows need no binding.
            if (mListItems.get(position) == LIST_ITEM_HEADER) {
                ((HeaderViewHolder) holder).bind();
            } else if (mListItems.get(position) == LIST_ITEM_TRIP_PROFILE) {
                // Trip profile rows follow the header at position 0
                int index = position - 1;
                // Example: position 3 maps to index 2, the third profile. An index outside the
                // current profile list leaves the row unbound.
                if (index >= 0 && index < TripProfiles.get().getProfiles().size()) {
                    ((TripProfileViewHolder) holder).bind(TripProfiles.get().getProfiles().get(index));
                }
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Translates the stored row kind; any unknown kind falls to the footer type.
            switch (mListItems.get(position)) {
                case LIST_ITEM_HEADER:
                    return RECYCLER_VIEW_TYPE_HEADER;
                case LIST_ITEM_TRIP_PROFILE:
                    return RECYCLER_VIEW_TYPE_TRIP_PROFILE;
                case LIST_ITEM_ADD_TRIP_PROFILE:
                    return RECYCLER_VIEW_TYPE_ADD_TRIP_PROFILE;
                default:
                    return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }
    }

    //endregion
}
