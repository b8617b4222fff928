package com.peldaria.qummute.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.Messages;
import com.peldaria.qummute.model.Notifications;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.model.TripProfiles;
import com.peldaria.qummute.model.TripSyncSettings;
import com.peldaria.qummute.model.User;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BottomNavActivity extends AppCompatActivity implements
		FragmentManager.OnBackStackChangedListener, ComponentCallbacks2 {
    private static final String TAG = "QM_BottomNavActivity";
    private static final String SAVED_SELECTED_ITEM = "selected_item";

    // All member variables should be private unless it needs to be accessed by their regular Fragment, or
    // nested fragments, in order to help with better encapsulation.
    private TextView mBadgeTextView;
    private BottomNavigationItemView mMoreItemView;
    private BottomNavigationView mBottomNavigationView;
    private boolean mCheckIncomingIntent;
    private boolean mUseSearchActionBar;
    private boolean mLaunchingFromNotification;
    private int mSelectedItem;
    private FrameLayout mRidesFrameLayout;
    private FrameLayout mTripsFrameLayout;
    private FrameLayout mRewardsFrameLayout;
    private FrameLayout mMeFrameLayout;
    private FrameLayout mMoreFrameLayout;
    private Notifications mNotifications;
    private int mInsetBackStackCount;
    private int mOverlayBackstackCount;
    private int mOverlay2BackstackCount;
    private int mSelectedBottomNavIndex;
    private BaseFragment mNewBottomFragment; // Used to switch bottom navigation tabs
    private boolean mClearBackStack;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bottom_nav);
		EventBus.getDefault().register(this);
        // Reset the time in background stored in private storage at startup
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("User Default Key Time In Background In Seconds", 0);
        editor.apply();

		// Instantiate field variables
		mBottomNavigationView = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        mRidesFrameLayout = (FrameLayout) findViewById(R.id.rides_fragment_container);
        mTripsFrameLayout = (FrameLayout) findViewById(R.id.trips_fragment_container);
        mRewardsFrameLayout = (FrameLayout) findViewById(R.id.rewards_fragment_container);
        mMeFrameLayout = (FrameLayout) findViewById(R.id.me_fragment_container);
        mMoreFrameLayout = (FrameLayout) findViewById(R.id.more_fragment_container);

        // Get more tab bottom nav item view for use with badge on the tab
        if (mBottomNavigationView.getChildCount() > 0) {
            BottomNavigationMenuView menuView = (BottomNavigationMenuView) mBottomNavigationView.getChildAt(0);
            if (menuView != null && menuView.getChildCount() > 3) {
                mMoreItemView = (BottomNavigationItemView) menuView.getChildAt(4);
            }
        }

        // Default initial visibility to none until a tab gets selected
        mRidesFrameLayout.setVisibility(View.GONE);
        mTripsFrameLayout.setVisibility(View.GONE);
        mRewardsFrameLayout.setVisibility(View.GONE);
        mMeFrameLayout.setVisibility(View.GONE);
        mMoreFrameLayout.setVisibility(View.GONE);

		// Handle bottom nav selection changes
		mBottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

		// Do not show application title in action bar
		setTitle("");

        // Remove shifting from bottom navigation
        removeBottomNavigationShiftingAndShowText(mBottomNavigationView);

        // Change the navigation bar color to match that of the bottom nav colors so it looks cohesive
        if (getWindow().getNavigationBarColor() != ContextCompat.getColor(this, R.color.colorBlack)) {
            getWindow().setNavigationBarColor(mBottomNavigationView.getDrawingCacheBackgroundColor());
            if (Build.VERSION.SDK_INT >= 26) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            }
        }

		// Restore bottom navigation state
		if (savedInstanceState != null) {
			mSelectedItem = savedInstanceState.getInt(SAVED_SELECTED_ITEM);
		} else {
			// Select Me on first run
			mSelectedItem = 3;
		}

		switch (mSelectedItem) {
			case 0:
				mBottomNavigationView.setSelectedItemId(R.id.bottom_nav_rides);
				break;
			case 1:
				mBottomNavigationView.setSelectedItemId(R.id.bottom_nav_trips);
				break;
			case 2:
				mBottomNavigationView.setSelectedItemId(R.id.bottom_nav_rewards);
				break;
			case 3:
				mBottomNavigationView.setSelectedItemId(R.id.bottom_nav_me);
				break;
			case 4:
				mBottomNavigationView.setSelectedItemId(R.id.bottom_nav_more);
				break;
		}

		// Initialize the back stack changed listener
		getSupportFragmentManager().addOnBackStackChangedListener(this);

		// Update the hamburger/back arrow for the bottom nav
		updateHomeAsUpIndicator();

		// Force app to check if it was launched from a notification, URL
		mCheckIncomingIntent = true;

		// Used to handle notification messages for updates, matches, and messages
		mNotifications = new Notifications();

		// Reset match criteria to default on each new launch
        Matches.get().getCriteria().resetCriteria();
        Matches.get().clearMatches();
	}

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSignInDoneMessage(User.SignInDoneMessage signInDoneMessage) {
        // Init for notifications
        getTokenForNotifications();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewTokenReceivedMessage(Notifications.NewTokenReceivedMessage newTokenReceivedMessage) {
        // Update token for notifications in server
        getTokenForNotifications();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationReceivedMessage(Notifications.NotificationReceivedMessage notificationReceivedMessage) {
        Messages.get().refreshMessages(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnreadMessagesChangedMessage(Messages.UnreadMessagesChangedMessage unreadMessagesChangedMessage) {
        mNotifications.updateAppBadgeMessagesCount(this, -1); // Set badge count from inside this method.
        updateBottomNavBadge();
    }

	private void getTokenForNotifications() {
        final Activity activity = this;
        // Register the instance id token for notifications with the server
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String newToken = instanceIdResult.getToken();
                        mNotifications.registerDeviceForUser(getApplicationContext(), newToken);
                        // Get Messages from server
                        Messages.get().refreshMessages(activity.getApplicationContext());
                    }
                });
	}

	/**
	 * Update badge with unread messages
	 */
	private void updateBottomNavBadge() {
		if (Messages.get().getUnreadMessages() > 0 && mMoreItemView != null) {
            if (mBadgeTextView == null) {
                // Create text view and add it as a child view to Bottom Nav
                mBadgeTextView = new TextView(this);
                // Set to scaled size so will also work when user bumps up text size
                int height = (int) Device.scaledDimension(20);
                int width = (int) Device.scaledDimension(20);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);
                mBadgeTextView.setLayoutParams(lp);
                // Force to zero to avoid too much height in badge
                mBadgeTextView.setPadding(0, 0, 0, 0);
                mBadgeTextView.setBackgroundResource(R.drawable.ic_circle);
                mBadgeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                mBadgeTextView.setLineSpacing(0, 1f);
                mBadgeTextView.setTextColor(getResources().getColor(R.color.colorWhite));
                mBadgeTextView.setGravity(Gravity.CENTER);
            }

            if (mBadgeTextView.getParent() == null) {
                mMoreItemView.addView(mBadgeTextView);
            }

            ViewGroup.LayoutParams textParams = mBadgeTextView.getLayoutParams();
            if (textParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) textParams;
                float itemWidth = (float) Device.screenWidth() / (float) 10;
                // Small screens need the badge moved into view a bit
                if (Device.screenWidth() <= 768) {
                    itemWidth = itemWidth * (float) 1.1;
                }
                int margin = (int) Device.scaledDimension(itemWidth);
                int topMargin = (int) Device.scaledDimension((float) 2);
                frameLayoutParams.setMargins(margin, topMargin, 0, 0);
                mBadgeTextView.setLayoutParams(frameLayoutParams);
            }

            String countString;
			if (Messages.get().getUnreadMessages() < 99) {
				countString = String.valueOf(Messages.get().getUnreadMessages());
			} else {
				countString = "99+";
			}
			mBadgeTextView.setText(countString);

			if (mLaunchingFromNotification) {
				mLaunchingFromNotification = false;
				// Launch more to go directly to msgs page and hide all other screens from back stack
                clearBackStack();
                changeBottomNavFragment(MoreFragment.newInstance(false, false, false,
                        false, true, false, false, false, false, false, false, false,
                        false, false, -1, -1, -1, -1, -1, -1));
			}
		} else if (mBadgeTextView != null && mBadgeTextView.getParent() != null) {
            // Remove the badge from the tab
            ViewParent viewParent = mBadgeTextView.getParent();
            if (viewParent instanceof ViewGroup) {
                ViewGroup existingViewGroup = (ViewGroup) viewParent;
                existingViewGroup.removeView(mBadgeTextView);
            }
		}
	}

	private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
			= new BottomNavigationView.OnNavigationItemSelectedListener() {

		@Override
		public boolean onNavigationItemSelected(MenuItem item) {

			switch (item.getItemId()) {
				case R.id.bottom_nav_rides:
				    mSelectedBottomNavIndex = 0;
                    if (mNewBottomFragment != null && mNewBottomFragment instanceof RidesFragment) {
                        changeFragment(mNewBottomFragment);
                        return true;
                    }

                    RidesFragment ridesFragment = (RidesFragment) getSupportFragmentManager().findFragmentByTag("QM_RidesFragment");
                    ridesFragment = ridesFragment != null ? ridesFragment : RidesFragment.newInstance(false);
                    changeFragment(ridesFragment);
					return true;

				case R.id.bottom_nav_trips:
                    mSelectedBottomNavIndex = 1;
                    if (mNewBottomFragment != null && mNewBottomFragment instanceof TripsFragment) {
		                changeFragment(mNewBottomFragment);
                        return true;
                    }

                    TripsFragment tripsFragment = (TripsFragment) getSupportFragmentManager().findFragmentByTag("QM_TripsFragment");
                    tripsFragment = tripsFragment != null ? tripsFragment : TripsFragment.newInstance(false,
                            false, false, false, false, false, false, false, false, false, false, false, false, -1,
                            null, null, null, null, -1);
                    changeFragment(tripsFragment);
                    return true;

				case R.id.bottom_nav_rewards:
                    mSelectedBottomNavIndex = 2;
                    if (mNewBottomFragment != null && mNewBottomFragment instanceof RewardsFragment) {
                        changeFragment(mNewBottomFragment);
                        return true;
                    }

                    RewardsFragment rewardsFragment = RewardsFragment.newInstance(false, -1, -1);
                    BaseFragment currentRewardsFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(rewardsFragment.getTAG());
                    changeFragment(currentRewardsFragment != null ? currentRewardsFragment : rewardsFragment);
					return true;

				case R.id.bottom_nav_me:
                    mSelectedBottomNavIndex = 3;
                    if (mNewBottomFragment != null && mNewBottomFragment instanceof MeFragment) {
                        changeFragment(mNewBottomFragment);
                        return true;
                    }

                    MeFragment meFragment = (MeFragment) getSupportFragmentManager().findFragmentByTag("QM_MeFragment");
                    meFragment = meFragment != null ? meFragment : MeFragment.newInstance(null,
                            null, null, false, false, false,
                            false, false, false, false, false, false,
                            false, false, false, false, false,
                            false, false, false, false, false,
                            false, false, false, false, false,
                            false, false, false, false, false, false,
                            false, false, false);
                    changeFragment(meFragment);
					return true;

				case R.id.bottom_nav_more:
                    mSelectedBottomNavIndex = 4;
                    if (mNewBottomFragment != null && mNewBottomFragment instanceof MoreFragment) {
                        changeFragment(mNewBottomFragment);
                        return true;
                    }

                    MoreFragment moreFragment = (MoreFragment) getSupportFragmentManager().findFragmentByTag("QM_MoreFragment");
                    moreFragment = moreFragment != null ? moreFragment : MoreFragment.newInstance(false,
                                false, false, false, false, false, false, false, false, false,
                                    false, false, false, false, -1, -1, -1, -1, -1, -1);
                    changeFragment(moreFragment);
					return true;
			}
			return false;
		}
  	};

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Save bottom nav state
		savedInstanceState.putInt(SAVED_SELECTED_ITEM, mSelectedItem);
	}

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replace with new intent from launch
        setIntent(intent);

        // Force app to check if it was launched from a notification, URL
        mCheckIncomingIntent = true;
    }

    @Override
	public boolean onSupportNavigateUp() {
        if (backstackCount() > 0) {
            if (mClearBackStack) {
                mClearBackStack = false;
                clearBackStack();
            } else {
                // There should only be 1..n on the backstack for the hamburger/back arrow icon in the action bar
                decrementBackStackCounts();
                getSupportFragmentManager().popBackStack();
            }
        }
		return true;
	}

    @Override
    public void onBackPressed() {
        if (backstackCount() > 0) {
            if (mClearBackStack) {
                mClearBackStack = false;
                clearBackStack();
            } else {
                decrementBackStackCounts();
                try {
                    super.onBackPressed();
                } catch (Exception x) {
                    // Do nothing
                }
            }
        } else {
            try {
                super.onBackPressed();
            } catch (Exception x) {
                // Do nothing
            }
        }
    }

	@Override
	public void onBackStackChanged() {
        // Update the hamburger/back arrow
        updateHomeAsUpIndicator();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
	    // Update numeric badges that rely on screen width
        updateBottomNavBadge();

        // Let all controllers know configuration has changed in case any need to take action and update something
        ConfigurationChangedMessage configurationChangedMessage = new ConfigurationChangedMessage();
        EventBus.getDefault().post(configurationChangedMessage);
    }

    public static class ConfigurationChangedMessage {
        public ConfigurationChangedMessage() { }
    }

	@Override
	protected void onResume() {
		super.onResume();

        // Update messages
        Messages.get().refreshMessages(this);

        // Should not have search action bar when enter app no matter what state was left in
        useRegularActionBar();

        // Clear back stack for going back to initial state if inactive for 10 minutes
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPref.contains("User Default Key Date Entered Background")) {
            long userDateEnteredBackground = sharedPref.getLong("User Default Key Date Entered Background", 0);
            if (userDateEnteredBackground > 0) {
                Date enteredBackground = new Date(userDateEnteredBackground);
                Date currentDate = new Date();
                long diff = currentDate.getTime() - enteredBackground.getTime();
                long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
                // Set back to initial state
                if (seconds > (60 * 10)) {
                    clearBackStack();
                }
            }
        }

		// Add all general actions below this code block
		if (mCheckIncomingIntent) {
			mCheckIncomingIntent = false;
			Intent intent = getIntent();
			if (intent != null) {
				Bundle b = intent.getExtras();
				if (b != null && b.containsKey("coming_from_notification")) {
					mNotifications.notificationReceived();
					mLaunchingFromNotification = true;
				} else {
                    // If we aren't launching from a notification we might be launching from a Universal Link
                    Set<String> categories = intent.getCategories();
                    if (categories != null && categories.size() > 0 && categories.contains(Intent.CATEGORY_BROWSABLE)) {
                        Uri data = intent.getData();
                        if (data != null) {
                            String dataString = data.toString();
                            if (dataString != null && dataString.length() > 0 && (dataString.contains(getResources().getString(R.string.app_domain)) ||
                                    dataString.contains(getResources().getString(R.string.app_domain_www)) ||
                                    dataString.contains(getResources().getString(R.string.qa_app_domain)))) {
                                handleUri(data);
                            }
                        }
                    }
                }
			}
		}
	}

	@Override
	protected void onPause() {
        // Store the time the application entered the background in private storage
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("User Default Key Date Entered Background", (new Date()).getTime());
        editor.apply();

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Handle general app messages that can be launched from other activities.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetBrandingMessage(Branding.FailedToGetBrandingMessage failedToGetBrandingMessage) {
        // Do not allow app to continue on until branding information has been updated.
        Branding.get(this).failedToGetBrandingDialog(this).show();
    }

    /**
     * Clear backstack to get back to initial state
     */
    public void clearBackStack() {
        while (backstackCount() > 0) {
            decrementBackStackCounts();
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Update the action bar with a rides search edit text view
     *
     * @return Edit text view used in the action bar for entering search text
     */
    public EditText useSearchActionBar() {
        mUseSearchActionBar = true;

        // Get a reference to the custom view of the action bar
        LayoutInflater inflater = getLayoutInflater();
        View mCustomView = inflater.inflate(R.layout.action_bar_search, null);
        EditText editText = (EditText) mCustomView.findViewById(R.id.search_edit_text);

        // Set the custom view
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorWhite)));
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(mCustomView);
            updateHomeAsUpIndicator();
        }

        return editText;
    }

    /**
     * Change back to the regular action bar
     */
    public void useRegularActionBar() {
        mUseSearchActionBar = false;

        // Change back to the regular action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorActionBar)));
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
            updateHomeAsUpIndicator();
        }
    }

    /**
     * Handle incoming URI by switching to appropriate fragment using filters and selection.
     *
     * @param uri Incoming Uniform Resource Indicator
     */
    private void handleUri(Uri uri) {
        String path = uri.getPath().toLowerCase();
        uri.getQueryParameterNames();
        if (path.length() > 0) {
            switch(path) {
                case "/trip_profiles.php": {
                    String strTripProfileId = uri.getQueryParameter("tripID");
                    String strOperationID = uri.getQueryParameter("operation");
                    String strMemberID = uri.getQueryParameter("m");

                    // Get filters that were selected to pass along
                    int tripProfileIdFilter = parseIntOrDefault(strTripProfileId, -1);
                    int operationIDFilter = parseIntOrDefault(strOperationID, -1);
                    int memberIDFilter = parseIntOrDefault(strMemberID, -1);

                    if (operationIDFilter == 19 && memberIDFilter > 0) {
                        TripProfiles.get().keepRecordingTrips(getApplication(), memberIDFilter);
                    }

                    if (User.get(getApplication()).isLoggedIn()) {
                        TripProfile tripProfileFilter = null;
                        if (tripProfileIdFilter > 0) {
                            tripProfileFilter = new TripProfile();
                            tripProfileFilter.setTripProfileId(tripProfileIdFilter);
                        }

                        // Always clear the backstack so switching between tabs from this transition does not leave old tab on backstack
                        clearBackStack();

                        changeBottomNavFragment(TripsFragment.newInstance(false, false, false,
                                false, false, false, false, false,
                                true, false, false, false, false, -1,
                                null, null, tripProfileFilter, null, operationIDFilter));

                    }
                    break;
                }

                case "/trip_syncing.php":
                    if (User.get(this).isLoggedIn()) {
                        clearBackStack();
                        changeBottomNavFragment(TripsFragment.newInstance(false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false, -1,
                                null, null, null, null, -1));
                    }
                    break;

                case "/trip.php":
                    if (User.get(getApplication()).isLoggedIn()) {
                        String strTripId = uri.getQueryParameter("tripID");
                        String strProfileId = uri.getQueryParameter("profileID");
                        String strTripDate = uri.getQueryParameter("date");
                        String strTripMode = uri.getQueryParameter("edit");

                        // Get filters that were selected to pass along
                        int tripIdFilter = parseIntOrDefault(strTripId, -1);
                        int tripProfileIdFilter = parseIntOrDefault(strProfileId, -1);
                        long tripDateFilter = parseLongOrDefault(strTripDate, -1);
                        int tripModeFilter = parseIntOrDefault(strTripMode, -1);

                        // Set criteria using those filters that were selected
                        Trip tripFilter = null;
                        if (tripIdFilter > 0) {
                            tripFilter = new Trip();
                            tripFilter.setTripId(tripIdFilter);
                        }

                        TripProfile tripProfileFilter = null;
                        if (tripProfileIdFilter > 0) {
                            tripProfileFilter = new TripProfile();
                            tripProfileFilter.setTripProfileId(tripProfileIdFilter);
                        }

                        Date tripDateFrom = null;
                        if (tripDateFilter > 0) {
                            tripDateFrom = new Date(tripDateFilter);
                        }

                        // Edit mode is asked for with edit=1 or a trip date
                        boolean editMode = (tripModeFilter == 1 || tripDateFrom != null);
                        boolean editTrip = false;
                        boolean editTripProfile = false;
                        boolean addTrip = false;
                        boolean viewTrip = false;
                        boolean viewTripProfile = false;

                        if (editMode) {
                            if (tripFilter != null) {
                                editTrip = true;
                            } else if (tripProfileFilter != null) {
                                editTripProfile = true;
                            } else if (tripDateFrom == null) {
                                addTrip = true;
                            } else {
                                editTrip = true;
                            }
                        } else if (tripFilter != null) {
                            viewTrip = true;
                        } else {
                            viewTripProfile = tripProfileFilter != null;
                        }

                        // Always clear the backstack so switching between tabs from this transition does not leave old tab on backstack
                        clearBackStack();
                        changeBottomNavFragment(TripsFragment.newInstance(editTrip, editTripProfile, addTrip,
                                    false, viewTrip, viewTripProfile, false,
                                    false, false, false, false,
                                    false, false, -1, null,
                                    tripFilter, tripProfileFilter, tripDateFrom, -1));
                    }
                    break;

                case "/invite.php":
                    // Show me tab with invites
                    if (User.get(getApplication()).isLoggedIn()) {
                        clearBackStack();
                        changeBottomNavFragment(MeFragment.newInstance(null,
                                null, null, false, false, false,
                                false, false, false, true, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false, false,
                                false, false, false));
                    }
                    break;

                case "/rewards.php":
                    if (User.get(getApplication()).isLoggedIn()) {
                        String strCategory = uri.getQueryParameter("category");
                        int category = parseIntOrDefault(strCategory, -1);
                        clearBackStack();
                        changeBottomNavFragment(RewardsFragment.newInstance(false, -1, category));
                    }
                    break;

                case "/points.php":
                    if (User.get(this).isLoggedIn()) {
                        // Always clear the backstack so switching between tabs from this transition does not leave old tab on backstack
                        clearBackStack();
                        String strTable = uri.getQueryParameter("table");

                        // Get filters that were selected to pass along
                        int reworkFilter = 0;
                        int futureFilter = 0;
                        int historyFilter = 0;

                        int table = parseIntOrDefault(strTable, 0);

                        if (table == 1) {
                            futureFilter = 1;
                        } else if (table == 2) {
                            historyFilter = 1;
                        } else {
                            reworkFilter = 1;
                        }

                        changeBottomNavFragment(TripsFragment.newInstance(false, false, false,
                                false, false, false, false, false,
                                false, reworkFilter == 1, futureFilter == 1, false,
                                historyFilter == 1, -1, null,
                                null, null, null, -1));
                    }
                    break;

                case "/partner.php":
                    if (User.get(getApplication()).isLoggedIn()) {
                        clearBackStack();
                        String strSelectedID = uri.getQueryParameter("partnerID");

                        // Get selected partner id
                        int selectedPartnerID = parseIntOrDefault(strSelectedID, -1);
                        changeBottomNavFragment(MoreFragment.newInstance(false, false, false,
                                false, false, false, true, false,
                                false, false, false, false, false,
                                false, -1, -1, -1, selectedPartnerID, -1, -1));
                    }
                    break;

                case "/emails.php":
                    if (User.get(getApplication()).isLoggedIn()) {
                        clearBackStack();
                        changeBottomNavFragment(MeFragment.newInstance(null,
                                null, null, false, false, false,
                                false, true, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false, false,
                                false, false, false));
                    }
                    break;

                case "/photo.php":
                    if (User.get(this).isLoggedIn()) {
                        clearBackStack();
                        changeBottomNavFragment(MeFragment.newInstance(null,
                                null, null, false, false, false,
                                false, false, false, false, false, false,
                                false, true, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false, false,
                                false, false, false));
                    }
                    break;

                case "/index.php": {
                    String strSignin = uri.getQueryParameter("signin");
                    boolean signin = strSignin != null ? Boolean.valueOf(strSignin) : false;

                    String strJoin = uri.getQueryParameter("join");
                    boolean join = strJoin != null ? Boolean.valueOf(strJoin) : false;

                    String strShowRides = uri.getQueryParameter("rides");
                    boolean showRides = strShowRides != null ? Boolean.valueOf(strShowRides) : false;

                    String strShowCalculator = uri.getQueryParameter("calculator");
                    boolean showCalculator = strShowCalculator != null ? Boolean.valueOf(strShowCalculator) : false;

                    String strShowEvents = uri.getQueryParameter("events");
                    boolean showEvents = strShowEvents != null ? Boolean.valueOf(strShowEvents) : false;

                    String strShowEvent = uri.getQueryParameter("event");
                    int showEvent = parseIntOrDefault(strShowEvent, -1);

                    String strShowRules = uri.getQueryParameter("rules");
                    boolean showRules = strShowRules != null ? Boolean.valueOf(strShowRules) : false;

                    String strShowLeaderboard = uri.getQueryParameter("leaderboard");
                    boolean showLeaderboard = strShowLeaderboard != null ? Boolean.valueOf(strShowLeaderboard) : false;

                    if (signin && !User.get(getApplication()).isLoggedIn()) {
                        clearBackStack();
                        changeBottomNavFragment(MeFragment.newInstance(null,
                                null, null, false, false, false,
                                false, false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, true, false,
                                false, false, false));
                    } else if (join && !User.get(getApplication()).isLoggedIn()) {
                        clearBackStack();
                        changeBottomNavFragment(MeFragment.newInstance(null,
                                null, null, false, false, false,
                                false, false, false, false, true, false,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false, false,
                                false, false, false));
                    } else if (showRides) {
                        clearBackStack();
                        changeBottomNavFragment(RidesFragment.newInstance(false));
                    } else if (showCalculator) {
                        clearBackStack();
                        changeBottomNavFragment(MoreFragment.newInstance(false, false, false,
                                false, false, false, false, false,
                                false, false, false, false,
                                true, false, -1, -1, -1, -1,
                                -1, -1));
                    } else if (showEvents) {
                        clearBackStack();
                        changeBottomNavFragment(MoreFragment.newInstance(false, false, false,
                                false, false, false, false, false,
                                false, false, false, false,
                                false, false, -1, -1, -1, -1,
                                -1, -1));
                    } else if (showEvent > 0) {
                        clearBackStack();
                        changeBottomNavFragment(MoreFragment.newInstance(false, false, false,
                                false, false, false, false, false,
                                true, showLeaderboard, showRules,
                                false, false, false, -1, -1, -1,
                                -1, -1, showEvent));
                    }
                    break;
                }

                case "/calendar.php":
                    if (User.get(getApplication()).isLoggedIn()) {
                        clearBackStack();
                        String strDate = uri.getQueryParameter("date");
                        long dateFilter = parseLongOrDefault(strDate, -1);
                        Date calendarDate = null;
                        if (dateFilter > 0) {
                            calendarDate = new Date(dateFilter);
                        }
                        changeBottomNavFragment(TripsFragment.newInstance(false, false, false,
                                false, false, false, false, true,
                                false, false, false, false, false, -1,
                                calendarDate, null, null, null, -1));
                    }
                    break;

                case "/do_not_contact.php":
                    if (User.get(getApplication()).isLoggedIn()) {
                        clearBackStack();
                        changeBottomNavFragment(MeFragment.newInstance(null,
                                null, null, false, false, true,
                                false, false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false, false,
                                false, false, false));
                    }
                    break;

                case "/reward.php":
                    if (User.get(getApplication()).isLoggedIn()) {
                        clearBackStack();
                        String strSelectedID = uri.getQueryParameter("rewardID");

                        // Get selected reward id
                        int selectedRewardID = parseIntOrDefault(strSelectedID, -1);
                        changeBottomNavFragment(RewardsFragment.newInstance(true, selectedRewardID, -1));
                    }
                    break;

                case "/email_verify.php":
                    clearBackStack();
                    changeBottomNavFragment(MeFragment.newInstance(null,
                            null, uri.getQueryParameter("c"), false, false, false,
                            false, true, false, false, false, false,
                            false, false, false, false, false,
                            false, false, false, false, false,
                            false, false, false, false, false,
                            false, false, false, false, false, false,
                            false, false, false));
                    break;

                case "/trips.php":
                    if (User.get(this).isLoggedIn()) {
                        clearBackStack();
                        String strModeTabID = uri.getQueryParameter("mode");
                        int modeTabID = parseIntOrDefault(strModeTabID, -1);
                        changeBottomNavFragment(TripsFragment.newInstance(false, false, false,
                                false, false, false, true,
                                false, false, false, false, false,
                                false, modeTabID, null, null, null, null, -1));
                    }
                    break;

                case "/unsubscribe.php":
                    passIncomingUriToBrowser(uri);
                    break;

                case "/password.php":
                    if (User.get(getApplication()).isLoggedIn()) {
                        clearBackStack();
                        changeBottomNavFragment(MeFragment.newInstance(null,
                                null, null, false, false, false,
                                false, false, false, false, false, false,
                                true, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false, false,
                                false, false, false));
                    }
                    break;

                case "/help.php":
                    if (User.get(getApplication()).isLoggedIn()) {
                        clearBackStack();
                        String strTopicID = uri.getQueryParameter("topicID");

                        // Get selected help topic
                        int topicHelpID = parseIntOrDefault(strTopicID, -1);
                        changeBottomNavFragment(MoreFragment.newInstance(false, false, true,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                false, -1, topicHelpID, -1, -1, -1, -1));
                    }
                    break;

                case "/locations.php":
                    if (User.get(getApplication()).isLoggedIn()) {
                        clearBackStack();
                        changeBottomNavFragment(MeFragment.newInstance(null,
                                null, null, false, false, false,
                                false, false, false, false, false, true,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false, false,
                                false, false, false));
                    }
                    break;

                case "/find.php": {
                    // Handle back stack and passing in name/value criteria to matches controller
                    clearBackStack();

                    Set<String> queryParameterNames = uri.getQueryParameterNames();

                    boolean clearCurrentCriteria = (queryParameterNames != null && queryParameterNames.size() > 0);

                    if (clearCurrentCriteria) {
                        Matches.get().getCriteria().resetCriteria();

                        double live_lat = 0,  live_lng = 0, com_lat = 0, com_lng = 0;

                        // Parse multiple query values coming in based on parameter name
                        for (Object object : queryParameterNames) {
                            if (object != null && object instanceof String) {
                                String parameterName = (String) object;
                                String valueString = uri.getQueryParameter(parameterName);
                                double valueDouble;
                                float valueFloat;
                                int valueInt;

                                if (parameterName.equalsIgnoreCase("live_address")) {
                                    // Store field value
                                    Matches.get().getCriteria().setLiveLocation(new Location());
                                    Matches.get().getCriteria().getLiveLocation().getAddress().setAddress(valueString);
                                } else if (parameterName.equalsIgnoreCase("live_lat")) {
                                    // Hold onto latitude until all parameters are read
                                    try {
                                        live_lat = Double.parseDouble(valueString);
                                    } catch (Exception x) {
                                        // Do nothing
                                    }
                                } else if (parameterName.equalsIgnoreCase("live_lng")) {
                                    // Hold onto longitude until all parameters are read
                                    try {
                                        live_lng = Double.parseDouble(valueString);
                                    } catch (Exception x) {
                                        // Do nothing
                                    }
                                } else if (parameterName.equalsIgnoreCase("live_distance")) {
                                    try {
                                        valueFloat = Float.parseFloat(valueString);
                                        // Only accept the supported distances
                                        if (valueFloat == 0.25 || valueFloat == 0.50 || valueFloat == 1 || valueFloat == 2 || valueFloat == 3 || valueFloat == 4 || valueFloat == 5 || valueFloat == 10 || valueFloat == 20) {
                                            // Store field value
                                            Matches.get().getCriteria().setLiveDistanceFlex(valueFloat);
                                        }
                                    } catch (Exception x) {
                                        // Do nothing
                                    }
                                }

                                if (parameterName.equalsIgnoreCase("commute_address")) {
                                    // Store field value
                                    Matches.get().getCriteria().setCommuteLocation(new Location());
                                    Matches.get().getCriteria().getCommuteLocation().getAddress().setAddress(valueString);
                                } else if (parameterName.equalsIgnoreCase("commute_lat")) {
                                    // Hold onto latitude until all parameters are read
                                    try {
                                        valueDouble = Double.parseDouble(valueString);
                                        com_lat = valueDouble;
                                    } catch (Exception x) {
                                        // Do nothing
                                    }
                                } else if (parameterName.equalsIgnoreCase("commute_lng")) {
                                    // Hold onto longitude until all parameters are read
                                    try {
                                        valueDouble = Double.parseDouble(valueString);
                                        com_lng = valueDouble;
                                    } catch (Exception x) {
                                        // Do nothing
                                    }
                                } else if (parameterName.equalsIgnoreCase("commute_distance")) {
                                    // Only accept the supported distances
                                    try {
                                        valueFloat = Float.parseFloat(valueString);
                                        if (valueFloat == 0.25 || valueFloat == 0.50 || valueFloat == 1 || valueFloat == 2 || valueFloat == 3 || valueFloat == 4 || valueFloat == 5 || valueFloat == 10 || valueFloat == 20) {
                                            // Store field value
                                            Matches.get().getCriteria().setCommuteDistanceFlex(valueFloat);
                                        }
                                    } catch (Exception x) {
                                        // Do nothing
                                    }
                                } else if (parameterName.equalsIgnoreCase("rideshare")) {
                                    // Store field value
                                    Matches.get().getCriteria().setCarpool(Boolean.valueOf(valueString));
                                } else if (parameterName.equalsIgnoreCase("vanpool")) {
                                    // Store field value
                                    Matches.get().getCriteria().setVanpool(Boolean.valueOf(valueString));
                                } else if (parameterName.equalsIgnoreCase("bike")) {
                                    // Store field value
                                    Matches.get().getCriteria().setBiking(Boolean.valueOf(valueString));
                                } else if (parameterName.equalsIgnoreCase("walk")) {
                                    // Store field value
                                    Matches.get().getCriteria().setWalking(Boolean.valueOf(valueString));
                                } else if (parameterName.equalsIgnoreCase("transit")) {
                                    // Store field value
                                    Matches.get().getCriteria().setTransit(Boolean.valueOf(valueString));
                                } else if (parameterName.equalsIgnoreCase("ontheway")) {
                                    // Store field value
                                    Matches.get().getCriteria().setOnTheWay(Boolean.valueOf(valueString));
                                } else if (parameterName.equalsIgnoreCase("buddies")) {
                                    // Store field value
                                    Matches.get().getCriteria().setBuddies(Boolean.valueOf(valueString));
                                } else if (parameterName.equalsIgnoreCase("org")) {
                                    // Store field value
                                    Matches.get().getCriteria().setOrg(Boolean.valueOf(valueString));
                                } else if (parameterName.equalsIgnoreCase("carpooling")) {
                                    try {
                                        valueInt = Integer.parseInt(valueString);
                                        if (valueInt == 1 || valueInt == 3 || valueInt == 2) {
                                            // Store field value
                                            Matches.get().getCriteria().setCarpoolingRole(valueInt);
                                        }
                                    } catch (Exception x) {
                                        // Do nothing
                                    }
                                } else if (parameterName.equalsIgnoreCase("commute_days")) {
                                    Matches.get().getCriteria().changeCommuteDaysFromString(valueString);
                                } else if (parameterName.equalsIgnoreCase("smoke")) {
                                    // Store field value
                                    // Default to No Preference if not "N" or "Y"
                                    if ("N".equalsIgnoreCase(valueString)) {
                                        Matches.get().getCriteria().setSmokers(2);
                                    } else if ("Y".equalsIgnoreCase(valueString)) {
                                        Matches.get().getCriteria().setSmokers(3);
                                    } else {
                                        Matches.get().getCriteria().setSmokers(1);
                                    }
                                } else if (parameterName.equalsIgnoreCase("gender")) {
                                    // Store field value
                                    // Default to Any if not "M", "F" or "NB"
                                    if ("M".equalsIgnoreCase(valueString)) {
                                        Matches.get().getCriteria().setGender(2);
                                    } else if ("F".equalsIgnoreCase(valueString)) {
                                        Matches.get().getCriteria().setGender(3);
                                    } else if ("NB".equalsIgnoreCase(valueString)) {
                                        Matches.get().getCriteria().setGender(4);
                                    } else {
                                        Matches.get().getCriteria().setGender(1);
                                    }
                                } else if (parameterName.equalsIgnoreCase("language")) {
                                    Matches.get().getCriteria().setLanguage(valueString);
                                } else if (parameterName.equalsIgnoreCase("join_after")) {
                                    // Use noon of the given day
                                    try {
                                        long lngValue = Long.parseLong(valueString);
                                        if (lngValue > 0) {
                                            Date dtValue = new Date(lngValue);
                                            Calendar calendar = Calendar.getInstance();
                                            calendar.setTime(dtValue);
                                            calendar.set(Calendar.HOUR_OF_DAY, 12);
                                            calendar.set(Calendar.MINUTE, 0);
                                            calendar.set(Calendar.SECOND, 0);
                                            calendar.set(Calendar.MILLISECOND, 0);
                                            // Store field value
                                            Matches.get().getCriteria().setJoinAfterDate(calendar.getTime());
                                        }
                                    } catch (Exception x) {
                                        // Do nothing
                                    }
                                } else if (parameterName.equalsIgnoreCase("active")) {
                                    // Store value
                                    try {
                                        valueInt = Integer.parseInt(valueString);
                                        if (valueInt == 30 || valueInt == 90 || valueInt == 180 || valueInt == 365) {
                                            // Store field value
                                            Matches.get().getCriteria().setLastActiveDays(valueInt);
                                        }
                                    } catch (Exception x) {
                                        // Do nothing
                                    }
                                } else if (parameterName.equalsIgnoreCase("departTime")) {
                                    // Store value
                                    try {
                                        valueInt = Integer.parseInt(valueString);
                                        if (valueInt >= 0) {
                                            // Store field value
                                            Matches.get().getCriteria().setDepartTime(valueInt);
                                        }
                                    } catch (Exception x) {
                                        // Do nothing
                                    }
                                } else if (parameterName.equalsIgnoreCase("returnTime")) {
                                    // Store value
                                    try {
                                        valueInt = Integer.parseInt(valueString);
                                        if (valueInt >= 0) {
                                            // Store field value
                                            Matches.get().getCriteria().setReturnTime(valueInt);
                                        }
                                    } catch (Exception x) {
                                        // Do nothing
                                    }
                                } else if (parameterName.equalsIgnoreCase("timeFlex")) {
                                    // Store value
                                    try {
                                        valueInt = Integer.parseInt(valueString);
                                        if (valueInt >= 0) {
                                            // Store field value
                                            Matches.get().getCriteria().setTimeFlex(valueInt);
                                        }
                                    } catch (Exception x) {
                                        // Do nothing
                                    }
                                } else if (parameterName.equalsIgnoreCase("submit")) {
                                    // Do nothing because no need for a variable value
                                }
                            }
                        }

                        if (live_lat != 0 || live_lng != 0) {
                            Matches.get().getCriteria().getLiveLocation().setLatitude(live_lat);
                            Matches.get().getCriteria().getLiveLocation().setLongitude(live_lng);
                        }

                        if (com_lat != 0 || com_lng != 0) {
                            Matches.get().getCriteria().getCommuteLocation().setLatitude(com_lat);
                            Matches.get().getCriteria().getCommuteLocation().setLongitude(com_lng);
                        }
                    }

                    changeBottomNavFragment(RidesFragment.newInstance(!clearCurrentCriteria));
                    break;
                }

                case "/social_media.php":
                    clearBackStack();
                    changeBottomNavFragment(MoreFragment.newInstance(false, false, false,
                            false, false, false, false, true,
                            false, false, false, false, false,
                            false, -1, -1, -1, -1, -1, -1));
                    break;

                case "/home.php":
                    if (User.get(getApplication()).isLoggedIn()) {
                        String strViewSelectID = uri.getQueryParameter("memberID");
                        int viewSelectID = parseIntOrDefault(strViewSelectID, -1);

                        if (viewSelectID > 0) {
                            clearBackStack();
                            changeBottomNavFragment(MoreFragment.newInstance(false, false, false,
                                    false, false, true, false, false,
                                    false, false, false, false, false,
                                    false, -1, -1, -1, -1, viewSelectID, -1));
                        } else {
                            clearBackStack();
                            changeBottomNavFragment(MeFragment.newInstance(null,
                                    null, null, false, false, false,
                                    false, false, false, false, false, false,
                                    false, false, false, false, false,
                                    false, false, false, false, false,
                                    false, false, false, false, false,
                                    false, false, false, false, false, false,
                                    false, false, false));
                        }
                    }
                    break;

                case "/trans_options.php":
                    if (User.get(this).isLoggedIn()) {
                        clearBackStack();
                        changeBottomNavFragment(MoreFragment.newInstance(false, false, false,
                                false, false, false, false, false,
                                false, false, false, true, false,
                                false, -1, -1, -1, -1, -1, -1));
                    }
                    break;

                case "/404.php":
                    passIncomingUriToBrowser(uri);
                    break;

                case "/vehicles.php":
                    if (User.get(this).isLoggedIn()) {
                        clearBackStack();
                        changeBottomNavFragment(MeFragment.newInstance(null,
                                null, null, false, false, false,
                                false, false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false, false,
                                false, false, true));
                    }
                    break;

                case "/legal.php":
                    clearBackStack();
                    changeBottomNavFragment(MoreFragment.newInstance(false, false, false,
                            true, false, false, false, false,
                            false, false, false, false, false,
                            false, -1, -1, -1, -1, -1, -1));
                    break;

                case "/supervisor.php":
                    if (User.get(this).isLoggedIn()) {
                        clearBackStack();
                        changeBottomNavFragment(MeFragment.newInstance(null,
                                null, null, false, false, false,
                                false, false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false, false,
                                true, false, false));
                    }
                    break;

                case "/contact_info.php":
                    if (User.get(this).isLoggedIn()) {
                        clearBackStack();
                        changeBottomNavFragment(MeFragment.newInstance(null,
                                null, null, true, false, false,
                                false, false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false, false,
                                false, false, false));
                    }
                    break;

                case "/faqs.php":
                    clearBackStack();
                    changeBottomNavFragment(MoreFragment.newInstance(false, true, false,
                            false, false, false, false, false,
                            false, false, false, false, false,
                            false, -1, -1, -1, -1, -1, -1));
                    break;

                case "/contact_us.php": {
                    clearBackStack();
                    String strSelectedContactType = uri.getQueryParameter("selectedID");

                    // Get selected contact type
                    int selectedContactTypeID = parseIntOrDefault(strSelectedContactType, -1);
                    changeBottomNavFragment(MoreFragment.newInstance(true, false, false,
                            false, false, false, false, false,
                            false, false, false, false, false,
                            false, selectedContactTypeID, -1, -1, -1, -1, -1));
                    break;
                }

                case "/profile.php":
                    // Example scrollID=baselineDiv
                    if (User.get(getApplication()).isLoggedIn()) {
                        clearBackStack();
                        String strScrollTo = uri.getQueryParameter("scrollID");
                        changeBottomNavFragment(MeFragment.newInstance(null,
                                null, null, false, false, false,
                                false, false, false, false, false, false,
                                false, false, true,
                                "nuriderNameDiv".equalsIgnoreCase(strScrollTo), "firstNameDiv".equalsIgnoreCase(strScrollTo),
                                "lastNameDiv".equalsIgnoreCase(strScrollTo), "genderDiv".equalsIgnoreCase(strScrollTo),
                                "smokerDiv".equalsIgnoreCase(strScrollTo), "timeZoneDiv".equalsIgnoreCase(strScrollTo),
                                "home_addressDiv".equalsIgnoreCase(strScrollTo) || "homeMapDiv".equalsIgnoreCase(strScrollTo),
                                "orgNameDiv".equalsIgnoreCase(strScrollTo) || "orgInfoDiv".equalsIgnoreCase(strScrollTo), "orgWebsiteDiv".equalsIgnoreCase(strScrollTo),
                                "org_addressDiv".equalsIgnoreCase(strScrollTo) || "orgMapDiv".equalsIgnoreCase(strScrollTo), "baselineDiv".equalsIgnoreCase(strScrollTo),
                                "departDiv".equalsIgnoreCase(strScrollTo), "returnDiv".equalsIgnoreCase(strScrollTo),
                                "criteriaDiv".equalsIgnoreCase(strScrollTo), "aboutMeDiv".equalsIgnoreCase(strScrollTo),
                                "languages".equalsIgnoreCase(strScrollTo), false, false,
                                false, false, false));
                    }
                    break;

                case "/oauth.php":
                    if (User.get(getApplication()).isLoggedIn()) {
                        String stateString = uri.getQueryParameter("state");
                        String codeString = uri.getQueryParameter("code");
                        String errorString = uri.getQueryParameter("error");
                        uri.getQueryParameter("user");

                        String accessTokenString = uri.getQueryParameter("access_token");

                        // An access token can come in place of a code
                        if (accessTokenString != null && accessTokenString.length() > 0 && (codeString == null || codeString.length() == 0)) {
                            stateString = String.valueOf(6);
                            codeString = accessTokenString;
                        }
                        if (stateString != null && (codeString != null || errorString != null)) {
                            TripSyncSettings.get().oAuthCompletedWithSource(this, stateString, codeString, errorString);
                        }

                        clearBackStack();
                        changeBottomNavFragment(TripsFragment.newInstance(false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                -1, null, null, null, null, -1));
                    }
                    break;

                case "/coupon.php":
                    passIncomingUriToBrowser(uri);
                    break;

                case "/delete_account.php":
                    if (User.get(getApplication()).isLoggedIn()) {
                        clearBackStack();
                        changeBottomNavFragment(MeFragment.newInstance(null,
                                null, null, false, true, false,
                                false, false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false,
                                false, false, false, false, false, false,
                                false, false, false));
                    }
                    break;
            }
        }
    }

    private static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException x) {
            return defaultValue;
        }
    }

    private static long parseLongOrDefault(String value, long defaultValue) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException x) {
            return defaultValue;
        }
    }

    private void passIncomingUriToBrowser(Uri uri) {
        Intent incomingIntent = new Intent(Intent.ACTION_VIEW);
        incomingIntent.setData(uri);
        incomingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        incomingIntent.setPackage("com.android.chrome");
        try {
            startActivity(incomingIntent);
        } catch (Exception ex) {
            incomingIntent.setPackage(null);
            startActivity(incomingIntent);
        }
    }

    /**
     * Retrieve number of entries on the back stack, so the back button and hamburger menu can be set accordingly
     *
     * @return Total number of items on the back stack
     */
    private int backstackCount() {
        int total = mOverlay2BackstackCount + mOverlayBackstackCount + mInsetBackStackCount;
        // Never report more than the fragment manager holds
        if (total > getSupportFragmentManager().getBackStackEntryCount()) {
            total = getSupportFragmentManager().getBackStackEntryCount();
        }
        return total;
    }

    /**
     * Update the backstack counts after popping something off the fragment manager
     */
    private void decrementBackStackCounts() {
        if (mOverlay2BackstackCount > 0) {
            --mOverlay2BackstackCount;
            if (mOverlay2BackstackCount == 0) {
                // Refresh the fragment in the first overlay
                BaseFragment overlayFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.overlay_fragment_container);
                overlayFragment.onResume();
            }
        } else if (mOverlayBackstackCount > 0) {
            --mOverlayBackstackCount;
            if (mOverlayBackstackCount == 0) {
                // Refresh current bottom nav fragment
                BaseFragment baseFragment = null;
                if (mRidesFrameLayout.getVisibility() == View.VISIBLE) {
                    baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.rides_fragment_container);
                } else if (mTripsFrameLayout.getVisibility() == View.VISIBLE) {
                    baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.trips_fragment_container);
                } else if (mRewardsFrameLayout.getVisibility() == View.VISIBLE) {
                    baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.rewards_fragment_container);
                } else if (mMeFrameLayout.getVisibility() == View.VISIBLE) {
                    baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.me_fragment_container);
                } else if (mMoreFrameLayout.getVisibility() == View.VISIBLE) {
                    baseFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.more_fragment_container);
                }

                if (baseFragment != null) {
                    baseFragment.onResume();
                }
            }
        } else if (mInsetBackStackCount > 0) {
            --mInsetBackStackCount;
        }
    }

	private void updateHomeAsUpIndicator() {
		// Update the hamburger/back arrow for the fragment.
		if (getSupportActionBar() != null) {
            if (mOverlay2BackstackCount > 0) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                if (mOverlay2BackstackCount == 1) {
                    if (mUseSearchActionBar) {
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close_black);
                    } else {
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close);
                    }
                } else {
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_arrow_back);
                }
            } else if (mOverlayBackstackCount > 0) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                if (mOverlayBackstackCount == 1) {
                    if (mUseSearchActionBar) {
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close_black);
                    } else {
                        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_close);
                    }
                } else {
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_arrow_back);
                }
            } else {
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_arrow_back);
                getSupportActionBar().setDisplayHomeAsUpEnabled(mInsetBackStackCount > 0);
            }
		}
	}

    /**
     * Switch to and show a new bottom nav fragment using its bottom nav id
     *
     * @param baseFragment New fragment to add/show
     */
    public void changeBottomNavFragment(BaseFragment baseFragment) {
        if (baseFragment != null) {
            int fragment_id_final = 0;
            // Pick the bottom nav item for the fragment's class
            if (baseFragment instanceof RidesFragment) {
                mNewBottomFragment = baseFragment;
                fragment_id_final = R.id.bottom_nav_rides;
            } else if (baseFragment instanceof TripsFragment) {
                mNewBottomFragment = baseFragment;
                fragment_id_final = R.id.bottom_nav_trips;
            } else if (baseFragment instanceof RewardsFragment) {
                mNewBottomFragment = baseFragment;
                fragment_id_final = R.id.bottom_nav_rewards;
            } else if (baseFragment instanceof MeFragment) {
                mNewBottomFragment = baseFragment;
                fragment_id_final = R.id.bottom_nav_me;
            } else if (baseFragment instanceof MoreFragment) {
                mNewBottomFragment = baseFragment;
                fragment_id_final = R.id.bottom_nav_more;
            }

            // Select the bottom nav item after a short delay so its listener switches to the new fragment
            if (fragment_id_final != 0) {
                final int fragment_id_finaler = fragment_id_final;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mBottomNavigationView.setSelectedItemId(fragment_id_finaler);
                    }
                }, 300);
            }
        }
    }

    /**
     * Check whether a bottom navigation fragment is active and can be changed
     *
     * @return boolean value indicating whether to continue with fragment update
     */
    public boolean updateRidesFragment() {
        return (mSelectedBottomNavIndex == 0 && mOverlayBackstackCount == 0);
    }

    /**
     * Check whether a bottom navigation fragment is active and can be changed
     *
     * @return boolean value indicating whether to continue with fragment update
     */
    public boolean updateTripsFragment() {
        return (mSelectedBottomNavIndex == 1 && mOverlayBackstackCount == 0);
    }

    /**
     * Check whether a bottom navigation fragment is active and can be changed
     *
     * @return boolean value indicating whether to continue with fragment update
     */
    public boolean updateRewardsFragment() {
        return (mSelectedBottomNavIndex == 2 && mOverlayBackstackCount == 0);
    }

    /**
     * Check whether a bottom navigation fragment is active and can be changed
     *
     * @return boolean value indicating whether to continue with fragment update
     */
    public boolean updateMeFragment() {
        return (mSelectedBottomNavIndex == 3 && mOverlayBackstackCount == 0);
    }

    /**
     * Check whether a bottom navigation fragment is active and can be changed
     *
     * @return boolean value indicating whether to continue with fragment update
     */
    public boolean updateMoreFragment() {
        return (mSelectedBottomNavIndex == 4 && mOverlayBackstackCount == 0);
    }

    /**
     * Add or show an existing fragment
     *
     * @param newFragment Fragment to add or show
     */
	public void changeFragment(BaseFragment newFragment) {
        if (newFragment != null) {
            // Container types: 2 is the overlay, 3 is the second overlay, others are bottom nav containers
            boolean newGotAdded = false;
            BaseFragment oldFragment = null;
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            BaseFragment currentFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(newFragment.getTAG());
            if (currentFragment != null && currentFragment.getTAG().equals(newFragment.getTAG())) {
                if (newFragment.getFragmentContainerType() == 3 || (newFragment.getFragmentContainerType() == 2 && mOverlayBackstackCount > 0)) {
                    fragmentTransaction.setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_to_top, R.anim.enter_from_top, R.anim.exit_to_bottom);
                    fragmentTransaction.replace(R.id.overlay_fragment_container2, newFragment, newFragment.getTAG());
                    oldFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.overlay_fragment_container2);
                } else if (newFragment.getFragmentContainerType() == 2) {
                    fragmentTransaction.setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_to_top, R.anim.enter_from_top, R.anim.exit_to_bottom);
                    fragmentTransaction.replace(R.id.overlay_fragment_container, newFragment, newFragment.getTAG());
                    oldFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.overlay_fragment_container);
                } else {
                    int containerId = -1;
                    switch (newFragment.getTAG()) {
                        case "QM_RidesFragment":
                            containerId = R.id.rides_fragment_container;
                            break;
                        case "QM_MeFragment":
                            containerId = R.id.me_fragment_container;
                            break;
                        case "QM_MoreFragment":
                            containerId = R.id.more_fragment_container;
                            break;
                        case "QM_RewardsFragment":
                            containerId = R.id.rewards_fragment_container;
                            break;
                        case "QM_TripsFragment":
                            containerId = R.id.trips_fragment_container;
                            break;
                    }
                    if (containerId > 0) {
                        oldFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(containerId);
                        // Replace only when a different fragment is in the container
                        if (!oldFragment.equals(newFragment)) {
                            fragmentTransaction.replace(containerId, newFragment, newFragment.getTAG());
                            newGotAdded = true;
                        }
                    }
                }
            } else {
                if (newFragment.getFragmentContainerType() == 3 || (newFragment.getFragmentContainerType() == 2 && mOverlayBackstackCount > 0)) {
                    fragmentTransaction.setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_to_top, R.anim.enter_from_top, R.anim.exit_to_bottom);
                    fragmentTransaction.add(R.id.overlay_fragment_container2, newFragment, newFragment.getTAG());
                    oldFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.overlay_fragment_container2);
                } else if (newFragment.getFragmentContainerType() == 2) {
                    fragmentTransaction.setCustomAnimations(R.anim.enter_from_bottom, R.anim.exit_to_top, R.anim.enter_from_top, R.anim.exit_to_bottom);
                    fragmentTransaction.add(R.id.overlay_fragment_container, newFragment, newFragment.getTAG());
                    oldFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.overlay_fragment_container);
                } else {
                    switch (newFragment.getTAG()) {
                        case "QM_RidesFragment":
                            fragmentTransaction.add(R.id.rides_fragment_container, newFragment, newFragment.getTAG());
                            oldFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.rides_fragment_container);
                            newGotAdded = true;
                            break;
                        case "QM_TripsFragment":
                            fragmentTransaction.add(R.id.trips_fragment_container, newFragment, newFragment.getTAG());
                            oldFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.trips_fragment_container);
                            newGotAdded = true;
                            break;
                        case "QM_RewardsFragment":
                            fragmentTransaction.add(R.id.rewards_fragment_container, newFragment, newFragment.getTAG());
                            oldFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.rewards_fragment_container);
                            newGotAdded = true;
                            break;
                        case "QM_MeFragment":
                            fragmentTransaction.add(R.id.me_fragment_container, newFragment, newFragment.getTAG());
                            oldFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.me_fragment_container);
                            newGotAdded = true;
                            break;
                        case "QM_MoreFragment":
                            fragmentTransaction.add(R.id.more_fragment_container, newFragment, newFragment.getTAG());
                            oldFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.more_fragment_container);
                            newGotAdded = true;
                            break;
                    }
                }
            }

            if (newFragment.getFragmentContainerType() == 3 || (newFragment.getFragmentContainerType() == 2 && mOverlayBackstackCount > 0)) {
                mOverlay2BackstackCount = 1;

                fragmentTransaction.show(newFragment);
                if (oldFragment != null) {
                    fragmentTransaction.hide(oldFragment);
                }
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } else if (newFragment.getFragmentContainerType() == 2) {
                mOverlayBackstackCount = 1;

                fragmentTransaction.show(newFragment);
                if (oldFragment != null) {
                    fragmentTransaction.hide(oldFragment);
                }
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            } else {
                // Reset the inset backstack count, hide the other bottom navigation fragments and show the new one
                mInsetBackStackCount = 0;

                BaseFragment ridesFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.rides_fragment_container);
                BaseFragment tripsFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.trips_fragment_container);
                BaseFragment rewardsFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.rewards_fragment_container);
                BaseFragment meFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.me_fragment_container);
                BaseFragment moreFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.more_fragment_container);

                // The first time thru none will exist yet
                if (ridesFragment != null && !ridesFragment.equals(newFragment)) {
                    fragmentTransaction.hide(ridesFragment);
                }
                if (tripsFragment != null && !tripsFragment.equals(newFragment)) {
                    fragmentTransaction.hide(tripsFragment);
                }
                if (rewardsFragment != null && !rewardsFragment.equals(newFragment)) {
                    fragmentTransaction.hide(rewardsFragment);
                }
                if (meFragment != null && !meFragment.equals(newFragment)) {
                    fragmentTransaction.hide(meFragment);
                }
                if (moreFragment != null && !moreFragment.equals(newFragment)) {
                    fragmentTransaction.hide(moreFragment);
                }
                fragmentTransaction.show(newFragment);
                fragmentTransaction.commit();

                // Show only the container of the new fragment
                switch (newFragment.getTAG()) {
                    case "QM_RidesFragment":
                        mRidesFrameLayout.setVisibility(View.VISIBLE);
                        mTripsFrameLayout.setVisibility(View.GONE);
                        mRewardsFrameLayout.setVisibility(View.GONE);
                        mMeFrameLayout.setVisibility(View.GONE);
                        mMoreFrameLayout.setVisibility(View.GONE);
                        break;
                    case "QM_TripsFragment":
                        mRidesFrameLayout.setVisibility(View.GONE);
                        mTripsFrameLayout.setVisibility(View.VISIBLE);
                        mRewardsFrameLayout.setVisibility(View.GONE);
                        mMeFrameLayout.setVisibility(View.GONE);
                        mMoreFrameLayout.setVisibility(View.GONE);
                        break;
                    case "QM_RewardsFragment":
                        mRidesFrameLayout.setVisibility(View.GONE);
                        mTripsFrameLayout.setVisibility(View.GONE);
                        mRewardsFrameLayout.setVisibility(View.VISIBLE);
                        mMeFrameLayout.setVisibility(View.GONE);
                        mMoreFrameLayout.setVisibility(View.GONE);
                        break;
                    case "QM_MeFragment":
                        mRidesFrameLayout.setVisibility(View.GONE);
                        mTripsFrameLayout.setVisibility(View.GONE);
                        mRewardsFrameLayout.setVisibility(View.GONE);
                        mMeFrameLayout.setVisibility(View.VISIBLE);
                        mMoreFrameLayout.setVisibility(View.GONE);
                        break;
                    case "QM_MoreFragment":
                        mRidesFrameLayout.setVisibility(View.GONE);
                        mTripsFrameLayout.setVisibility(View.GONE);
                        mRewardsFrameLayout.setVisibility(View.GONE);
                        mMeFrameLayout.setVisibility(View.GONE);
                        mMoreFrameLayout.setVisibility(View.VISIBLE);
                        break;
                }

                // An already present fragment gets refreshed
                if (!newGotAdded) {
                    newFragment.onResume();
                }
            }

            // Reset switching fragment until next switch happens
            mNewBottomFragment = null;

            updateHomeAsUpIndicator();
        }
	}

    /**
     * Show a new fragment with custom animation on top of any bottom nav fragment
     *
     * @param newFragment Fragment to show
     * @param overlay Indicator whether fragment should overlay the bottom navigation
     */
	public void showFragment(BaseFragment newFragment, boolean overlay) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);

		if (overlay) {
            if (mOverlay2BackstackCount > 0) {
                ++mOverlay2BackstackCount;
                fragmentTransaction.replace(R.id.overlay_fragment_container2, newFragment);
            } else {
                ++mOverlayBackstackCount;
                fragmentTransaction.replace(R.id.overlay_fragment_container, newFragment);
            }
		} else {
			++mInsetBackStackCount;

			if (ridesTabSelected()) {
				fragmentTransaction.replace(R.id.rides_fragment_container, newFragment);
			} else if (tripsTabSelected()) {
				fragmentTransaction.replace(R.id.trips_fragment_container, newFragment);
			} else if (rewardsTabSelected()) {
				fragmentTransaction.replace(R.id.rewards_fragment_container, newFragment);
			} else if (meTabSelected()) {
				fragmentTransaction.replace(R.id.me_fragment_container, newFragment);
			} else if (moreTabSelected()) {
				fragmentTransaction.replace(R.id.more_fragment_container, newFragment);
			}
		}

		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

    public int getInsetBackStackCount() {
        return mInsetBackStackCount;
    }

    public void setInsetBackStackCount(int backStackCount) {
        mInsetBackStackCount = backStackCount;
    }

    public int getOverlayBackstackCount() {
        return mOverlayBackstackCount;
    }

    public void setOverlayBackstackCount(int overlayBackstackCount) {
        mOverlayBackstackCount = overlayBackstackCount;
    }

    public int getOverlay2BackstackCount() {
        return mOverlay2BackstackCount;
    }

    public void setOverlay2BackstackCount(int overlay2BackstackCount) {
        mOverlay2BackstackCount = overlay2BackstackCount;
    }

    /**
     * Remove animation and shifting from the bottom navigation view
     *
     * @param view Bottom navigation view
     */
    @SuppressLint("RestrictedApi")
    private void removeBottomNavigationShiftingAndShowText(BottomNavigationView view) {
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) view.getChildAt(0);
        menuView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);

		try {
			Field shiftingMode = menuView.getClass().getDeclaredField("mShiftingMode");
			shiftingMode.setAccessible(true);
			shiftingMode.setBoolean(menuView, false);
			shiftingMode.setAccessible(false);
			for (int i = 0; i < menuView.getChildCount(); i++) {
				BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt(i);
				item.setChecked(item.getItemData().isChecked());
			}
		} catch (NoSuchFieldException e) {
            Log.e(TAG, "Unable to get shift mode field", e);
		} catch (IllegalAccessException e) {
            Log.e(TAG, "Unable to change value of shift mode", e);
		}
    }

    public boolean ridesTabSelected() {
		return mRidesFrameLayout.getVisibility() == View.VISIBLE;
	}

	public boolean tripsTabSelected() {
		return mTripsFrameLayout.getVisibility() == View.VISIBLE;
	}

	public boolean rewardsTabSelected() {
		return mRewardsFrameLayout.getVisibility() == View.VISIBLE;
	}

	public boolean meTabSelected() {
		return mMeFrameLayout.getVisibility() == View.VISIBLE;
	}

	public boolean moreTabSelected() {
		return mMoreFrameLayout.getVisibility() == View.VISIBLE;
	}

	public BaseFragment currentRidesFragment() {
		return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.rides_fragment_container);
	}

	public BaseFragment currentTripsFragment() {
		return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.trips_fragment_container);
	}

	public BaseFragment currentRewardsFragment() {
		return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.rewards_fragment_container);
	}

	public BaseFragment currentMeFragment() {
		return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.me_fragment_container);
	}

	public BaseFragment currentMoreFragment() {
		return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.more_fragment_container);
	}

    public boolean isClearBackStack() {
        return mClearBackStack;
    }

    public void setClearBackStack(boolean clearBackStack) {
        mClearBackStack = clearBackStack;
    }
}
