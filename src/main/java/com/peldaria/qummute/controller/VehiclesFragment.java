/*
 * Shows the user's vehicles in a pull-to-refresh list and lets them add a vehicle, delete one, or
 * make one primary, keeping the screen in step with the shared Vehicles singleton through EventBus
 * messages. onCreateView registers for events and builds the list, the swipe-to-delete handling
 * and the progress views, and onResume starts a fetch. Vehicles then posts a success or failure
 * message, and each handler hides progress, refreshes the add menu item and calls updateUI. A row
 * tap opens a bottom sheet of options, while a swipe or the sheet's delete option goes through
 * checkToDeleteVehicle, which asks for confirmation only when one vehicle is left.
 * mSelectedVehicle carries the vehicle picked by a tap or swipe into those later steps, and
 * adapter rebuilds wait while the fragment's transition animation runs.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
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

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Vehicle;
import com.peldaria.qummute.model.Vehicles;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VehiclesFragment extends BaseFragment {

    private static final String TAG = "QM_VehiclesFragment";

    /**
     * Row types chosen by getItemViewType: positions below the vehicle count are vehicle rows, and
     * the one position after them is the footer.
     */
    private static final int RECYCLER_VIEW_TYPE_TITLE = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 4;

    private MenuItem mAddVehicleMenuItem;

    /**
     * mFragmentAnimating is true while the enter or exit animation runs; mRefreshAdapter records
     * that updateAdapter was skipped meanwhile, so onAnimationEnd can replay it.
     */
    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;

    private RecyclerView mRecyclerView;
    private VehicleAdapter mAdapter;
    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private BottomSheetDialog mVehicleOptionsDialog;
    private LinearLayout mViewEPADataLayout;
    private LinearLayout mMakePrimaryVehicleLayout;

    private Dialog mVehicleDeleteDialog;
    /**
     * Set by a row tap or a swipe and read later by the options sheet, delete and make-primary
     * paths; it keeps its value after the action finishes.
     */
    private Vehicle mSelectedVehicle;

    private Dialog mErrorDeletingVehicleDialog;

    /**
     * True from makePrimaryVehicle until the answer arrives, so the failure dialog appears only
     * for requests made from this screen.
     */
    private boolean mSettingPrimaryVehicle;
    private Dialog mErrorSettingPrimaryVehicleDialog;

    private SystemActivityDialog mSystemActivityDialog;

    public static VehiclesFragment newInstance() {
        return new VehiclesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration here is paired with unregister in onDestroyView, so the @Subscribe handlers
        // below receive messages only while this fragment's views exist and can be touched.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A new refresh starts only when no fetch is running, and the add item is then
                // re-checked against the new fetching state.
                if (!Vehicles.get().isGettingVehicles()) {
                    refreshVehicles();
                    updateOptionMenuItems();
                }
                else {
                    // Already getting vehicles; stop the refresh indicator while the progress bar is showing
                    if ((mRecyclerProgressBar != null) && (mRecyclerProgressBar.getVisibility() == View.VISIBLE)) {
                        // When the list already has vehicles the progress bar is hidden, so the
                        // pull spinner keeps running until onGotVehiclesMessage or
                        // onFailedToGetVehiclesMessage stops it.
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });

        // Swipe a vehicle to delete it
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            // Drag flags are 0 and swipe flags are LEFT, so rows can only be swiped left;
            // returning false here means a drag never reorders anything.
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Only vehicle rows carry a vehicle, so swiping the footer selects nothing and
                // starts no delete.
                if (viewHolder instanceof TitleImageViewHolder) {
                    mSelectedVehicle = ((TitleImageViewHolder) viewHolder).mVehicle;

                    // The swiped row stays out of view until updateUI calls setAdapter again; the
                    // cancel paths of the confirmation dialog call updateUI for this reason.
                    checkToDeleteVehicle();
                }
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                if (viewHolder != null) {
                    if (viewHolder instanceof TitleImageViewHolder) {
                        // Only the row's foreground view is handed to the default UI helper, so it
                        // alone moves and the rest of the item view stays in place behind it.
                        View foregroundView = ((TitleImageViewHolder) viewHolder).mForegroundView;

                        getDefaultUIUtil().onSelected(foregroundView);
                    }
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (viewHolder != null) {
                    if (viewHolder instanceof TitleImageViewHolder) {
                        View foregroundView = ((TitleImageViewHolder) viewHolder).mForegroundView;

                        getDefaultUIUtil().clearView(foregroundView);
                    }
                }
            }

            @Override
            public int convertToAbsoluteDirection(int flags, int layoutDirection) {
                return super.convertToAbsoluteDirection(flags, layoutDirection);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (viewHolder != null) {
                    if (viewHolder instanceof TitleImageViewHolder) {
                        View foregroundView = ((TitleImageViewHolder) viewHolder).mForegroundView;

                        // The swipe translation dX is applied to the foreground view instead of
                        // the whole item, matching onSelectedChanged and clearView.
                        getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
                    }
                }
            }

            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (viewHolder != null) {
                    if (viewHolder instanceof TitleImageViewHolder) {
                        View foregroundView = ((TitleImageViewHolder) viewHolder).mForegroundView;

                        getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
                    }
                }
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        mEmptyListTextView = (TextView) view.findViewById(R.id.empty_text_view);
        mRecyclerProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // The central progress bar shows from the start until the first updateUI decides whether
        // it is still needed.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        // One activity dialog serves both the deleting and the updating states; it is hidden in
        // onPause and dismissed in onDestroyView.
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means no animation resource, and then the default animation is used and
        // mFragmentAnimating is left unchanged.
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
                    // Runs the adapter update that updateAdapter put off while the animation was
                    // playing.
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
        else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.single_option, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The add item is looked up each time the menu is prepared; until then mAddVehicleMenuItem
        // is null and updateOptionMenuItems does nothing.
        mAddVehicleMenuItem = menu.findItem(R.id.menu_item1);
        mAddVehicleMenuItem.setTitle("Add vehicle");

        updateOptionMenuItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            case R.id.menu_item1:
                showAddVehicle();
                ret = true;
                break;
            default:
                ret = false;
                break;
        }

        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title and the fetch happen only when updateMeFragment() returns true.
        if (updateMeFragment()) {
            setTitle();

            // Resume uses fetchVehicles, while the pull gesture uses refreshVehicles; both answer
            // through the same message handlers.
            fetchVehicles();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hidden rather than dismissed so the same dialog can be shown again after the fragment
        // resumes.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }

    private void fetchVehicles() {
        Vehicles.get().fetchVehicles(getActivity());
    }

    private void refreshVehicles() {
        Vehicles.get().refreshVehicles(getActivity());
    }

    /**
     * MAIN thread mode delivers these messages on the UI thread, so the handlers can change views
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotVehiclesMessage(Vehicles.GotVehiclesMessage gotVehiclesMessage) {
        // Stops the pull spinner whether or not the fetch came from a pull.
        mSwipeRefreshLayout.setRefreshing(false);

        updateOptionMenuItems();

        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetVehiclesMessage(Vehicles.FailedToGetVehiclesMessage failedToGetVehiclesMessage) {
        mSwipeRefreshLayout.setRefreshing(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("\uD83D\uDE15  Oops");
        builder.setMessage("Sorry, we couldn't download your vehicles. Please check your Internet connection and try again.");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Pressing OK leaves this screen entirely through dismissFragment instead of
                // showing an empty list.
                dismissFragment();
            }
        });
        builder.show();
    }

    private void checkToDeleteVehicle() {
        if (mSelectedVehicle != null) {
            // Confirmation is asked only when exactly one vehicle is left: with three vehicles the
            // delete starts at once, with one the dialog appears. A null list also deletes
            // directly.
            if ((Vehicles.get().getVehicles() != null) && (Vehicles.get().getVehicles().size() == 1)) {
                // The dialog is built once and reused; its Delete button calls deleteVehicle,
                // which reads mSelectedVehicle at click time, so reuse still targets the latest
                // selection.
                if (mVehicleDeleteDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Delete Vehicle");
                    builder.setMessage("Are you sure you want to delete your last vehicle?");
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Resetting the list through updateUI brings back a row that a swipe
                            // had moved out of view.
                            updateUI();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            updateUI();
                        }
                    });
                    builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            deleteVehicle();
                        }
                    });
                    mVehicleDeleteDialog = builder.create();
                }
                mVehicleDeleteDialog.show();
            }
            else {
                deleteVehicle();
            }
        }
    }

    private void deleteVehicle() {
        if (mSelectedVehicle != null) {
            // The deleting dialog stays up until onDeletedVehicleMessage or
            // onFailedToDeleteVehicleMessage hides it.
            mSystemActivityDialog.showDeleting(true);

            Vehicles.get().deleteVehicle(getActivity(), mSelectedVehicle);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedVehicleMessage(Vehicles.DeletedVehicleMessage deletedVehicleMessage) {
        // On success the list is redrawn from Vehicles, so the deleted vehicle drops out of the
        // rows.
        mSystemActivityDialog.hide();

        updateOptionMenuItems();

        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeleteVehicleMessage(Vehicles.FailedToDeleteVehicleMessage failedToDeleteVehicleMessage) {
        mSystemActivityDialog.hide();

        updateOptionMenuItems();

        // Redrawing after a failure also restores a row that was swiped away.
        updateUI();

        // Built on first failure and reused on later ones.
        if (mErrorDeletingVehicleDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15  Oops");
            builder.setMessage("Sorry, we couldn't delete your vehicle. Please check your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.ok, null);
            mErrorDeletingVehicleDialog = builder.create();
        }
        mErrorDeletingVehicleDialog.show();
    }

    private void makePrimaryVehicle(Vehicle vehicle) {
        // Set before the request so a failure message arriving later is known to come from this
        // screen.
        mSettingPrimaryVehicle = true;

        mSystemActivityDialog.showUpdating(true);

        Vehicles.get().makePrimary(getActivity(), vehicle);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetPrimaryVehicleMessage(Vehicles.SetPrimaryVehicleMessage setPrimaryVehicleMessage) {
        mSystemActivityDialog.hide();

        updateOptionMenuItems();

        updateUI();

        // Cleared after the UI update so a later failure not started here shows no dialog.
        mSettingPrimaryVehicle = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToSetPrimaryVehicleMessage(Vehicles.FailedToSetPrimaryVehicleMessage failedToSetPrimaryVehicleMessage) {
        mSystemActivityDialog.hide();

        updateOptionMenuItems();

        updateUI();

        // Only show the error if this fragment asked for the change
        if (mSettingPrimaryVehicle) {
            if (mErrorSettingPrimaryVehicleDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("\uD83D\uDE15  Oops");
                builder.setMessage("Sorry, we couldn't update your primary vehicle. Please check your Internet connection and try again.");
                builder.setPositiveButton(android.R.string.ok, null);
                mErrorSettingPrimaryVehicleDialog = builder.create();
            }
            mErrorSettingPrimaryVehicleDialog.show();
        }

        // Cleared on both outcomes, ready for the next request.
        mSettingPrimaryVehicle = false;
    }

    private void updateOptionMenuItems() {

        if (mAddVehicleMenuItem != null) {
            // The add item is disabled while a fetch runs or before Vehicles has an updated date;
            // before the first successful response getUpdatedDate() is null, so it stays disabled.
            if ((Vehicles.get().getUpdatedDate() == null) || (Vehicles.get().isGettingVehicles())) {
                mAddVehicleMenuItem.setEnabled(false);
                mAddVehicleMenuItem.setIcon(R.drawable.ic_add_disabled);
            } else {
                mAddVehicleMenuItem.setEnabled(true);
                mAddVehicleMenuItem.setIcon(R.drawable.ic_add);
            }
        }
    }

    private void setTitle() {
        // Also guards against a fragment detached from its activity, where getActivity() returns
        // null.
        if (updateMeFragment()) {
            if (getActivity() != null) {
                getActivity().setTitle("Vehicles");
            }
        }
    }

    /**
     * The progress and empty-text state is set first, then the list rows are rebuilt from the
     * current vehicles.
     */
    public void updateUI() {
        updateProgressBar();

        updateAdapter();
    }

    private void updateProgressBar() {
        // During a fetch, existing rows stay visible without the central bar: a refresh with two
        // vehicles hides the bar, while a first load with zero vehicles shows it.
        if (Vehicles.get().isGettingVehicles()) {
            // Change notice
            mEmptyListTextView.setText("");

            if (Vehicles.get().getVehicles().size() > 0) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            }
            else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        }
        else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            // Once the fetch is over, the empty text is cleared whenever vehicles exist and chosen
            // otherwise.
            if (Vehicles.get().getVehicles().size() > 0) {
                // Change notice
                mEmptyListTextView.setText("");
            } else {
                // With no vehicles, a stored fetch error shows the connection hint; without one,
                // the invitation to add a vehicle is shown.
                if (Vehicles.get().getErrorGettingVehicles() != null) {
                    mEmptyListTextView.setText("\uD83D\uDE15  Check your Internet connection");
                }
                else {
                    mEmptyListTextView.setText("\uD83D\uDE97  Got a vehicle? Add it!");
                }
            }
        }
    }

    private void updateAdapter() {
        // Skips all work when the fragment is not attached.
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;

                if (mAdapter == null) {
                    // The adapter is created once and later handed the current list from Vehicles.
                    mAdapter = new VehicleAdapter(Vehicles.get().getVehicles());
                }
                else {
                    mAdapter.setVehicles(Vehicles.get().getVehicles());
                }

                // Setting the adapter again, even the same one, makes the RecyclerView drop and
                // rebind every row; no notify call is used, so this is what shows list changes.
                mRecyclerView.setAdapter(mAdapter);
            }
            else {
                // Deferred until onAnimationEnd sees this flag.
                mRefreshAdapter = true;
            }
        }
    }

    private void showVehicleOptions() {
        if (mSelectedVehicle != null) {
            // The sheet is built once and reused; its click listeners read mSelectedVehicle when
            // clicked, so they act on the latest selection.
            if (mVehicleOptionsDialog == null) {
                // The RecyclerView is passed only for layout parameters; the view is not attached
                // to it.
                View view = getLayoutInflater().inflate(R.layout.dialog_bottom_sheet, mRecyclerView, false);

                mViewEPADataLayout = (LinearLayout) view.findViewById(R.id.option1_layout);
                mMakePrimaryVehicleLayout = (LinearLayout) view.findViewById(R.id.option2_layout);
                LinearLayout deleteLayout = (LinearLayout) view.findViewById(R.id.option3_layout);

                mViewEPADataLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mVehicleOptionsDialog.hide();

                        Intent epaDataIntent = new Intent(Intent.ACTION_VIEW);
                        // Builds a view intent whose address ends with the selected vehicle's EPA
                        // id, and the system opens a matching app for it.
                        epaDataIntent.setData(Uri.parse("https://www.fueleconomy.gov/m/m.do?action=vehicles&id=" + mSelectedVehicle.getEpaId()));
                        startActivity(epaDataIntent);
                    }
                });

                mMakePrimaryVehicleLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mVehicleOptionsDialog.hide();

                        // The sheet is hidden before the request so the updating dialog can show
                        // in its place.
                        makePrimaryVehicle(mSelectedVehicle);
                    }
                });

                deleteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mVehicleOptionsDialog.hide();

                        checkToDeleteVehicle();
                    }
                });

                TextView headerTextView = (TextView) view.findViewById(R.id.header_textview);
                TextView option1TextView = (TextView) view.findViewById(R.id.option1_textview);
                TextView option2TextView = (TextView) view.findViewById(R.id.option2_textview);
                TextView option3TextView = (TextView) view.findViewById(R.id.option3_textview);

                ImageView option1ImageView = (ImageView) view.findViewById(R.id.option1_imageview);
                ImageView option2ImageView = (ImageView) view.findViewById(R.id.option2_imageview);
                ImageView option3ImageView = (ImageView) view.findViewById(R.id.option3_imageview);

                headerTextView.setText("Options");
                option1TextView.setText("View EPA Data");
                option2TextView.setText("Make Primary Vehicle");
                option3TextView.setText("Delete");

                int blackColor = ResourcesCompat.getColor(getResources(), R.color.colorBlack, null);

                option1ImageView.setImageResource(R.drawable.ic_view);
                option1ImageView.setColorFilter(blackColor, PorterDuff.Mode.SRC_IN);

                option2ImageView.setImageResource(R.drawable.ic_checkmark);
                option2ImageView.setColorFilter(blackColor, PorterDuff.Mode.SRC_IN);

                option3ImageView.setImageResource(R.drawable.ic_action_delete);
                option3ImageView.setColorFilter(blackColor, PorterDuff.Mode.SRC_IN);

                // The sheet can only be created with an activity as its context.
                if (getActivity() != null) {
                    mVehicleOptionsDialog = new BottomSheetDialog(getActivity());
                    mVehicleOptionsDialog.setContentView(view);
                }
            }

            // Visibility is set on every show because the sheet is reused: a primary vehicle hides
            // the make-primary option.
            if (!mSelectedVehicle.isPrimary()) {
                mMakePrimaryVehicleLayout.setVisibility(View.VISIBLE);
            }
            else {
                mMakePrimaryVehicleLayout.setVisibility(View.GONE);
            }

            // The EPA option needs both ids above zero; a vehicle with vehicleId 0 or epaId 0
            // hides it.
            if ((mSelectedVehicle.getVehicleId() > 0) && (mSelectedVehicle.getEpaId() > 0)) {
                mViewEPADataLayout.setVisibility(View.VISIBLE);
            }
            else {
                mViewEPADataLayout.setVisibility(View.GONE);
            }

            mVehicleOptionsDialog.show();
        }
    }

    private void showAddVehicle() {
        VehicleAddFragment fragment = VehicleAddFragment.newInstance();

        // The host is cast to BottomNavActivity, whose changeFragment swaps in the add-vehicle
        // screen.
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.changeFragment(fragment);
        }
    }

    /**
     * Each row's whole item view is clickable through this holder; the default onClick does
     * nothing, and only vehicle rows override it.
     */
    private abstract class VehicleHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private VehicleHolder(LayoutInflater inflater, ViewGroup parent, int layoutResId) {
            super(inflater.inflate(layoutResId, parent, false));

            itemView.setOnClickListener(this);
        }
        @Override
        public void onClick(View view) {}
    }

    /**
     * Holds the row's vehicle for the tap and swipe paths and the foreground view that the swipe
     * callback moves.
     */
    private class TitleImageViewHolder extends VehicleHolder {
        private View mForegroundView;
        private TextView mTitleTextView;
        private ImageView mCheckImageView;

        private Vehicle mVehicle;

        private TitleImageViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_image);

            mForegroundView = itemView.findViewById(R.id.view_foreground);

            mTitleTextView = (TextView) itemView.findViewById(R.id.title_textview);

            mCheckImageView = (ImageView) itemView.findViewById(R.id.image_imageview);
            mCheckImageView.setImageResource(R.drawable.ic_checkmark);
            // The checkmark is tinted with the primary color and starts hidden; bind shows it only
            // for the primary vehicle.
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);

            mCheckImageView.setVisibility(View.INVISIBLE);
        }

        private void bind(Vehicle vehicle) {
            // A null vehicle leaves the holder's previous title, checkmark and mVehicle as they
            // were.
            if (vehicle != null) {
                mVehicle = vehicle;

                mTitleTextView.setText(mVehicle.getName());

                if (mVehicle.isPrimary()) {
                    mCheckImageView.setVisibility(View.VISIBLE);
                }
                else {
                    // Hidden explicitly because holders are recycled, and a reused row could
                    // otherwise keep the checkmark of a primary vehicle.
                    mCheckImageView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Records the tapped vehicle so the options sheet and its actions work on it.
            mSelectedVehicle = mVehicle;

            showVehicleOptions();
        }
    }

    private class FooterViewHolder extends VehicleHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);

            // Must come after the base constructor: setOnClickListener there makes the view
            // clickable, and this turns that back off for the footer.
            itemView.setClickable(false);
        }

        private void bind() {

        }
    }

    /**
     * Rows are built from a list taken from Vehicles, plus one footer row after the vehicles.
     */
    private class VehicleAdapter extends RecyclerView.Adapter<VehicleHolder> {
        private List<Vehicle> mVehicles;

        private VehicleAdapter(List<Vehicle> vehicles) {
            mVehicles = vehicles;
        }

        @Override
        public int getItemCount() {
            // The extra row is the footer: two vehicles give three rows, with positions 0 and 1
            // for vehicles and 2 for the footer, and an empty list still has the footer.
            return mVehicles.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            int ret;

            if (position < mVehicles.size()) {
                ret = RECYCLER_VIEW_TYPE_TITLE;
            }
            else {
                ret = RECYCLER_VIEW_TYPE_FOOTER;
            }

            return ret;
        }

        @Override
        public VehicleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            VehicleHolder ret;

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            switch (viewType) {
                case RECYCLER_VIEW_TYPE_FOOTER:
                    ret = new FooterViewHolder(inflater, parent);
                    break;
                case RECYCLER_VIEW_TYPE_TITLE:
                // Any unknown type falls back to a vehicle row.
                default:
                    ret = new TitleImageViewHolder(inflater, parent);
                    break;
            }

            return ret;
        }

        @Override
        public void onBindViewHolder(VehicleHolder holder, int position) {
            // Uses the same position test as getItemViewType, so each cast matches the holder type
            // that onCreateViewHolder made for the position.
            if (position < mVehicles.size()) {
                Vehicle vehicle = mVehicles.get(position);

                ((TitleImageViewHolder) holder).bind(vehicle);
            }
            else {
                ((FooterViewHolder) holder).bind();
            }
        }

        /**
         * Only swaps the list reference with no notify call; updateAdapter's setAdapter call is
         * what makes the rows show the new list.
         */
        void setVehicles(List<Vehicle> vehicles) {
            mVehicles = vehicles;
        }
    }
}
