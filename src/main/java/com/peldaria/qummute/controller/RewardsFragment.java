/*
 * Shows a rewards screen that lists rewards from the shared Rewards store in a RecyclerView and,
 * unless branding uses entertainment, also plots their locations on a Google map. On resume it may
 * first send the user to the password screen, the profile, a preselected reward or a preselected
 * category. Otherwise it shows a loading dialog, fetches the profile when logged in, then the
 * rewards, then the welcome regions for branded logged-out users. EventBus messages on the main
 * thread drive each next step, and each completion calls updateUI to refresh the title, progress
 * bar, adapter and map. Three adapters cover the logged-out preview grid, the plain reward list,
 * and the category list built into mListItems.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.LocationServices;
import com.peldaria.qummute.model.Reward;
import com.peldaria.qummute.model.RewardLocation;
import com.peldaria.qummute.model.Rewards;
import com.peldaria.qummute.model.RewardsCriteria;
import com.peldaria.qummute.model.SpecialLocation;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.model.WelcomeRegions;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.DividerItemHorizontalLine;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.LocationInfoWindow;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements OnMapReadyCallback because the MapView hands back its GoogleMap later, through
 * onMapReady. Implements the info window listener so the overlay's More button can open the reward
 * behind the selected marker.
 */
public class RewardsFragment extends BaseFragment implements OnMapReadyCallback,
        LocationInfoWindow.LocationInfoWindowListener {
    /**
     * Used both as the log tag for every Log.d call here and as the value returned by getTAG.
     */
    public static final String TAG = "QM_RewardsFragment";
    public static final int FRAGMENT_CONTAINER_TYPE = 1;
    /**
     * Bundle keys written by newInstance and read back by onCreate. Both sides must use the same
     * constant, or the preselection is silently lost and the fields keep their defaults.
     */
    private static final String ARGUMENT_PRESELECTED_REWARD_ID = "preselected_reward_id";
    private static final String ARGUMENT_PRESELECTED_CATEGORY_ID = "preselected_category_id";
    private static final String ARGUMENT_GOTO_REWARD = "goto_reward";
    /**
     * Reward to open after resume when mGotoReward is set and the user is logged in. Only values
     * above zero trigger it. showReward sets it to -1, so the jump happens at most once.
     */
    private int mPreselectedRewardId;
    /**
     * Category id taken from the arguments. onResume copies it into the shared criteria only when
     * it is one of the ids 200 to 206, then sets it to 0 so later resumes do not override a
     * category the user picked.
     */
    private int mPreselectedCategoryId;
    private boolean mGotoReward;
    /**
     * Shared by every reward row's mobile icon. Each tap with an attached activity replaces it
     * with a dialog bound to that row's reward, and the Redeem button hides it before opening the
     * reward.
     */
    private AlertDialog mExplainMobileIconDialog;
    /**
     * The layout managers and adapters are created lazily in updateAdapter and kept for the
     * fragment's life. Switching between logged-in and logged-out states therefore reattaches the
     * existing instances instead of building new ones.
     */
    private GridLayoutManager mGridLayoutManager;
    private LinearLayoutManager mLinearLayoutManager;
    private RewardAdapter mAdapter;
    private RewardPreviewAdapter mPreviewAdapter;
    private NewRewardAdapter mNewAdapter;
    /**
     * Captured in onPrepareOptionsMenu. They stay null until the menu is prepared, which is why
     * updateOptionMenuItems does nothing before then.
     */
    private MenuItem mRefineItem;
    private MenuItem mListViewItem;
    private MenuItem mMapViewItem;
    /**
     * Null until onMapReady runs. updateMap and showDefaultMap skip their work while it is null.
     */
    private GoogleMap mMap;
    private MapView mMapView;
    private boolean mUpdatedListItems;
    private DividerItemHorizontalLine mDividerItemHorizontalLine;
    /**
     * Marker whose info window is open. Marker clicks set it. Map clicks, info window closes,
     * camera moves on SpecialLocation markers, and switching to the list clear it. The camera idle
     * and cancel listeners read it to reposition the overlay.
     */
    private Marker mSelectedMarker;
    private LocationInfoWindow mLocationMarkerInfoWindow;
    /**
     * Pool of markers reused across updateMap calls. Every marker is hidden first, then the first
     * N are retagged and shown. New markers are added only when the pool runs short, so the list
     * never shrinks.
     */
    private List<Marker> mMapMarkers;
    /**
     * Built fresh in onCreate and compared with the shared criteria to choose the plain or the
     * highlighted refine icon.
     */
    private RewardsCriteria mDefaultCriteria;
    /**
     * While an enter or exit animation runs, updateAdapter only sets mRefreshAdapter. The
     * animation end listener then runs the deferred update, and updateAdapter clears the flag
     * again.
     */
    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;
    /**
     * Set from outside through setGotoProfile. onResume opens the profile once when it is set, and
     * showProfile clears it.
     */
    private boolean mGotoProfile;
    private Picasso mPicasso;
    // Whether any reward locations are shown on the map
    private boolean mLocationsOnMap;
    /**
     * Created on first need and reused, so later notices call show on the same Toast object.
     */
    private Toast mLocationsOnMapToast;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Start time for the elapsed-seconds log lines. It is reset by each profile fetch, each
     * refresh and each section rebuild, so a logged time covers only the latest of these.
     */
    private Date mTestTimer;
    /**
     * Reward handed to showReward or to the join dialog. It may be a bare Reward that holds only
     * an id, as in the preselected-reward path of onResume.
     */
    private Reward mSelectedReward;
    private RecyclerView mRecyclerView;
    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;
    private SystemActivityDialog mSystemActivityDialog;
    private AlertDialog mRewardInfoJoinDialog;
    /**
     * Flat row list for the category adapter. It mixes Integer markers for the headers and the
     * footer with CategoryItem and Reward objects. It is created only when branding uses
     * entertainment, and it is refilled in place so the adapter's reference stays valid.
     */
    private List<Object> mListItems;
    /**
     * Per-category caches. Each stays null until its category is first shown after a fetch.
     * onGotRewardsDoneMessage nulls them all so the next build filters the fresh rewards again.
     */
    private List<Reward> mFeaturedRewards;
    private List<Reward> mDrawingsRewards;
    private List<Reward> mDiningRewards;
    private List<Reward> mActivitiesRewards;
    private List<Reward> mShoppingRewards;
    private List<Reward> mServicesRewards;
    private List<Reward> mOnlineRewards;
    private List<CategoryItem> mCategoryItems;
    /**
     * Integer markers stored in mListItems. NewRewardAdapter maps them to the RECYCLER_VIEW_TYPE_
     * values below. The two ranges differ, so a marker and a view type cannot stand in for each
     * other.
     */
    private static final int HEADER_CATEGORY = 10;
    private static final int HEADER_REWARDS = 11;
    private static final int FOOTER = 12;
    private static final int LIST_ITEM_REWARD = 9;
    /**
     * View types shared by the three adapters. In each adapter an unmatched type falls to a footer
     * holder in the default branch of onCreateViewHolder.
     */
    private static final int RECYCLER_VIEW_TYPE_CATEGORY = 13;
    private static final int RECYCLER_VIEW_TYPE_NEW_REWARD = 14;
    private static final int RECYCLER_VIEW_TYPE_HEADER_CATEGORY = 15;
    private static final int RECYCLER_VIEW_TYPE_HEADER_REWARD = 16;
    private static final int RECYCLER_VIEW_TYPE_REWARD = 17;
    private static final int RECYCLER_VIEW_TYPE_REWARD_PREVIEW = 18;
    private static final int RECYCLER_VIEW_TYPE_HEADER_PREVIEW = 19;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 20;

    /**
     * Packs the three launch options into the arguments bundle so they survive re-creation of the
     * fragment. onCreate reads them back under the same keys.
     */
    public static RewardsFragment newInstance(boolean gotoReward, int preselectedRewardId, int preselectedCategoryId) {
        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_GOTO_REWARD, gotoReward);
        args.putInt(ARGUMENT_PRESELECTED_REWARD_ID, preselectedRewardId);
        args.putInt(ARGUMENT_PRESELECTED_CATEGORY_ID, preselectedCategoryId);

        RewardsFragment fragment = new RewardsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional. Without them the preselection fields keep their defaults of
        // false and 0, which onResume treats as nothing to preselect.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mGotoReward = arguments.getBoolean(ARGUMENT_GOTO_REWARD);
            mPreselectedRewardId = arguments.getInt(ARGUMENT_PRESELECTED_REWARD_ID);
            mPreselectedCategoryId = arguments.getInt(ARGUMENT_PRESELECTED_CATEGORY_ID);
        }

        mDefaultCriteria = new RewardsCriteria(getActivity());

        // Only entertainment branding uses the category list, so the category items and mListItems
        // exist only then. The ids 200 to 206 here must match the switches in onResume,
        // sortNewRewards, updateSectionsAndTitle and the header binding.
        if (Branding.get(getActivity()).isUseEntertainment()) {
            mCategoryItems = new ArrayList<>();
            mCategoryItems.add(new CategoryItem(200, "Featured", R.drawable.ic_list_rewards_featured));
            mCategoryItems.add(new CategoryItem(201, "Drawings", R.drawable.ic_list_rewards_drawings));
            mCategoryItems.add(new CategoryItem(202, "Dining", R.drawable.ic_list_rewards_dining));
            mCategoryItems.add(new CategoryItem(203, "Activities", R.drawable.ic_list_rewards_activities));
            mCategoryItems.add(new CategoryItem(204, "Shopping", R.drawable.ic_list_rewards_shopping));
            mCategoryItems.add(new CategoryItem(205, "Services", R.drawable.ic_list_rewards_services));
            mCategoryItems.add(new CategoryItem(206, "Online", R.drawable.ic_list_rewards_online));

            mListItems = new ArrayList<>();
        }

        if (getActivity() != null) {
            // Each fragment builds its own Picasso instance. onDestroy shuts it down and nulls the
            // field.
            mPicasso = new Picasso.Builder(getActivity()).build();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Registered here and unregistered in onDestroyView, so the EventBus handlers below run
        // only while the view exists. EventBus throws if the same subscriber registers twice, so
        // the calls must stay paired.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_rewards, container, false);

        RelativeLayout relativeLayout = view.findViewById(R.id.relative_layout);

        mMapView = view.findViewById(R.id.map_view);
        // MapView needs its lifecycle forwarded. onCreate is passed here, and the onStart,
        // onResume, onPause, onStop, onSaveInstanceState, onLowMemory and onDestroy overrides
        // below pass the other events on.
        mMapView.onCreate(savedInstanceState);
        // The map arrives later through onMapReady. The view starts hidden because the list is the
        // first view shown.
        mMapView.getMapAsync(this);
        mMapView.setVisibility(View.INVISIBLE);

        matchActivityBackgroundColor(view);

        // Overlay that shows details for the selected marker, placed in the screen's relative
        // layout and reporting its button taps back to this fragment.
        mLocationMarkerInfoWindow = new LocationInfoWindow(getActivity(), relativeLayout, false);
        mLocationMarkerInfoWindow.setLocationInfoWindowListener(this);

        mRecyclerView = view.findViewById(R.id.recycler_view);
        mRecyclerView.setVisibility(View.VISIBLE);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        // A pull starts a refresh only when no fetch is running. If a fetch is running, the pull
        // spinner is stopped only while the central progress bar shows. Otherwise it stays until
        // that fetch's done or failed message clears it.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!Rewards.get(getActivity()).isGettingRewards()) {
                    refreshRewards();
                } else {
                    if (mRecyclerProgressBar != null && mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        });

        mSystemActivityDialog = new SystemActivityDialog(getActivity());
        mEmptyListTextView = view.findViewById(R.id.empty_text_view);

        mRecyclerProgressBar = view.findViewById(R.id.progress_bar);
        // Visible from the start. updateProgressBar decides its state once rewards have been asked
        // for.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Only a real animation resource, with nextAnim above zero, gets the listener that tracks
        // mFragmentAnimating. With no animation the default is returned, the flag stays false, and
        // updateAdapter runs at once.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    mFragmentAnimating = false;

                    // An adapter update that arrived mid-animation was deferred by setting
                    // mRefreshAdapter. It runs now, once the animation has ended.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }
            });
            return animation;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The overlay gets the map before the null check, so it receives null as well if no map
        // was supplied.
        mLocationMarkerInfoWindow.setMap(mMap);

        if (mMap != null) {
            // Turns off the toolbar, the indoor picker, the my-location button, the compass, tilt
            // and rotation. This leaves pan and zoom as the main gestures.
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setCompassEnabled(false);
            mMap.getUiSettings().setTiltGesturesEnabled(false);
            mMap.getUiSettings().setRotateGesturesEnabled(false);

            // Show the user's location
            if (LocationServices.servicesEnabled(getActivity())) {
                mMap.setMyLocationEnabled(true);
            }

            // Set mMap info window adapter
            mMap.setInfoWindowAdapter(new LocationInfoWindowAdapter());

            // Returning true consumes the click. This stops the map's default of moving the camera
            // to the marker and opening its own window, and the window is opened explicitly here
            // instead.
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    mSelectedMarker = marker;
                    mSelectedMarker.showInfoWindow();
                    return true;
                }
            });

            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Tapping empty map drops the selection, so the next camera idle event does
                    // not reopen the overlay.
                    mSelectedMarker = null;
                }
            });

            mMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
                @Override
                public void onInfoWindowClose(Marker marker) {
                    // When the window closes, the selection is cleared and the overlay is hidden
                    // too, so the two stay in step.
                    mSelectedMarker = null;
                    hideLocationMarkerInfoWindow();
                }
            });

            mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int i) {
                    // Hide the marker info window as soon as the map moves since it has to move around as well.
                    if (mSelectedMarker != null && mSelectedMarker.getTag() instanceof SpecialLocation) {
                        mSelectedMarker.hideInfoWindow();
                        mSelectedMarker = null;
                    }

                    // Hide and show location info window around the map moving, it will update to the new mSelectedMarker's location
                    hideLocationMarkerInfoWindow();
                }
            });

            mMap.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {
                @Override
                public void onCameraMoveCanceled() {
                    // A cancelled move and an idle camera both reshow the overlay at the selected
                    // marker's new screen position. With no selection showLocationMarkerInfoWindow
                    // does nothing.
                    showLocationMarkerInfoWindow(mSelectedMarker);
                }
            });

            mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    showLocationMarkerInfoWindow(mSelectedMarker);
                }
            });

            // Move the mMap camera to location
            showDefaultMap();

            // Draws markers for rewards that are already loaded, since the map can become ready
            // after the first fetch has finished.
            updateMap();
        }
    }

    @Override
    public void onSelectLocationInfoWindowInfoButton() {
    }

    @Override
    public void onSelectLocationInfoWindowMoreButton() {
        if (mSelectedMarker != null) {
            Object object = mSelectedMarker.getTag();
            if (object instanceof RewardLocation) {
                RewardLocation rewardLocation = (RewardLocation) object;
                mSelectedReward = rewardLocation.getReward();
                showReward();
            }
        }
    }

    /**
     * Maps asks getInfoWindow first and uses getInfoContents only if that returns null.
     * getInfoWindow always returns its inflated view here, so getInfoContents is never used.
     */
    class LocationInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private View mInfoWindow;
        private TextView mTitleTextView;
        private TextView mSubtitleTextView;
        private ImageView mLeftImageView;
        private ImageView mRightImageView;

        @Override
        public View getInfoWindow(Marker marker) {
            // Inflate mInfoWindow layout
            mInfoWindow = getLayoutInflater().inflate(R.layout.map_info_location, mMapView, false);

            mTitleTextView = mInfoWindow.findViewById(R.id.offer_text_view);
            mSubtitleTextView = mInfoWindow.findViewById(R.id.value_text_view);
            mLeftImageView = mInfoWindow.findViewById(R.id.left_image_view);
            mRightImageView = mInfoWindow.findViewById(R.id.right_image_view);

            // The inflated view is filled by LocationInfoWindow, which also updates and shows its
            // own overlay for mSelectedMarker. The map draws the returned view as a static image,
            // so live content belongs in the overlay.
            mLocationMarkerInfoWindow.setupLocationInfoWindow(mTitleTextView, mSubtitleTextView, mLeftImageView, mRightImageView);
            mLocationMarkerInfoWindow.updateLocationInfoWindow(marker, mTitleTextView, mSubtitleTextView, mLeftImageView, mRightImageView);
            mLocationMarkerInfoWindow.updateLocation(mSelectedMarker);
            showLocationMarkerInfoWindow(mSelectedMarker);

            return mInfoWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (updateRewardsFragment()) {

            // Resume mMapView
            if (mMapView != null) {
                mMapView.onResume();
            }

            setTitle();

            if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isPasswordExpired()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                // Not cancelable, so the only way out of the dialog is OK, which switches to the
                // password screen.
                dialog.setCancelable(false);
                dialog.setTitle("Change Password");
                dialog.setMessage("Please update your password before continuing.");
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        showPassword();
                    }
                });
                dialog.show();
            } else if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isProfileExpired()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                // Not cancelable, so the user must go to the profile before using the rewards
                // list.
                dialog.setCancelable(false);
                dialog.setTitle("Update Profile");
                dialog.setMessage("We periodically require members to update their profile to ensure their information is correct.\n\n" +
                        "Before continuing, please check the information in your profile and re-save it.");
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        showProfile();
                    }
                });
                dialog.show();
            } else if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isVerifyEmail()) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                // Not cancelable, and its only button opens the profile.
                dialog.setCancelable(false);
                dialog.setTitle("Verify Your Account");
                dialog.setMessage("We recently sent you an email with a link that you must click on in order to verify your account." +
                        " Please check your email and click the link before continuing.\n\n" +
                        "For additional details regarding your email verification, you can view your profile.");
                dialog.setPositiveButton("Go to Profile", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        showProfile();
                    }
                });
                dialog.show();
            } else if (User.get(getActivity()).isLoggedIn() && mGotoReward && mPreselectedRewardId > 0) {
                // The jump is posted after
                // Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT rather than run inside
                // onResume. A bare Reward holding only the id is built, and showReward looks up
                // any stored copy by that id.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSelectedReward = new Reward();
                        mSelectedReward.setRewardId(mPreselectedRewardId);
                        showReward();
                    }
                }, Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);
            } else if (mGotoProfile && User.get(getActivity()).isLoggedIn()) {
                // Posted with the same delay as the reward jump. showProfile clears mGotoProfile,
                // so the profile opens once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showProfile();
                    }
                }, Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);
            } else {
                // Only the ids 200 to 206 are copied into the shared criteria. Resetting the field
                // to 0 makes the preselection apply once, and other values are left in the field
                // untouched.
                switch (mPreselectedCategoryId) {
                    case 200:
                    case 201:
                    case 202:
                    case 203:
                    case 204:
                    case 205:
                    case 206:
                        Rewards.get(getActivity()).getCriteria().setCategoryId(mPreselectedCategoryId);
                        mPreselectedCategoryId = 0;
                        break;
                }
                // Shows the state already held by Rewards at once, before the fetch chain below
                // starts.
                updateUI();

                // Fetch users profile in order to get up-to-date status
                fetchUsersProfile();

                // See if they haven't setup their account
                if (User.get(getActivity()).isLoggedIn() && !User.get(getActivity()).isAccountSetup()) {
                    // The dialog is only built while attached to an activity. It is cancelable,
                    // unlike the dialogs above.
                    if (getActivity() != null) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle("Your Profile");
                        dialog.setMessage("Please complete your profile to see all of your local rewards.");
                        dialog.setPositiveButton("Profile", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                showProfile();
                            }
                        });
                        dialog.show();
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pause the mMapView
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Start the mMapView
        if (mMapView != null) {
            mMapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop the mMapView
        if (mMapView != null) {
            mMapView.onStop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the mMapView instance state
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Low memory the mMapView
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Destroy the mMapView
        if (mMapView != null) {
            mMapView.onDestroy();
        }

        // Release the image loader's threads and cache
        if (mPicasso != null) {
            mPicasso.shutdown();
            mPicasso = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the register call in onCreateView, so a re-created view registers again
        // without a double registration.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public int getFragmentContainerType() {
        return FRAGMENT_CONTAINER_TYPE;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu before inflating so items from earlier inflations are not duplicated.
        if (menu != null) {
            menu.clear();
        }

        inflater.inflate(R.menu.rewards_options, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Looked up each time the menu is prepared, so the fields always point at the live items
        // before their visibility is set.
        mRefineItem = menu.findItem(R.id.refine_item);
        mListViewItem = menu.findItem(R.id.list_item);
        mMapViewItem = menu.findItem(R.id.map_item);

        updateOptionMenuItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the three handled items and false for any other item.
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.refine_item:
                showCriteria();
                break;
            case R.id.list_item:
                // After switching views the menu is updated, so only the toggle for the hidden
                // view shows.
                showRecyclerView();
                updateOptionMenuItems();
                break;
            case R.id.map_item:
                showMapView();
                updateOptionMenuItems();
                break;
            default:
                consumed = false;
                break;
        }

        return consumed;
    }

    private void fetchUsersProfile() {
        // Starts the load chain behind a loading dialog, which each completion handler hides.
        mSystemActivityDialog.showLoading(false);

        mTestTimer = new Date();

        // A logged-in user fetches the profile first, and onGotProfileMessage or
        // onFailedToGetProfileMessage continues to fetchRewards either way. A logged-out user goes
        // straight to the rewards.
        if (User.get(getActivity()).isLoggedIn()) {
            Log.d(TAG, "Start fetching users profile");
            User.get(getActivity()).fetchProfile(getActivity());
        } else {
            fetchRewards();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotProfileMessage(User.GotProfileMessage message) {
        // Logs elapsed seconds: a start 2350 ms earlier gives 2350 / 1000.0 = 2.35.
        Log.d(TAG, "Done fetching users profile: " + (((double) (new Date().getTime() - mTestTimer.getTime()) / 1000.0)));

        fetchRewards();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetProfileMessage(User.FailedToGetProfileMessage message) {
        Log.d(TAG, "Done fetching users profile: " + (((double) (new Date().getTime() - mTestTimer.getTime()) / 1000.0)));

        // A failed profile fetch still goes on to load rewards, so the list does not depend on the
        // profile.
        fetchRewards();
    }

    private void fetchRewards() {
        Log.d(TAG, "Start fetching rewards");

        // The result comes back as GotRewardsDoneMessage or FailedToGetRewardsMessage, handled
        // below.
        Rewards.get(getActivity()).fetchRewards(getActivity());
    }

    private void refreshRewards() {
        mTestTimer = new Date();
        Log.d(TAG, "Start refreshing rewards");

        // Sends the same done and failed messages as fetchRewards, so a pull refresh finishes
        // through the same handlers.
        Rewards.get(getActivity()).refreshRewards(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotRewardsDoneMessage(Rewards.GotRewardsDoneMessage message) {
        Log.d(TAG, "Done fetching rewards: " + (((double) (new Date().getTime() - mTestTimer.getTime()) / 1000.0)));

        if (User.get(getActivity()).isLoggedIn()) {
            mSwipeRefreshLayout.setRefreshing(false);

            if (Branding.get(getActivity()).isUseEntertainment()) {
                // Dropping every category cache makes updateSectionsAndTitle filter the new
                // rewards for the current category, and the others on their first use.
                mFeaturedRewards = null;
                mDrawingsRewards = null;
                mDiningRewards = null;
                mActivitiesRewards = null;
                mShoppingRewards = null;
                mServicesRewards = null;
                mOnlineRewards = null;

                // Rebuilds the category rows before updateUI, so the adapter update below sees the
                // new items.
                updateSectionsAndTitle();
            }

            mSystemActivityDialog.hide();
            updateOptionMenuItems();
            updateUI();

        } else {
            // A logged-out user only gets the preview list, so the map is hidden.
            showRecyclerView();

            if (Rewards.get(getActivity()).getErrorGettingRewards() == null &&
                    Branding.get(getActivity()).isBranded() &&
                    Branding.get(getActivity()).getOperatingRegionId() > 0) {
                Log.d(TAG, "Start fetching welcome regions");

                // Finishing waits for onGotWelcomeRegionsMessage or
                // onFailedToGetWelcomeRegionsMessage.
                WelcomeRegions.get().fetchRegions(getActivity());
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
                mSystemActivityDialog.hide();
                updateOptionMenuItems();
                updateUI();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetRewardsMessage(Rewards.FailedToGetRewardsMessage message) {
        Log.d(TAG, "Done fetching rewards: " + (((double) (new Date().getTime() - mTestTimer.getTime()) / 1000.0)));

        // Stops the pull spinner and the loading dialog. updateUI then shows the connection
        // message if no rewards remain and an error is recorded.
        mSwipeRefreshLayout.setRefreshing(false);
        mSystemActivityDialog.hide();
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotWelcomeRegionsMessage(WelcomeRegions.GotWelcomeRegionsMessage message) {
        Log.d(TAG, "Done fetching welcome regions: " + (((double) (new Date().getTime() - mTestTimer.getTime()) / 1000.0)));

        // Narrows the loaded rewards to the brand's welcome region before the list and title are
        // updated.
        Rewards.get(getActivity()).filterRewardsForBranding(getActivity());

        mSwipeRefreshLayout.setRefreshing(false);
        mSystemActivityDialog.hide();
        updateUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetWelcomeRegionsMessage(WelcomeRegions.FailedToGetWelcomeRegionsMessage message) {
        Log.d(TAG, "Done fetching welcome regions: " + (((double) (new Date().getTime() - mTestTimer.getTime()) / 1000.0)));

        mSwipeRefreshLayout.setRefreshing(false);
        mSystemActivityDialog.hide();

        // A failure still filters and updates through the success handler. It passes null because
        // that handler never reads its message.
        onGotWelcomeRegionsMessage(null);
    }

    /**
     * Shows the map, and a notice right away if no located rewards are plotted.
     */
    private void showMapView() {
        if (mMapView != null) {
            mMapView.setVisibility(View.VISIBLE);
            showRewardLocationsNotice();
        }

        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(View.INVISIBLE);
        }
    }

    private void showRewardLocationsNotice() {
        // mLocationsOnMap is set only by updateMap. It stays false until the map is ready, so the
        // notice appears if the map is shown before that.
        if (!mLocationsOnMap) {
            if (mLocationsOnMapToast == null) {
                mLocationsOnMapToast = Toast.makeText(getActivity(), "No locations to show on map.", Toast.LENGTH_SHORT);
                mLocationsOnMapToast.setGravity(Gravity.CENTER, 0, 0);
            }
            mLocationsOnMapToast.show();
        }
    }

    private void showRecyclerView() {
        if (mMapView != null) {
            mMapView.setVisibility(View.INVISIBLE);
        }

        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Falls back to RWD_SORT_NAZ when the chosen distance sort needs a home or org location the
     * user lacks, and writes the fallback into the shared criteria. It then re-sorts only the
     * cached list of the current category. Null caches are skipped.
     */
    private void sortNewRewards() {
        if (Rewards.get(getActivity()).getCriteria().getSort() == RewardsCriteria.RWD_SORT_DIST_HOME) {
            if (!User.get(getActivity()).validHomeLocation()) {
                Rewards.get(getActivity()).getCriteria().setSort(RewardsCriteria.RWD_SORT_NAZ);
            }
        } else if (Rewards.get(getActivity()).getCriteria().getSort() == RewardsCriteria.RWD_SORT_DIST_ORG) {
            if (!User.get(getActivity()).validOrgLocation()) {
                Rewards.get(getActivity()).getCriteria().setSort(RewardsCriteria.RWD_SORT_NAZ);
            }
        }

        switch (Rewards.get(getActivity()).getCriteria().getCategoryId()) {
            case 200:
                if (mFeaturedRewards != null) {
                    mFeaturedRewards = Rewards.get(getActivity()).sortNewRewards(mFeaturedRewards);
                }
                break;
            case 201:
                if (mDrawingsRewards != null) {
                    mDrawingsRewards = Rewards.get(getActivity()).sortNewRewards(mDrawingsRewards);
                }
                break;
            case 202:
                if (mDiningRewards != null) {
                    mDiningRewards = Rewards.get(getActivity()).sortNewRewards(mDiningRewards);
                }
                break;
            case 203:
                if (mActivitiesRewards != null) {
                    mActivitiesRewards = Rewards.get(getActivity()).sortNewRewards(mActivitiesRewards);
                }
                break;
            case 204:
                if (mShoppingRewards != null) {
                    mShoppingRewards = Rewards.get(getActivity()).sortNewRewards(mShoppingRewards);
                }
                break;
            case 205:
                if (mServicesRewards != null) {
                    mServicesRewards = Rewards.get(getActivity()).sortNewRewards(mServicesRewards);
                }
                break;
            case 206:
                if (mOnlineRewards != null) {
                    mOnlineRewards = Rewards.get(getActivity()).sortNewRewards(mOnlineRewards);
                }
                break;
        }
    }

    /**
     * A negative distance yields an empty string with no location part. Below 0.1 it converts to
     * feet (0.05 becomes 264 before formatting). Below 5 it shows miles with one digit after the
     * point, otherwise whole miles.
     */
    private String distanceString(double distance, List<Location> locations) {
        StringBuilder builder = new StringBuilder();

        if (distance >= 0) {
            if (distance < 0.1) {
                builder.append(Format.get().numberWithSignificantDigits(distance * 5280, 0));
                builder.append(" ft.");
            } else if (distance < 5) {
                builder.append(Format.get().numberWithSignificantDigits(distance, 1));
                builder.append(" mi.");
            } else {
                builder.append(Format.get().numberWithSignificantDigits(distance, 0));
                builder.append(" mi.");
            }

            // The builder always holds the distance text here, so the bullet separator always
            // comes before the location summary.
            if (locations != null && locations.size() > 0) {
                if (builder.length() > 0) {
                    builder.append(" \u2022 ");
                }

                builder.append(locationString(locations));
            }
        }

        return builder.toString();
    }

    /**
     * The formatted count and " pts" always come first. For 1500 points and two locations the
     * result reads: the formatted 1500, " pts", a bullet, then "Valid at 2 locations".
     */
    private String pointsString(int points, List<Location> locations) {
        StringBuilder builder = new StringBuilder();

        builder.append(Format.get().integer(points));
        builder.append(" pts");

        if (locations != null && locations.size() > 0) {
            if (builder.length() > 0) {
                builder.append(" \u2022 ");
            }

            builder.append(locationString(locations));
        }

        return builder.toString();
    }

    private String dateString(Date date, List<Location> locations) {
        StringBuilder builder = new StringBuilder();

        builder.append(Format.get().dateWithTimeZoneId(date, -1));


        // Location text is added only if the date formatted to something non-empty, so no
        // separator ever stands alone.
        if (locations != null && locations.size() > 0 && builder.length() > 0) {
            builder.append(" \u2022 ");
            builder.append(locationString(locations));
        }

        return builder.toString();
    }

    /**
     * One location gives its formattedDescription. Two or more give "Valid at N locations". A null
     * or empty list gives an empty string.
     */
    private String locationString(List<Location> locations) {
        StringBuilder builder = new StringBuilder();

        if (locations != null && locations.size() > 0) {
            if (locations.size() > 1) {
                builder.append("Valid at ");
                builder.append(Format.get().integer(locations.size()));
                builder.append(" locations");
            } else {
                builder.append(locations.get(0).formattedDescription());
            }
        }

        return builder.toString();
    }

    /**
     * Rebuilds mListItems: the category header, all seven category items, and, if a category is
     * chosen, a rewards header plus that category's rewards, then the footer. Each category list
     * is filtered from the shared rewards only while its cache is null, so repeated calls reuse
     * it.
     */
    private void updateSectionsAndTitle() {
        mTestTimer = new Date();
        List<Object> listItems = new ArrayList<>();

        listItems.add(HEADER_CATEGORY);

        listItems.addAll(mCategoryItems);

        // With category id 0 only the category picker and the footer are listed.
        if (Rewards.get(getActivity()).getCriteria().getCategoryId() != 0) {
            switch (Rewards.get(getActivity()).getCriteria().getCategoryId()) {
                case 200:
                    if (mFeaturedRewards == null) {
                        // Featured takes type 1 rewards that are featured, or else come from
                        // provider Globals.REWARD_PROVIDER_US with at least one location, plus
                        // every type 2 reward.
                        mFeaturedRewards = new ArrayList<>();
                        if (Rewards.get(getActivity()).getRewards().size() > 0) {
                            for (Reward reward : Rewards.get(getActivity()).getRewards()) {
                                if (reward.getRewardType() == 1) {
                                    if (reward.isFeatured()) {
                                        mFeaturedRewards.add(reward);
                                    } else if (reward.getProvider() != null &&
                                            reward.getProvider().getProviderId() == Globals.REWARD_PROVIDER_US &&
                                            reward.getLocations() != null &&
                                            reward.getLocations().size() > 0) {
                                        mFeaturedRewards.add(reward);
                                    }
                                } else if (reward.getRewardType() == 2) {
                                    mFeaturedRewards.add(reward);
                                }
                            }
                            // Sorting runs only when the source had rewards. An empty source
                            // leaves an empty, unsorted cache that is still reused.
                            sortNewRewards();
                        }
                    }
                    listItems.add(HEADER_REWARDS);
                    listItems.addAll(mFeaturedRewards);
                    break;
                case 201:
                    if (mDrawingsRewards == null) {
                        mDrawingsRewards = new ArrayList<>();
                        if (Rewards.get(getActivity()).getRewards().size() > 0) {
                            for (Reward reward : Rewards.get(getActivity()).getRewards()) {
                                // Drawings holds only type 2 rewards, in the order they are found
                                // before sorting.
                                if (reward.getRewardType() == 2) {
                                    mDrawingsRewards.add(reward);
                                }
                            }
                            sortNewRewards();
                        }
                    }
                    listItems.add(HEADER_REWARDS);
                    listItems.addAll(mDrawingsRewards);
                    break;
                case 202:
                    if (mDiningRewards == null) {
                        mDiningRewards = new ArrayList<>();
                        if (Rewards.get(getActivity()).getRewards().size() > 0) {
                            for (Reward reward : Rewards.get(getActivity()).getRewards()) {
                                if (reward.getRewardType() == 1) {
                                    // A type 1 reward joins this list if any of its category ids
                                    // is 1001 and it has locations. The break stops at the first
                                    // match, so a reward is added at most once.
                                    for (Integer categoryId : reward.getCategories()) {
                                        if (categoryId == 1001 && reward.getLocations() != null &&
                                                reward.getLocations().size() > 0) {
                                            mDiningRewards.add(reward);
                                            break;
                                        }
                                    }
                                }
                            }
                            sortNewRewards();
                        }
                    }
                    listItems.add(HEADER_REWARDS);
                    listItems.addAll(mDiningRewards);
                    break;
                case 203:
                    if (mActivitiesRewards == null) {
                        mActivitiesRewards = new ArrayList<>();
                        if (Rewards.get(getActivity()).getRewards().size() > 0) {
                            for (Reward reward : Rewards.get(getActivity()).getRewards()) {
                                if (reward.getRewardType() == 1) {
                                    for (Integer categoryId : reward.getCategories()) {
                                        // Same pattern as above, matching category id 1000 or
                                        // 1004.
                                        if ((categoryId == 1000 ||
                                                categoryId == 1004) &&
                                                reward.getLocations() != null && reward.getLocations().size() > 0) {
                                            mActivitiesRewards.add(reward);
                                            break;
                                        }
                                    }
                                }
                            }
                            sortNewRewards();
                        }
                    }
                    listItems.add(HEADER_REWARDS);
                    listItems.addAll(mActivitiesRewards);
                    break;
                case 204:
                    if (mShoppingRewards == null) {
                        mShoppingRewards = new ArrayList<>();
                        if (Rewards.get(getActivity()).getRewards().size() > 0) {
                            for (Reward reward : Rewards.get(getActivity()).getRewards()) {
                                if (reward.getRewardType() == 1) {
                                    for (Integer categoryId : reward.getCategories()) {
                                        // Same pattern, matching category id 1003, 1005 or 1006.
                                        if ((categoryId == 1003 ||
                                                categoryId == 1005 ||
                                                categoryId == 1006) &&
                                                reward.getLocations() != null && reward.getLocations().size() > 0) {
                                            mShoppingRewards.add(reward);
                                            break;
                                        }
                                    }
                                }
                            }
                            sortNewRewards();
                        }
                    }
                    listItems.add(HEADER_REWARDS);
                    listItems.addAll(mShoppingRewards);
                    break;
                case 205:
                    if (mServicesRewards == null) {
                        mServicesRewards = new ArrayList<>();
                        if (Rewards.get(getActivity()).getRewards().size() > 0) {
                            for (Reward reward : Rewards.get(getActivity()).getRewards()) {
                                if (reward.getRewardType() == 1) {
                                    for (Integer categoryId : reward.getCategories()) {
                                        // Same pattern, matching category id 1002.
                                        if (categoryId == 1002 &&
                                                reward.getLocations() != null && reward.getLocations().size() > 0) {
                                            mServicesRewards.add(reward);
                                            break;
                                        }
                                    }
                                }
                            }
                            sortNewRewards();
                        }
                    }
                    listItems.add(HEADER_REWARDS);
                    listItems.addAll(mServicesRewards);
                    break;
                case 206:
                    if (mOnlineRewards == null) {
                        mOnlineRewards = new ArrayList<>();
                        if (Rewards.get(getActivity()).getRewards().size() > 0) {
                            for (Reward reward : Rewards.get(getActivity()).getRewards()) {
                                if (reward.getRewardType() == 1) {
                                    // Online takes type 1 rewards that have no locations, whatever
                                    // their category ids.
                                    if (reward.getLocations() == null || reward.getLocations().size() == 0) {
                                        mOnlineRewards.add(reward);
                                    }
                                }
                            }
                            sortNewRewards();
                        }
                    }
                    listItems.add(HEADER_REWARDS);
                    listItems.addAll(mOnlineRewards);
                    break;
            }
        }

        listItems.add(FOOTER);

        // Cleared and refilled in place rather than replaced, because NewRewardAdapter holds this
        // same list object.
        mListItems.clear();
        mListItems.addAll(listItems);

    }

    private void setTitle() {
        // A logged-out branded user sees the welcome region's reward count once rewards are
        // filtered for the brand. A logged-in user sees the loaded count, or "No Rewards" after a
        // finished fetch that found none. In every other case the title is "Rewards".
        if (updateRewardsFragment() && getActivity() != null) {
            String title = "Rewards";
            if (!User.get(getActivity()).isLoggedIn()) {
                if (Branding.get(getActivity()).isBranded()
                        && Rewards.get(getActivity()).isFilteredRewardsForBrand()
                        && Rewards.get(getActivity()).getRewards() != null
                        && Rewards.get(getActivity()).getRewards().size() > 0
                        && Branding.get(getActivity()).getWelcomeRegion() != null
                        && Branding.get(getActivity()).getWelcomeRegion().getRewards() != null
                        && Branding.get(getActivity()).getWelcomeRegion().getRewards().size() > 0) {
                    title = Format.get().rewards(Branding.get(getActivity()).getWelcomeRegion().getRewards().size()) + " Rewards";
                }
            } else {
                if (Rewards.get(getActivity()).getRewards() != null && Rewards.get(getActivity()).getRewards().size() > 0) {
                    title = Format.get().rewards(Rewards.get(getActivity()).getRewards().size()) + " Rewards";
                } else if (!Rewards.get(getActivity()).isGettingRewards() && Rewards.get(getActivity()).getUpdatedDate() != null) {
                    title = "No Rewards";
                }
            }
            getActivity().setTitle(title);
        }
    }

    private void updateOptionMenuItems() {
        // Does nothing until the menu is prepared. Everything stays hidden until a fetch has set
        // an updated date.
        if (mRefineItem != null && mMapViewItem != null && mListViewItem != null) {
            if (Rewards.get(getActivity()).getUpdatedDate() != null) {
                // Under entertainment branding the map and list toggles never show. Refine shows
                // only for a logged-in user with a category chosen, because refining applies to a
                // category's list.
                if (Branding.get(getActivity()).isUseEntertainment()) {
                    mMapViewItem.setVisible(false);
                    mListViewItem.setVisible(false);
                    if (User.get(getActivity()).isLoggedIn() && Rewards.get(getActivity()).getCriteria().getCategoryId() != 0) {
                        // The refine icon shows its selected variant whenever the shared criteria
                        // differ from a fresh default criteria.
                        if (mDefaultCriteria.isEqualToRewardsCriteria(Rewards.get(getActivity()).getCriteria())) {
                            mRefineItem.setIcon(R.drawable.ic_refine);
                        } else {
                            mRefineItem.setIcon(R.drawable.ic_refine_selected);
                        }
                        mRefineItem.setVisible(true);
                    } else {
                        mRefineItem.setVisible(false);
                    }
                } else {
                    if (User.get(getActivity()).isLoggedIn()) {
                        if (mDefaultCriteria.isEqualToRewardsCriteria(Rewards.get(getActivity()).getCriteria())) {
                            mRefineItem.setIcon(R.drawable.ic_refine);
                        } else {
                            mRefineItem.setIcon(R.drawable.ic_refine_selected);
                        }
                        mRefineItem.setVisible(true);
                        // With the list visible, any open marker window is closed so it does not
                        // stay on the hidden map. The map toggle is offered, and the list toggle
                        // when the map shows.
                        if (mRecyclerView != null && mRecyclerView.getVisibility() == View.VISIBLE) {
                            if (mSelectedMarker != null) {
                                mSelectedMarker.hideInfoWindow();
                                mSelectedMarker = null;
                            }

                            hideLocationMarkerInfoWindow();

                            mMapViewItem.setVisible(true);
                            mListViewItem.setVisible(false);
                        } else if (mMapView != null && mMapView.getVisibility() == View.VISIBLE) {
                            mMapViewItem.setVisible(false);
                            mListViewItem.setVisible(true);
                        }
                    } else {
                        // A logged-out user cannot refine or switch to the map.
                        mRefineItem.setVisible(false);
                        mMapViewItem.setVisible(false);
                        mListViewItem.setVisible(false);
                    }
                }
            } else {
                mRefineItem.setVisible(false);
                mMapViewItem.setVisible(false);
                mListViewItem.setVisible(false);
            }
        }
    }

    private void updateUI() {
        // Order matters: setTitle and updateProgressBar read the store's current state, and then
        // the rows are rebuilt.
        setTitle();
        updateProgressBar();
        updateAdapter();
        // The map is skipped under entertainment branding, and updateMap tests the same condition
        // itself.
        if (!Branding.get(getActivity()).isUseEntertainment()) {
            updateMap();
        }
    }

    private void updateProgressBar() {
        // While fetching, the central spinner shows only if no rewards are cached yet, so a
        // refresh over existing rows shows just the pull spinner. After fetching, an empty result
        // picks a message: the connection notice when an error is recorded, otherwise one chosen
        // by the criteria type.
        if (Rewards.get(getActivity()).isGettingRewards()) {
            mEmptyListTextView.setText("");
            if (Rewards.get(getActivity()).getRewards().size() > 0) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            if (Rewards.get(getActivity()).getRewards().size() > 0) {
                mEmptyListTextView.setText("");
            } else {
                if (Rewards.get(getActivity()).getErrorGettingRewards() != null) {
                    mEmptyListTextView.setText("\uD83D\uDE15  Check your Internet connection");
                } else {
                    switch (Rewards.get(getActivity()).getCriteria().getType()) {
                        // Type 0 gives the "no rewards or drawings" message to a logged-in user
                        // and nothing to a logged-out one. Type 2 gives "no drawings", and any
                        // other type "no rewards".
                        case 0:
                            if (User.get(getActivity()).isLoggedIn()) {
                                mEmptyListTextView.setText("\uD83D\uDE15  Sorry, no rewards or drawings");
                            } else {
                                mEmptyListTextView.setText("");
                            }
                            break;
                        case 2:
                            mEmptyListTextView.setText("\uD83D\uDE15  Sorry, no drawings");
                            break;
                        default:
                            mEmptyListTextView.setText("\uD83D\uDE15  Sorry, no rewards");
                            break;
                    }
                }
            }
        }
    }

    private void updateMap() {
        // Each located reward location gets one marker, tagged with a RewardLocation so the More
        // button can find its reward. With a pool of 5 and 3 located points, markers 0 to 2 are
        // reused and shown and 3 to 4 stay hidden. With 7 points, 2 new markers are added.
        if (mMapView != null && mMap != null && !Branding.get(getActivity()).isUseEntertainment()) {
            if (mMapMarkers == null) {
                mMapMarkers = new ArrayList<>();
            }

            if (mMapMarkers.size() > 0) {
                for (Marker marker : mMapMarkers) {
                    marker.setVisible(false);
                }
            }

            int markerIndex = 0;
            mLocationsOnMap = false;
            if (Rewards.get(getActivity()).getRewards().size() > 0) {
                for (Reward reward : Rewards.get(getActivity()).getRewards()) {
                    if (reward.getLocations() != null && reward.getLocations().size() > 0) {
                        for (Location location : reward.getLocations()) {
                            if (location.haveLatitudeAndLongitude()) {
                                Marker marker;

                                if (markerIndex >= mMapMarkers.size()) {
                                    // A new marker starts at 0,0 with empty text, and the lines
                                    // after it set its tag, text and position at once.
                                    MarkerOptions markerOptions = new MarkerOptions()
                                            .draggable(false)
                                            .title("")
                                            .snippet("")
                                            .position(new LatLng(0.0, 0.0))
                                            .icon(BitmapDescriptorFactory.fromBitmap(mLocationMarkerInfoWindow.getLocationMarkerIcon()));

                                    marker = mMap.addMarker(markerOptions);
                                    mMapMarkers.add(marker);
                                }

                                marker = mMapMarkers.get(markerIndex);
                                markerIndex += 1;

                                marker.setTag(new RewardLocation(reward, location));
                                marker.setTitle(reward.getName());
                                marker.setSnippet(location.getAddress().getAddress());
                                marker.setPosition(location.getLatLng());
                                marker.setVisible(true);

                                mLocationsOnMap = true;
                            }
                        }
                    }
                }
            }

            // The notice shows only while the map is visible, so updates made behind the list stay
            // silent.
            if (mMapView != null && mMapView.getVisibility() == View.VISIBLE) {
                showRewardLocationsNotice();
            }
        }
    }

    private void updateAdapter() {
        // Does nothing once the fragment is no longer added. A logged-in user gets a linear list
        // with a divider: the category adapter under entertainment branding, or else the flat
        // reward adapter. A logged-out user gets the preview grid without a divider.
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;

                // Create and set adapter to list view
                if (User.get(getActivity()).isLoggedIn()) {
                    if (mLinearLayoutManager == null) {
                        mLinearLayoutManager = new LinearLayoutManager(getActivity());
                    }
                    if (mRecyclerView.getLayoutManager() != mLinearLayoutManager) {
                        mRecyclerView.setLayoutManager(mLinearLayoutManager);
                    }
                    if (Branding.get(getActivity()).isUseEntertainment()) {
                        if (mNewAdapter == null) {
                            mNewAdapter = new NewRewardAdapter(mListItems);
                        }
                        // The adapter is attached the first time. On later calls it gets the
                        // current rows and is notified instead of being reattached.
                        if (mRecyclerView.getAdapter() != mNewAdapter) {
                            mRecyclerView.setAdapter(mNewAdapter);
                        } else {
                            mNewAdapter.setListItems(mListItems);
                            mNewAdapter.notifyDataSetChanged();
                        }
                        // Only one divider is added. The count check stops a new one from stacking
                        // up on every update.
                        if (mRecyclerView.getItemDecorationCount() == 0) {
                            mDividerItemHorizontalLine = new DividerItemHorizontalLine(mRecyclerView.getContext(), 1);
                            mRecyclerView.addItemDecoration(mDividerItemHorizontalLine);
                        }
                    } else {
                        if (mAdapter == null) {
                            // The adapter holds the list reference the store returns. setRewards
                            // points it at whatever list the store returns now before the adapter
                            // is notified.
                            mAdapter = new RewardAdapter(Rewards.get(getActivity()).getRewards());
                        }
                        if (mRecyclerView.getAdapter() != mAdapter) {
                            mRecyclerView.setAdapter(mAdapter);
                        } else {
                            mAdapter.setRewards(Rewards.get(getActivity()).getRewards());
                            mAdapter.notifyDataSetChanged();
                        }
                        if (mRecyclerView.getItemDecorationCount() == 0) {
                            mDividerItemHorizontalLine = new DividerItemHorizontalLine(mRecyclerView.getContext(), 1);
                            mRecyclerView.addItemDecoration(mDividerItemHorizontalLine);
                        }
                    }
                } else {
                    if (mGridLayoutManager == null) {
                        mGridLayoutManager = new GridLayoutManager(getActivity(), 1);
                        // The span count is computed only when the grid manager is created.
                        // Configuration changes recompute it through
                        // onConfigurationChangedMessage.
                        updateGridLayout();
                    }
                    if (mRecyclerView.getLayoutManager() != mGridLayoutManager) {
                        mRecyclerView.setLayoutManager(mGridLayoutManager);
                    }
                    if (mPreviewAdapter == null) {
                        mPreviewAdapter = new RewardPreviewAdapter(Rewards.get(getActivity()).getRewards());
                    }
                    if (mRecyclerView.getAdapter() != mPreviewAdapter) {
                        mRecyclerView.setAdapter(mPreviewAdapter);
                    } else {
                        mPreviewAdapter.setRewards(Rewards.get(getActivity()).getRewards());
                        mPreviewAdapter.notifyDataSetChanged();
                    }
                    // The divider is removed for the grid. Only the stored instance can be removed
                    // this way.
                    if (mRecyclerView.getItemDecorationCount() > 0 && mDividerItemHorizontalLine != null) {
                        mRecyclerView.removeItemDecoration(mDividerItemHorizontalLine);
                    }
                }
            } else {
                // The update waits for the animation end listener in onCreateAnimation.
                mRefreshAdapter = true;
            }
        }
    }

    private void updateGridLayout() {
        if (mGridLayoutManager != null) {
            // One column per 300 units of Device.screenWidth, floored, and never below 1. A width
            // of 1080 gives 3 columns, and 250 gives 1.
            int spanCount = (int) Math.floor(Device.screenWidth() / 300.0F);
            if (spanCount < 1) {
                spanCount = 1;
            }
            mGridLayoutManager.setSpanCount(spanCount);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConfigurationChangedMessage(BottomNavActivity.ConfigurationChangedMessage message) {
        // Only a logged-out user sees the grid, so only then are the columns recomputed and the
        // list rebuilt.
        if (!User.get(getActivity()).isLoggedIn()) {
            updateGridLayout();
            updateUI();
        }
    }

    private void showDefaultMap() {
        // Set initial location and zoom level
        if (mMap != null) {
            // moveCamera jumps to the brand's center and zoom without animating.
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(Branding.get(getActivity()).getMapCenterLat(),
                            Branding.get(getActivity()).getMapCenterLng()),
                    Branding.get(getActivity()).getMapCenterZoom());
            mMap.moveCamera(update);
        }
    }

    private void showLocationMarkerInfoWindow(Marker marker) {
        // Shows nothing unless both the overlay and a marker exist, so callers may pass a null
        // selection.
        if (mLocationMarkerInfoWindow != null && marker != null) {
            mLocationMarkerInfoWindow.show(marker);
        }
    }

    private void hideLocationMarkerInfoWindow() {
        if (mLocationMarkerInfoWindow != null) {
            mLocationMarkerInfoWindow.hide();
        }
    }

    private void showCriteria() {
        // Opens the refine screen through the host activity, which is cast to BottomNavActivity.
        RewardsCriteriaFragment fragment = RewardsCriteriaFragment.newInstance();
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    private BaseClickableSpan gotoJoinSignInClickableSpan() {
        // The link opens the join/sign-in tab with neither flag set.
        return new BaseClickableSpan() {
            @Override
            public void onClick(View textView) {
                super.onClick(textView);
                showJoinSignIn(false, false);
            }
        };
    }

    private void showJoinSignIn(boolean join, boolean signIn) {
        // Switches the bottom navigation to a MeFragment, passing join and signIn in their
        // argument slots with every other flag false.
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeBottomNavFragment(MeFragment.newInstance(null, null, null, false, false, false, false, false,
                    false, false, join, false, false, false, false, false, false, false, false, false, false, false, false,
                    false, false, false, false, false, false, false, false, signIn, false, false, false, false));
        }
    }

    /**
     * Base holder for the flat list. It inflates the layout and sends whole-row taps to onClick,
     * which subclasses override and which otherwise does nothing.
     */
    private abstract class RewardItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RewardItemViewHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
            super(inflater.inflate(layoutId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Do nothing
        }
    }

    /**
     * Same role as RewardItemViewHolder, for the logged-out preview list.
     */
    private abstract class RewardPreviewItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private RewardPreviewItemViewHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
            super(inflater.inflate(layoutId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Do nothing
        }
    }

    /**
     * Row for one reward in the flat list. It shows the name, logo and mobile icon, and opens the
     * reward when tapped.
     */
    private class RewardViewHolder extends RewardItemViewHolder {
        private Reward mReward;
        private ImageView mLogoImageView;
        private TextView mNameTextView;
        private ImageView mMobileIconImageView;
        private ProgressBar mProgressBar;

        private RewardViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_reward);

            mLogoImageView = itemView.findViewById(R.id.logo_image_view);
            mNameTextView = itemView.findViewById(R.id.offer_text_view);
            mMobileIconImageView = itemView.findViewById(R.id.mobile_icon_image_view);
            mProgressBar = itemView.findViewById(R.id.progress_bar);

            // The icon has its own listener, so a tap on it shows the redeem dialog instead of
            // opening the reward through the row.
            mMobileIconImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rebuilt each time so the dialog redeems this holder's reward
                    if (getActivity() != null) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle("Mobile Coupon");
                        dialog.setMessage("Redeem this reward on your mobile device right now!");
                        dialog.setNegativeButton(android.R.string.cancel, null);
                        dialog.setPositiveButton("Redeem!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                if (mReward != null) {
                                    mExplainMobileIconDialog.hide();

                                    mSelectedReward = mReward;
                                    showReward();
                                }
                            }
                        });
                        mExplainMobileIconDialog = dialog.create();
                    }
                    mExplainMobileIconDialog.show();
                }
            });
        }

        /**
         * A null reward leaves the holder unchanged. A logo URL loads through Picasso while the
         * row spinner shows until success or error. An empty logo clears the image with resource
         * 0, so a recycled row does not keep the previous logo.
         */
        private void bind(Reward reward) {
            if (reward != null) {
                mReward = reward;

                mNameTextView.setText(mReward.getNameSpanned());

                if (reward.isMobile()) {
                    mMobileIconImageView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the icon's space, so the text does not shift between rows
                    // with and without the icon.
                    mMobileIconImageView.setVisibility(View.INVISIBLE);
                }

                if (mReward.getLogo() != null && mReward.getLogo().length() > 0) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mPicasso.load(mReward.getLogo()).into(mLogoImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                } else {
                    mLogoImageView.setImageResource(0);
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Opens the reward bound to this row.
            mSelectedReward = mReward;
            showReward();
        }
    }

    /**
     * Row that shows a reward's ad image to a logged-out user. A tap asks the user to join or sign
     * in.
     */
    private class RewardPreviewViewHolder extends RewardPreviewItemViewHolder {
        private Reward mReward;
        private ImageView mOfferAdImageView;
        private ProgressBar mProgressBar;

        private RewardPreviewViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_reward_preview);

            mOfferAdImageView = itemView.findViewById(R.id.image_view);
            mProgressBar = itemView.findViewById(R.id.progress_bar);
        }

        private void bind(Reward reward) {
            if (reward != null) {
                mReward = reward;

                // displayedOfferAd is reported only after the ad image has loaded. Rows without an
                // ad clear the image instead.
                if (mReward.getAd() != null && mReward.getAd().length() > 0) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mPicasso.load(mReward.getAd()).into(mOfferAdImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            mProgressBar.setVisibility(View.INVISIBLE);
                            mReward.displayedOfferAd(getActivity());
                        }

                        @Override
                        public void onError(Exception e) {
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }
                    });

                } else {
                    mOfferAdImageView.setImageResource(0);
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Remembers the tapped reward, then shows the join dialog instead of opening the
            // reward.
            mSelectedReward = mReward;

            showRewardJoinDialog();
        }
    }

    /**
     * Fixed intro header for the preview list. "Join or sign" is made a link, and
     * LinkMovementMethod is needed for that span to receive taps.
     */
    private class HeaderPreviewViewHolder extends RewardPreviewItemViewHolder {
        private TextView mTextView;

        private HeaderPreviewViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_header_text);

            mTextView = itemView.findViewById(R.id.list_header_textview);

            mTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());

            StringBuilder text = new StringBuilder();
            text.append("Get rewards like these for taking greener trips. ");
            text.append("Join or sign");
            text.append(" to see your rewards.");

            SpannableString spannableString = new SpannableString(text.toString());

            String linkWord = "Join or sign";
            // indexOf finds the phrase appended above, which gives the start and end of the linked
            // range.
            spannableString.setSpan(gotoJoinSignInClickableSpan(),
                    text.indexOf(linkWord),
                    text.indexOf(linkWord) + linkWord.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            mTextView.setText(spannableString);

            // The row is not clickable and the text is, so taps reach the link rather than the
            // row.
            itemView.setClickable(false);
            mTextView.setClickable(true);
            itemView.setBackgroundColor(getActivityBackgroundColor());
        }

        private void bind() {
            // Do nothing
        }
    }

    /**
     * Trailing row of the flat list. It is not clickable and takes the activity's background
     * color.
     */
    private class FooterViewHolder extends RewardItemViewHolder {
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);

            itemView.setClickable(false);
            itemView.setBackgroundColor(getActivityBackgroundColor());
        }

        private void bind() {
            // Do nothing
        }
    }

    /**
     * Footer holder for the preview adapter. It is built only for a view type that adapter does
     * not match.
     */
    private class FooterPreviewViewHolder extends RewardPreviewItemViewHolder {
        private FooterPreviewViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);

            itemView.setClickable(false);
            itemView.setBackgroundColor(getActivityBackgroundColor());
        }

        private void bind() {
            // Do nothing
        }
    }

    /**
     * One row per reward plus a trailing footer. With 3 rewards, positions 0 to 2 are rewards and
     * 3 is the footer, so getItemCount returns 4.
     */
    private class RewardAdapter extends RecyclerView.Adapter<RewardItemViewHolder> {
        private List<Reward> mRewards;

        private RewardAdapter(List<Reward> rewards) {
            mRewards = rewards;
        }

        @Override
        public RewardItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            RewardItemViewHolder holder;
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_REWARD:
                    holder = new RewardViewHolder(inflater, parent);
                    break;
                default:
                    holder = new FooterViewHolder(inflater, parent);
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RewardItemViewHolder holder, int position) {
            // Binding relies on getItemViewType making the same split, so the casts match the
            // holders created for each position.
            if (position < mRewards.size()) {
                Reward reward = mRewards.get(position);
                RewardViewHolder viewHolder = (RewardViewHolder) holder;
                viewHolder.bind(reward);
            } else {
                FooterViewHolder viewHolder = (FooterViewHolder) holder;
                viewHolder.bind();
            }
        }

        @Override
        public int getItemCount() {
            // Return extra item for footer line
            return mRewards.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < mRewards.size()) {
                return RECYCLER_VIEW_TYPE_REWARD;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }

        void setRewards(List<Reward> rewards) {
            mRewards = rewards;
        }
    }

    /**
     * The header comes first and the rewards shift by one: position 0 is the header and position 1
     * shows mRewards.get(0). No footer row is listed.
     */
    private class RewardPreviewAdapter extends RecyclerView.Adapter<RewardPreviewItemViewHolder> {
        private List<Reward> mRewards;

        private RewardPreviewAdapter(List<Reward> rewards) {
            mRewards = rewards;
        }

        @Override
        public RewardPreviewItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            RewardPreviewItemViewHolder holder;
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_REWARD_PREVIEW:
                    holder = new RewardPreviewViewHolder(inflater, parent);
                    break;
                case RECYCLER_VIEW_TYPE_HEADER_PREVIEW:
                    holder = new HeaderPreviewViewHolder(inflater, parent);
                    break;
                default:
                    holder = new FooterPreviewViewHolder(inflater, parent);
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RewardPreviewItemViewHolder holder, int position) {
            if (position == 0) {
                // Header
                HeaderPreviewViewHolder viewHolder = (HeaderPreviewViewHolder) holder;
                viewHolder.bind();
            } else {
                Reward reward = mRewards.get(position - 1);
                RewardPreviewViewHolder viewHolder = (RewardPreviewViewHolder) holder;
                viewHolder.bind(reward);
            }
        }

        @Override
        public int getItemCount() {
            // Return extra item for header
            return mRewards.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return RECYCLER_VIEW_TYPE_HEADER_PREVIEW;
            } else {
                return RECYCLER_VIEW_TYPE_REWARD_PREVIEW;
            }
        }

        void setRewards(List<Reward> rewards) {
            mRewards = rewards;
        }
    }

    /**
     * Base holder for the category list. It wires whole-row taps to onClick, which does nothing by
     * default.
     */
    private abstract class NewRewardItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private NewRewardItemViewHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
            super(inflater.inflate(layoutId, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Do nothing
        }
    }

    /**
     * Row for one reward under entertainment branding. It shows the company, the offer, a detail
     * line chosen by the sort, the logo and the mobile icon.
     */
    private class NewRewardViewHolder extends NewRewardItemViewHolder {
        private Reward mReward;
        private ImageView mLogoImageView;
        private TextView mCompanyTextView;
        private TextView mOfferTextView;
        private TextView mAddressTextView;
        private ImageView mMobileIconImageView;
        private ProgressBar mProgressBar;

        private NewRewardViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_new_reward);

            mLogoImageView = itemView.findViewById(R.id.logo_image_view);
            mCompanyTextView = itemView.findViewById(R.id.company_text_view);
            mOfferTextView = itemView.findViewById(R.id.offer_text_view);
            mAddressTextView = itemView.findViewById(R.id.address_text_view);
            mMobileIconImageView = itemView.findViewById(R.id.mobile_icon_image_view);
            mProgressBar = itemView.findViewById(R.id.progress_bar);

            mMobileIconImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rebuilt each time so the dialog redeems this holder's reward
                    if (getActivity() != null) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle("Mobile Coupon");
                        dialog.setMessage("Redeem this reward on your mobile device right now!");
                        dialog.setNegativeButton(android.R.string.cancel, null);
                        dialog.setPositiveButton("Redeem!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                if (mReward != null) {
                                    mExplainMobileIconDialog.hide();

                                    mSelectedReward = mReward;
                                    showReward();
                                }
                            }
                        });
                        mExplainMobileIconDialog = dialog.create();
                    }
                    mExplainMobileIconDialog.show();
                }
            });
        }

        private void bind(Reward reward) {
            if (reward != null) {
                mReward = reward;

                mCompanyTextView.setText(mReward.getRewardCompany());

                mOfferTextView.setText(mReward.getNameSpanned());

                // The detail line follows the current sort: the start date for newest and oldest,
                // the distance from home or org, the points for the two points sorts, and just the
                // location summary otherwise.
                switch (Rewards.get(getActivity()).getCriteria().getSort()) {
                    case RewardsCriteria.RWD_SORT_NEWEST:
                    case RewardsCriteria.RWD_SORT_OLDEST:
                        mAddressTextView.setText(dateString(mReward.getStartDate(), mReward.getLocations()));
                        break;
                    case RewardsCriteria.RWD_SORT_DIST_HOME:
                        mAddressTextView.setText(distanceString(mReward.getDistanceFromHome(), mReward.getLocations()));
                        break;
                    case RewardsCriteria.RWD_SORT_DIST_ORG:
                        mAddressTextView.setText(distanceString(mReward.getDistanceFromOrg(), mReward.getLocations()));
                        break;
                    case RewardsCriteria.RWD_SORT_PLH:
                    case RewardsCriteria.RWD_SORT_PHL:
                        mAddressTextView.setText(pointsString(mReward.getPoints(), mReward.getLocations()));
                        break;
                    default:
                        mAddressTextView.setText(locationString(mReward.getLocations()));
                        break;
                }

                if (reward.isMobile()) {
                    mMobileIconImageView.setVisibility(View.VISIBLE);
                } else {
                    mMobileIconImageView.setVisibility(View.INVISIBLE);
                }

                // Same logo handling as RewardViewHolder: the spinner shows while Picasso loads,
                // and an empty logo clears the image.
                if (mReward.getLogo() != null && mReward.getLogo().length() > 0) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mPicasso.load(mReward.getLogo()).into(mLogoImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }
                    });
                } else {
                    mLogoImageView.setImageResource(0);
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Opens the reward bound to this row.
            mSelectedReward = mReward;
            showReward();
        }
    }

    /**
     * Header row for both the category header and the rewards header. Neither it nor its text
     * reacts to taps.
     */
    private class NewHeaderViewHolder extends NewRewardItemViewHolder {
        private TextView mTitleTextView;

        private NewHeaderViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_header);

            mTitleTextView = itemView.findViewById(R.id.list_header_textview);

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
        }

        private void bind(String title) {
            mTitleTextView.setText(title);
        }
    }

    /**
     * Trailing row of the category list, and the fallback holder for any unmatched row.
     */
    private class NewFooterViewHolder extends NewRewardItemViewHolder {
        private NewFooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);

            itemView.setClickable(false);
            itemView.setBackgroundColor(getActivityBackgroundColor());
        }

        private void bind() {
            // Do nothing
        }
    }

    /**
     * Row for one category, with a gray-tinted icon and a check mark on the category matching the
     * shared criteria.
     */
    private class CategoryViewHolder extends NewRewardItemViewHolder {
        private CategoryItem mCategoryItem;
        private TextView mTitleTextView;
        private ImageView mIconImageView;
        private ImageView mCheckImageView;

        private CategoryViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_icon_image);

            itemView.setOnClickListener(this);

            mTitleTextView = itemView.findViewById(R.id.list_item_title_icon_textview);
            mIconImageView = itemView.findViewById(R.id.mode_image_view);
            mCheckImageView = itemView.findViewById(R.id.check_image_view);

            // The check mark is tinted once here and then only toggled visible or invisible in
            // bind.
            mCheckImageView.setImageResource(R.drawable.ic_checkmark);
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);
            hideCheckMark();

            itemView.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        }

        private void bind(CategoryItem categoryItem) {
            mCategoryItem = categoryItem;

            if (mCategoryItem != null) {
                mTitleTextView.setText(mCategoryItem.name);
                mIconImageView.setImageResource(mCategoryItem.drawable);
                mIconImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGray, null), PorterDuff.Mode.SRC_IN);
            } else {
                mTitleTextView.setText("");
                mIconImageView.setImageResource(-1);
            }

            // Compared on every bind, so recycled rows show the check only on the current
            // category.
            if (Rewards.get(getActivity()).getCriteria().getCategoryId() == mCategoryItem.type) {
                showCheckMark();
            } else {
                hideCheckMark();
            }
        }

        void hideCheckMark() {
            mCheckImageView.setVisibility(View.INVISIBLE);
        }

        void showCheckMark() {
            mCheckImageView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View view) {
            // Choosing a category stores it in the shared criteria and rebuilds mListItems for it.
            // It then updates the menu, since refine appears once a category is set, and refreshes
            // the title and list.
            if (mCategoryItem != null) {
                Rewards.get(getActivity()).getCriteria().setCategoryId(mCategoryItem.type);

                updateSectionsAndTitle();
                updateOptionMenuItems();
                updateUI();
            }
        }
    }

    /**
     * Rows come from the shared mListItems. getItemViewType maps each object's class, and for an
     * Integer its marker value, to a view type. onBindViewHolder repeats that mapping to cast the
     * holder, so the two must stay in step.
     */
    private class NewRewardAdapter extends RecyclerView.Adapter<NewRewardItemViewHolder> {
        private List<Object> mListItems;

        private NewRewardAdapter(List<Object> listItems) {
            mListItems = listItems;
        }

        @Override
        public NewRewardItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            NewRewardItemViewHolder holder;
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_CATEGORY:
                    holder = new CategoryViewHolder(inflater, parent);
                    break;
                case RECYCLER_VIEW_TYPE_HEADER_CATEGORY:
                    holder = new NewHeaderViewHolder(inflater, parent);
                    break;
                case RECYCLER_VIEW_TYPE_HEADER_REWARD:
                    holder = new NewHeaderViewHolder(inflater, parent);
                    break;
                case RECYCLER_VIEW_TYPE_REWARD:
                    holder = new NewRewardViewHolder(inflater, parent);
                    break;
                default:
                    holder = new NewFooterViewHolder(inflater, parent);
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(NewRewardItemViewHolder holder, int position) {
            if (position < mListItems.size()) {
                Object object = mListItems.get(position);
                if (object instanceof Integer) {
                    int type = (int) object;
                    switch (type) {
                        case HEADER_CATEGORY:
                            NewHeaderViewHolder headerViewHolder = (NewHeaderViewHolder) holder;
                            String title = "Select Category";
                            if (Rewards.get(getActivity()).getCriteria().getCategoryId() != 0) {
                                // Once a category is chosen, the top header shows the user's
                                // points balance instead of the prompt.
                                title = "You have " + Format.get().points(User.get(getActivity()).getPointsBalance()) + " points";
                            }
                            headerViewHolder.bind(title);
                            break;
                        case HEADER_REWARDS:
                            headerViewHolder = (NewHeaderViewHolder) holder;
                            title = "Rewards";
                            // Each count comes from the cache that updateSectionsAndTitle filled
                            // for the same category id before this header was listed.
                            switch (Rewards.get(getActivity()).getCriteria().getCategoryId()) {
                                case 200:
                                    title = Format.get().integer(mFeaturedRewards.size()) + " Featured";
                                    break;
                                case 201:
                                    title = Format.get().integer(mDrawingsRewards.size()) + " Drawings";
                                    break;
                                case 202:
                                    title = Format.get().integer(mDiningRewards.size()) + " Dining";
                                    break;
                                case 203:
                                    title = Format.get().integer(mActivitiesRewards.size()) + " Activities";
                                    break;
                                case 204:
                                    title = Format.get().integer(mShoppingRewards.size()) + " Shopping";
                                    break;
                                case 205:
                                    title = Format.get().integer(mServicesRewards.size()) + " Services";
                                    break;
                                case 206:
                                    title = Format.get().integer(mOnlineRewards.size()) + " Online";
                                    break;
                            }
                            headerViewHolder.bind(title);
                            break;
                        case FOOTER:
                            NewFooterViewHolder footerViewHolder = (NewFooterViewHolder) holder;
                            footerViewHolder.bind();
                            break;
                    }
                } else if (object instanceof CategoryItem) {
                    CategoryItem categoryItem = (CategoryItem) object;
                    CategoryViewHolder viewHolder = (CategoryViewHolder) holder;
                    viewHolder.bind(categoryItem);
                } else if (object instanceof Reward) {
                    Reward reward = (Reward) object;
                    NewRewardViewHolder viewHolder = (NewRewardViewHolder) holder;
                    viewHolder.bind(reward);
                } else {
                    NewFooterViewHolder footerViewHolder = (NewFooterViewHolder) holder;
                    footerViewHolder.bind();
                }
            } else {
                // A position past the list end binds as a footer.
                NewFooterViewHolder viewHolder = (NewFooterViewHolder) holder;
                viewHolder.bind();
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            int type = RECYCLER_VIEW_TYPE_FOOTER;
            Object object = mListItems.get(position);
            if (object instanceof Integer) {
                switch ((int) object) {
                    case HEADER_CATEGORY:
                        type = RECYCLER_VIEW_TYPE_HEADER_CATEGORY;
                        break;
                    case HEADER_REWARDS:
                        type = RECYCLER_VIEW_TYPE_HEADER_REWARD;
                        break;
                    case FOOTER:
                        type = RECYCLER_VIEW_TYPE_FOOTER;
                        break;
                }
            } else if (object instanceof CategoryItem) {
                type = RECYCLER_VIEW_TYPE_CATEGORY;
            } else if (object instanceof Reward) {
                type = RECYCLER_VIEW_TYPE_REWARD;
            } else {
                type = RECYCLER_VIEW_TYPE_FOOTER;
            }

            return type;
        }

        public void setListItems(List<Object> listItems) {
            mListItems = listItems;
        }
    }

    /**
     * Entry in the category picker. type is the category id compared with the criteria, and
     * drawable is an icon resource id.
     */
    private class CategoryItem {
        int type;
        String name;
        int drawable;

        CategoryItem(int _type, String _name, int _drawable) {
            type = _type;
            name = _name;
            drawable = _drawable;
        }
    }

    private void showRewardJoinDialog() {
        // Built once and reused for every later tap. Join sits on the negative button and Sign in
        // on the positive, and each opens MeFragment with its matching flag.
        if (mRewardInfoJoinDialog == null && getActivity() != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle("Join or Sign In");
            dialog.setMessage("Join or sign in to get rewards like this. It's free and easy to do.");
            dialog.setNegativeButton("Join", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    showJoinSignIn(true, false);
                }
            });
            dialog.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    showJoinSignIn(false, true);
                }
            });
            mRewardInfoJoinDialog = dialog.create();
        }
        mRewardInfoJoinDialog.show();
    }

    private void showReward() {
        // Clears the preselection so a later onResume does not reopen this reward.
        mGotoReward = false;
        mPreselectedRewardId = -1;

        Reward reward = Rewards.get(getActivity()).fetchLocallyStoredRewardWithId(getActivity(), mSelectedReward.getRewardId());

        // If Rewards returns a stored copy for the id, RewardRedeemedFragment shows it. Otherwise
        // RewardFragment gets mSelectedReward, which may hold only an id.
        if (reward != null) {
            RewardRedeemedFragment fragment = RewardRedeemedFragment.newInstance(reward);
            BottomNavActivity activity = (BottomNavActivity) getActivity();
            if (activity != null) {
                activity.changeFragment(fragment);
            }
        } else {
            RewardFragment fragment = RewardFragment.newInstance(mSelectedReward, true, false);
            BottomNavActivity activity = (BottomNavActivity) getActivity();
            if (activity != null) {
                activity.changeFragment(fragment);
            }
        }
    }

    private void showProfile() {
        // Cleared first so a pending profile jump happens only once. The tab is then switched to a
        // MeFragment with a single flag set.
        mGotoProfile = false;
        MeFragment fragment = MeFragment.newInstance(null, null, null, false, false, false, false, false, false, false,
                false, false, false, false, true, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    private void showPassword() {
        // Same MeFragment call as showProfile but with a different flag set, and mGotoProfile is
        // left as it is.
        MeFragment fragment = MeFragment.newInstance(null, null, null, false, false, false, false, false, false, false,
                false, false, true, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeBottomNavFragment(fragment);
        }
    }

    /**
     * Lets the host ask this fragment to open the profile on its next resume. onResume acts on it
     * only for a logged-in user and only when no earlier branch matched.
     */
    public boolean isGotoProfile() {
        return mGotoProfile;
    }

    public void setGotoProfile(boolean gotoProfile) {
        mGotoProfile = gotoProfile;
    }
}
