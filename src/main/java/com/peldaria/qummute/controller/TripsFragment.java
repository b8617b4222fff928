/*
 * Builds the trips tab as a single RecyclerView whose rows depend on whether the user is logged in
 * and on which trip-sync providers the shared TripSyncSettings singleton reports as configured.
 * newInstance packs one-shot navigation flags and preselected values into a Bundle, and onCreate
 * unpacks them. onResume rebuilds the row list and adapter, then takes at most one action: a
 * blocking account dialog, a jump to another fragment, or a fetch of sync settings. Network work
 * starts through TripSyncSettings, and its results come back as EventBus messages handled on the
 * main thread, which hide the progress dialog and refresh rows or show alerts. Each row type has
 * one cached ViewHolder kept in a fragment field, which the adapter, the message handlers and the
 * dialog buttons share.
 */
package com.peldaria.qummute.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Locations;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.model.TripSyncSetting;
import com.peldaria.qummute.model.TripSyncSettings;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.BaseURLSpan;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TripsFragment extends BaseFragment {
	public static final String TAG = "QM_TripsFragment";

	/**
	 * Returned by getFragmentContainerType for the base class to read.
	 */
	public static final int FRAGMENT_CONTAINER_TYPE = 1;

	/**
	 * Passed unchanged to TripProfilesFragment.newInstance in showTripProfiles, and unlike the
	 * other preselected values it is not reset after use.
	 */
	private int mTripProfileOperation;
	/**
	 * Set to the current time by showRecordTrip, set to null by showRecordTripProfile, and cleared
	 * by showTrip once it has been handed on, so an argument date reaches RecordTripFragment only
	 * through the edit and view paths.
	 */
	private Date mPreselectedTripDate;
	private Date mPreselectedCalendarDate;
	/**
	 * Read by showTripsSummary and reset there to 0, so a mode from the arguments is applied once.
	 */
	private int mPreselectedCompletedTripsMode;
	/**
	 * One-shot navigation requests. onResume acts on at most one per resume, in the fixed order of
	 * its else-if chain, and the show method it calls sets the flag back to false so coming back
	 * to this fragment does not repeat the jump.
	 */
	private boolean mGotoEditTrip;
	private boolean mGotoEditTripProfile;
	private boolean mGotoRecordTrip;
	private boolean mGotoRecordTripProfile;
	private boolean mGotoViewTrip;
	private boolean mGotoViewTripProfile;
	private boolean mGotoCompletedTrips;
	private boolean mGotoTripCalendar;
	private boolean mGotoTripProfiles;
	private boolean mGotoPoints;
	private boolean mGotoPointsAwarded;
	private boolean mGotoRewards;
	private boolean mGotoRewardsRedeemed;

	/**
	 * Bundle keys written by newInstance and read back in onCreate. The four serializable values
	 * are stored only when non-null, so a missing key reads back as null.
	 */
	private static final String ARGUMENT_GOTO_EDIT_TRIP = "goto_edit_trip";
	private static final String ARGUMENT_GOTO_EDIT_TRIP_PROFILE = "goto_edit_trip_profile";
	private static final String ARGUMENT_GOTO_RECORD_TRIP = "goto_record_trip";
	private static final String ARGUMENT_GOTO_RECORD_TRIP_PROFILE = "goto_record_trip_profile";
	private static final String ARGUMENT_GOTO_VIEW_TRIP = "goto_view_trip";
	private static final String ARGUMENT_GOTO_VIEW_TRIP_PROFILE = "goto_view_trip_profile";
	private static final String ARGUMENT_GOTO_COMPLETED_TRIPS = "goto_completed_trips";
	private static final String ARGUMENT_PRESELECTED_COMPLETED_TRIPS_MODE = "preselected_completed_trips_mode";
	private static final String ARGUMENT_GOTO_TRIP_CALENDAR = "goto_trip_calendar";
	private static final String ARGUMENT_PRESELECTED_CALENDAR_DATE = "preselected_calendar_date";
	private static final String ARGUMENT_GOTO_TRIP_PROFILES = "goto_trip_profiles";
	private static final String ARGUMENT_GOTO_POINTS = "goto_points";
	private static final String ARGUMENT_GOTO_POINTS_AWARDED = "goto_points_awarded";
	private static final String ARGUMENT_GOTO_REWARDS = "goto_rewards";
	private static final String ARGUMENT_GOTO_REWARDS_REDEEMED = "goto_rewards_redeemed";
	private static final String ARGUMENT_PRESELECTED_TRIP_PROFILE = "preselected_trip_profile";
	private static final String ARGUMENT_PRESELECTED_TRIP = "preselected_trip";
	private static final String ARGUMENT_PRESELECTED_TRIP_DATE = "preselected_trip_date";
	private static final String ARGUMENT_TRIP_PROFILE_OPERATION = "trip_profile_operation";

	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Set when updateAdapter is asked to create the adapter while a transition animation is
	 * running; onAnimationEnd checks it to build the adapter once the animation is over.
	 */
	private boolean mRefreshAdapter;

	/**
	 * Handed to the next fragment by showTrip (and the profile also by showTripProfiles), then
	 * nulled so it is used only once.
	 */
	private Trip mPreselectedTrip;
	private TripProfile mPreselectedTripProfile;

	/**
	 * Each alert is built on first use and kept for reuse; the handlers that show it reset its
	 * message and, where needed, its title each time.
	 */
	private AlertDialog mAuthorizationDialog;
	private AlertDialog mErrorFetchingTripSyncSettingsDialog;
	private AlertDialog mCantUseScoopAlert;
	private AlertDialog mUpdatedSyncedTripsDialog;
	private AlertDialog mErrorUpdatingSyncedTripsDialog;
	private AlertDialog mErrorDisconnectingDialog;
	/**
	 * Created per view in onCreateView, hidden in onPause and dismissed in onDestroyView.
	 */
	private SystemActivityDialog mSystemActivityDialog;

	/**
	 * Built once by showSyncDetails and reused for every provider; the update spans hide it before
	 * starting their own progress dialog.
	 */
	private AlertDialog mSyncDetailsDialog;
	private TextView mSyncDetailsTextView;

	/**
	 * Built once per provider on first use. Title and message come from the provider's names at
	 * that moment and are not rebuilt afterwards.
	 */
	private AlertDialog mConfirmLyftDisconnectDialog;
	private AlertDialog mConfirmUberDisconnectDialog;
	private AlertDialog mConfirmHytchDisconnectDialog;
	private AlertDialog mConfirmScoopDisconnectDialog;
	private AlertDialog mConfirmLoveToRideDisconnectDialog;
	private AlertDialog mConfirmStravaDisconnectDialog;
	private AlertDialog mConfirmUnderArmourDisconnectDialog;

	private RecyclerView mRecyclerView;
	private TripsAdapter mAdapter;
	/**
	 * Ordered LIST_ITEM_* codes for the rows. The adapter holds this same list instance, and
	 * updateSectionsAndTitle refills it in place, so the adapter sees new rows once
	 * notifyDataSetChanged runs.
	 */
	private List<Integer> mListItems;
	/**
	 * True between onAnimationStart and onAnimationEnd of this fragment's transition; while true,
	 * updateAdapter defers creating the adapter.
	 */
	private boolean mFragmentAnimating;

	/**
	 * Row identities. Each code appears at most once in mListItems and is stored as the row view's
	 * tag, which TripHolder.onClick reads back to choose an action.
	 */
	private static final int LIST_ITEM_HEADER_RECORD = 1;
	private static final int LIST_ITEM_RECORD_TRIP = 2;
	private static final int LIST_ITEM_TRACK_TRIPS = 3;
	private static final int LIST_ITEM_HEADER_SYNC = 4;
	private static final int LIST_ITEM_LYFT = 5;
	private static final int LIST_ITEM_UBER = 6;
	private static final int LIST_ITEM_HYTCH = 7;
	private static final int LIST_ITEM_SCOOP = 8;
	private static final int LIST_ITEM_LOVE_TO_RIDE = 9;
	private static final int LIST_ITEM_STRAVA = 10;
	private static final int LIST_ITEM_UNDER_ARMOUR = 11;
	private static final int LIST_ITEM_HEADER_ACTIVITY = 12;
	private static final int LIST_ITEM_TRIP_CALENDAR = 13;
	private static final int LIST_ITEM_TRIP_PROFILES = 14;
	private static final int LIST_ITEM_COMPLETED_TRIPS = 15;
	private static final int LIST_ITEM_POINTS_REDEMPTIONS = 16;
	private static final int LIST_ITEM_FOOTER = 17;

	private static final int LIST_ITEM_HEADER_JOIN = 18;
	private static final int LIST_ITEM_BECOME_MEMBER = 19;

	/**
	 * RecyclerView view types. getItemViewType maps each list code to the code plus 20, for
	 * example LIST_ITEM_LYFT 5 to 25, and unknown codes to the footer type.
	 */
	private static final int RECYCLER_VIEW_TYPE_HEADER_RECORD = 21;
	private static final int RECYCLER_VIEW_TYPE_RECORD_TRIP = 22;
	private static final int RECYCLER_VIEW_TYPE_TRACK_TRIPS = 23;
	private static final int RECYCLER_VIEW_TYPE_HEADER_SYNC = 24;
	private static final int RECYCLER_VIEW_TYPE_LYFT = 25;
	private static final int RECYCLER_VIEW_TYPE_UBER = 26;
	private static final int RECYCLER_VIEW_TYPE_HYTCH = 27;
	private static final int RECYCLER_VIEW_TYPE_SCOOP = 28;
	private static final int RECYCLER_VIEW_TYPE_LOVE_TO_RIDE = 29;
	private static final int RECYCLER_VIEW_TYPE_STRAVA = 30;
	private static final int RECYCLER_VIEW_TYPE_UNDER_ARMOUR = 31;
	private static final int RECYCLER_VIEW_TYPE_HEADER_ACTIVITY = 32;
	private static final int RECYCLER_VIEW_TYPE_TRIP_CALENDAR = 33;
	private static final int RECYCLER_VIEW_TYPE_TRIP_PROFILES = 34;
	private static final int RECYCLER_VIEW_TYPE_COMPLETED_TRIPS = 35;
	private static final int RECYCLER_VIEW_TYPE_POINTS_REDEMPTIONS = 36;
	private static final int RECYCLER_VIEW_TYPE_FOOTER = 37;

	private static final int RECYCLER_VIEW_TYPE_HEADER_JOIN = 38;
	private static final int RECYCLER_VIEW_TYPE_BECOME_MEMBER = 39;

	/**
	 * One holder per view type, created lazily in onCreateViewHolder and nulled in onDestroyView
	 * so a recreated view inflates fresh ones. Message handlers and dialog buttons reach the
	 * switch rows through these fields and check them for null first.
	 */
	private HeaderViewHolder mHeaderRecordView;
	private TitleIconViewHolder mRecordTripView;
	private TitleIconViewHolder mTrackTripsView;
	private HeaderViewHolder mHeaderSyncView;
	private TitleIconInfoSwitchViewHolder mLyftView;
	private TitleIconInfoSwitchViewHolder mUberView;
	private TitleIconInfoSwitchViewHolder mHytchView;
	private TitleIconInfoSwitchViewHolder mScoopView;
	private TitleIconInfoSwitchViewHolder mLoveToRideView;
	private TitleIconInfoSwitchViewHolder mStravaView;
	private TitleIconInfoSwitchViewHolder mUnderArmourView;
	private HeaderViewHolder mHeaderActivityView;
	private TitleIconViewHolder mTripCalendarView;
	private TitleIconViewHolder mTripProfilesView;
	private TitleIconViewHolder mCompletedTripsView;
	private TitleIconViewHolder mPointsRedemptionsView;
	private FooterViewHolder mFooterView;

	private HeaderMemberBenefitsViewHolder mHeaderJoinView;
	private TitleViewHolder mBecomeMemberView;

	/**
	 * Packs thirteen booleans, two ints and four optional serializables into the fragment's
	 * arguments. Nothing is validated, and several goto flags may be true at once; onResume then
	 * honours only the first in its order.
	 */
	public static TripsFragment newInstance(boolean gotoEditTrip,
			boolean gotoEditTripProfile, boolean gotoRecordTrip,
			boolean gotoRecordTripProfile, boolean gotoViewTrip,
			boolean gotoViewTripProfile, boolean gotoCompletedTrips,
			boolean gotoTripCalendar, boolean gotoTripProfiles,
			boolean gotoPoints, boolean gotoPointsAwarded, boolean gotoRewards,
			boolean gotoRewardsRedeemed, int preselectedCompletedTripsMode,
			Date preselectedCalendarDate, Trip preselectedTrip,
			TripProfile preselectedTripProfile, Date preselectedTripDate,
			int tripProfileOperation) {
		Bundle args = new Bundle();
		args.putBoolean(ARGUMENT_GOTO_EDIT_TRIP, gotoEditTrip);
		args.putBoolean(ARGUMENT_GOTO_EDIT_TRIP_PROFILE, gotoEditTripProfile);
		args.putBoolean(ARGUMENT_GOTO_RECORD_TRIP, gotoRecordTrip);
		args.putBoolean(ARGUMENT_GOTO_RECORD_TRIP_PROFILE, gotoRecordTripProfile);
		args.putBoolean(ARGUMENT_GOTO_VIEW_TRIP, gotoViewTrip);
		args.putBoolean(ARGUMENT_GOTO_VIEW_TRIP_PROFILE, gotoViewTripProfile);
		args.putBoolean(ARGUMENT_GOTO_COMPLETED_TRIPS, gotoCompletedTrips);
		args.putBoolean(ARGUMENT_GOTO_TRIP_CALENDAR, gotoTripCalendar);
		args.putBoolean(ARGUMENT_GOTO_TRIP_PROFILES, gotoTripProfiles);
		args.putBoolean(ARGUMENT_GOTO_POINTS, gotoPoints);
		args.putBoolean(ARGUMENT_GOTO_POINTS_AWARDED, gotoPointsAwarded);
		args.putBoolean(ARGUMENT_GOTO_REWARDS, gotoRewards);
		args.putBoolean(ARGUMENT_GOTO_REWARDS_REDEEMED, gotoRewardsRedeemed);
		args.putInt(ARGUMENT_PRESELECTED_COMPLETED_TRIPS_MODE, preselectedCompletedTripsMode);
		// Null values are left out, not stored, so onCreate's getSerializable calls return null
		// for them.
		if (preselectedCalendarDate != null) {
			args.putSerializable(ARGUMENT_PRESELECTED_CALENDAR_DATE, preselectedCalendarDate);
		}
		if (preselectedTrip != null) {
			args.putSerializable(ARGUMENT_PRESELECTED_TRIP, preselectedTrip);
		}
		if (preselectedTripProfile != null) {
			args.putSerializable(ARGUMENT_PRESELECTED_TRIP_PROFILE, preselectedTripProfile);
		}
		if (preselectedTripDate != null) {
			args.putSerializable(ARGUMENT_PRESELECTED_TRIP_DATE, preselectedTripDate);
		}
		args.putInt(ARGUMENT_TRIP_PROFILE_OPERATION, tripProfileOperation);

		TripsFragment fragment = new TripsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no arguments every flag stays false and both ints stay 0, so onResume goes straight
		// to fetching sync settings when logged in.
		Bundle args = getArguments();
		if (args != null) {
			mGotoEditTrip = args.getBoolean(ARGUMENT_GOTO_EDIT_TRIP);
			mGotoEditTripProfile = args.getBoolean(ARGUMENT_GOTO_EDIT_TRIP_PROFILE);
			mGotoRecordTrip = args.getBoolean(ARGUMENT_GOTO_RECORD_TRIP);
			mGotoRecordTripProfile = args.getBoolean(ARGUMENT_GOTO_RECORD_TRIP_PROFILE);
			mGotoViewTrip = args.getBoolean(ARGUMENT_GOTO_VIEW_TRIP);
			mGotoViewTripProfile = args.getBoolean(ARGUMENT_GOTO_VIEW_TRIP_PROFILE);
			mGotoCompletedTrips = args.getBoolean(ARGUMENT_GOTO_COMPLETED_TRIPS);
			mGotoTripCalendar = args.getBoolean(ARGUMENT_GOTO_TRIP_CALENDAR);
			mGotoTripProfiles = args.getBoolean(ARGUMENT_GOTO_TRIP_PROFILES);
			mGotoPoints = args.getBoolean(ARGUMENT_GOTO_POINTS);
			mGotoPointsAwarded = args.getBoolean(ARGUMENT_GOTO_POINTS_AWARDED);
			mGotoRewards = args.getBoolean(ARGUMENT_GOTO_REWARDS);
			mGotoRewardsRedeemed = args.getBoolean(ARGUMENT_GOTO_REWARDS_REDEEMED);
			mPreselectedCompletedTripsMode = args.getInt(ARGUMENT_PRESELECTED_COMPLETED_TRIPS_MODE);
			mPreselectedCalendarDate = (Date) args.getSerializable(ARGUMENT_PRESELECTED_CALENDAR_DATE);
			mPreselectedTrip = (Trip) args.getSerializable(ARGUMENT_PRESELECTED_TRIP);
			mPreselectedTripProfile = (TripProfile) args.getSerializable(ARGUMENT_PRESELECTED_TRIP_PROFILE);
			mPreselectedTripDate = (Date) args.getSerializable(ARGUMENT_PRESELECTED_TRIP_DATE);
			mTripProfileOperation = args.getInt(ARGUMENT_TRIP_PROFILE_OPERATION);
		}

		// Created before any view exists, so the animation listener's copy and updateAdapter never
		// see a null list.
		mListItems = new ArrayList<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Registered here and not in onCreate, because the handlers touch mSwipeRefreshLayout and
		// mSystemActivityDialog, which are created below.
		EventBus.getDefault().register(this);

		View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
		matchActivityBackgroundColor(view);

		mRecyclerView = view.findViewById(R.id.recycler_view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

		mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
		mSwipeRefreshLayout.setEnabled(true);
		// The pull distance comes from Device.swipeDistance() and is not hard-coded here.
		mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Starts a refresh only when logged in and no fetch is already running. In both
				// other cases the spinner is stopped at once, because no message will arrive to
				// stop it.
				if (User.get(getActivity()).isLoggedIn()) {
					if (!TripSyncSettings.get().isGettingTripSyncSettings()) {
						refreshTripSyncSettings();
					} else {
						mSwipeRefreshLayout.setRefreshing(false);
					}
				} else {
					mSwipeRefreshLayout.setRefreshing(false);
				}
			}
		});

		// Created per view so it belongs to the current activity; onDestroyView dismisses it.
		mSystemActivityDialog = new SystemActivityDialog(getActivity());

		// Paired with onCreateOptionsMenu, which clears the menu so this screen shows no options
		// items.
		setHasOptionsMenu(true);

		return view;
	}

	@Override
	public Animation onCreateAnimation(int transit, final boolean enter, int nextAnim) {
		// Only a real animation resource id gets a listener; with 0 the base class decides and
		// mFragmentAnimating stays false.
		if (nextAnim > 0) {
			Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			animation.setAnimationListener(new Animation.AnimationListener() {
				// Snapshot of the row codes at the start of the animation, used to tell whether
				// the list changed while it ran.
				List<Integer> listItems;

				@Override
				public void onAnimationStart(Animation animation) {
					mFragmentAnimating = true;
					// The copy is needed because mListItems is refilled in place and would
					// otherwise always equal itself.
					listItems = new ArrayList<>(mListItems);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mFragmentAnimating = false;
					// Builds the deferred adapter only when the row set changed during the
					// animation. Example: a logged-out list of 18, 19, 17 at start and a logged-in
					// list of eight codes at end differ in size (3 against 8), so updateAdapter
					// runs.
					if (mRefreshAdapter) {
						if (listItems == null || listItems.size() != mListItems.size() ||
								!listItems.containsAll(mListItems)) {
							updateAdapter();
						}
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			return animation;
		} else {
			return super.onCreateAnimation(transit, enter, nextAnim);
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears whatever items the host or earlier fragments added.
		if (menu != null) {
			menu.clear();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Everything below runs only when updateTripsFragment() returns true.
		if (updateTripsFragment()) {
			updateSectionsAndTitle();
			updateUI();

			// The account checks come first and are non-cancellable, so the only way out is the
			// button that opens the matching Me screen; only the first matching branch of this
			// chain runs on each resume.
			if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isPasswordExpired()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCancelable(false);
				builder.setTitle("Change Password");
				builder.setMessage("Please update your password before continuing.");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showPassword();
					}
				});
				builder.show();
			}
			else if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isProfileExpired()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCancelable(false);
				builder.setTitle("Update Profile");
				builder.setMessage("We periodically require members to update their profile to ensure their information is correct.\n\nBefore continuing, please check the information in your profile and re-save it.");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showProfile();
					}
				});
				builder.show();
			} else if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isVerifyEmail()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setCancelable(false);
				builder.setTitle("Verify Your Account");
				builder.setMessage("We recently sent you an email with a link that you must click on in order to verify your account. Please check your email and click the link before continuing.\n\nFor additional details regarding your email verification, you can view your profile.");
				builder.setPositiveButton("Go to Profile", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showProfile();
					}
				});
				builder.show();
			} else if (mGotoEditTrip && User.get(getActivity()).isLoggedIn()) {
				showEditTrip();
			} else if (mGotoEditTripProfile && User.get(getActivity()).isLoggedIn()) {
				showEditTripProfile();
			} else if (mGotoRecordTrip && User.get(getActivity()).isLoggedIn()) {
				showRecordTrip();
			} else if (mGotoRecordTripProfile && User.get(getActivity()).isLoggedIn()) {
				showRecordTripProfile();
			} else if (mGotoViewTrip && User.get(getActivity()).isLoggedIn()) {
				showViewTrip();
			} else if (mGotoViewTripProfile && User.get(getActivity()).isLoggedIn()) {
				showViewTripProfile();
			} else if (mGotoCompletedTrips && User.get(getActivity()).isLoggedIn()) {
				showTripsSummary();
			} else if (mGotoTripCalendar && User.get(getActivity()).isLoggedIn()) {
				showTripCalendar();
			} else if (mGotoTripProfiles && User.get(getActivity()).isLoggedIn()) {
				showTripProfiles();
			} else if (mGotoPoints && User.get(getActivity()).isLoggedIn()) {
				showPointsRedemptions();
			} else if (mGotoPointsAwarded && User.get(getActivity()).isLoggedIn()) {
				showPointsRedemptions();
			} else if (mGotoRewards && User.get(getActivity()).isLoggedIn()) {
				showRewards();
			} else if (mGotoRewardsRedeemed && User.get(getActivity()).isLoggedIn()) {
				showPointsRedemptions();
			} else if (User.get(getActivity()).isLoggedIn() && TripSyncSettings.get().getOAuthErrorMessage() == null) {
				fetchTripSyncSettings();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Hides any progress dialog so it is not left showing while the fragment is paused.
		mSystemActivityDialog.hide();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// The cached holders belong to the old view hierarchy. Nulling them makes
		// onCreateViewHolder inflate new ones for the next view and makes the null checks in the
		// handlers skip rows that no longer exist.
		mHeaderRecordView = null;
		mRecordTripView = null;
		mTrackTripsView = null;
		mHeaderSyncView = null;
		mLyftView = null;
		mUberView = null;
		mHytchView = null;
		mScoopView = null;
		mLoveToRideView = null;
		mStravaView = null;
		mUnderArmourView = null;
		mHeaderActivityView = null;
		mTripCalendarView = null;
		mTripProfilesView = null;
		mCompletedTripsView = null;
		mPointsRedemptionsView = null;

		mHeaderJoinView = null;
		mBecomeMemberView = null;

		mFooterView = null;

		mSystemActivityDialog.dismiss();

		// Paired with the register call in onCreateView.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Shows the loading dialog, unlike refreshTripSyncSettings, which relies on the swipe spinner
	 * instead; either way the result arrives as one of the TripSyncSettings messages below.
	 */
	private void fetchTripSyncSettings() {
		mSystemActivityDialog.showLoading(false);

		TripSyncSettings.get().fetchSettings(getActivity());
	}

	private void refreshTripSyncSettings() {
		TripSyncSettings.get().refreshSettings(getActivity());
	}

	/**
	 * Success path for both fetch and refresh. The list is rebuilt because the set of providers
	 * with a client id may have changed.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGotTripSyncSettingsMessage(
			TripSyncSettings.GotTripSyncSettingsMessage message) {

		// When the provider returned by getScoop() has a non-empty client id, the user's
		// record-trip info is fetched as well.
		if (TripSyncSettings.get().getScoop() != null && TripSyncSettings.get().getScoop().getClientId() != null
				&& TripSyncSettings.get().getScoop().getClientId().length() > 0) {
			User.get(getActivity()).fetchRecordTripInfo(getActivity());
		}

		mSystemActivityDialog.hide();

		// Stops the spinner started by a swipe refresh; harmless when the fetch came from
		// onResume.
		mSwipeRefreshLayout.setRefreshing(false);

		updateSectionsAndTitle();
		updateUI();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToGetTripSyncSettingsMessage(
			TripSyncSettings.FailedToGetTripSyncSettingsMessage message) {

		// Re-reads TripSyncSettings into each existing switch row. updateLayout disables a switch
		// when getErrorFetchingTripSyncSettings() is non-null, once settings have an updated date.
		if (mLyftView != null) {
			mLyftView.updateLayout();
		}
		if (mUberView != null) {
			mUberView.updateLayout();
		}
		if (mHytchView != null) {
			mHytchView.updateLayout();
		}
		if (mScoopView != null) {
			mScoopView.updateLayout();
		}
		if (mLoveToRideView != null) {
			mLoveToRideView.updateLayout();
		}
		if (mStravaView != null) {
			mStravaView.updateLayout();
		}
		if (mUnderArmourView != null) {
			mUnderArmourView.updateLayout();
		}

		mSystemActivityDialog.hide();

		mSwipeRefreshLayout.setRefreshing(false);

		updateSectionsAndTitle();
		updateUI();

		// Built once and reused; its text never changes.
		if (mErrorFetchingTripSyncSettingsDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("\uD83D\uDE15" + "  Oops");
			builder.setMessage("Sorry, we couldn't access your trip sync settings. Please check your Internet connection and try again.");
			builder.setPositiveButton(android.R.string.ok, null);
			mErrorFetchingTripSyncSettingsDialog = builder.create();
		}
		mErrorFetchingTripSyncSettingsDialog.show();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onTripSyncSettingsAuthorizationFailedMessage(
			TripSyncSettings.TripSyncSettingsAuthorizationFailedMessage message) {

		mSystemActivityDialog.hide();

		mSwipeRefreshLayout.setRefreshing(false);

		updateSectionsAndTitle();
		updateUI();

		if (mAuthorizationDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("\uD83D\uDE15" + "  Oops");
			builder.setPositiveButton(android.R.string.ok, null);
			mAuthorizationDialog = builder.create();
		}

		// A non-empty OAuth message from TripSyncSettings is preferred over the generic text and
		// is cleared after being set, so it appears once and onResume may fetch again.
		if (TripSyncSettings.get().getOAuthErrorMessage() != null && TripSyncSettings.get().getOAuthErrorMessage().length() > 0) {
			mAuthorizationDialog.setMessage(TripSyncSettings.get().getOAuthErrorMessage());
			TripSyncSettings.get().clearOAuthErrorMessage();
		} else {
			mAuthorizationDialog.setMessage("Sorry, we couldn't authorize your account. Please check your Internet connection and try again.");
		}
		mAuthorizationDialog.show();
	}

	/**
	 * Builds the info text for this provider. When connected, it links the service name and makes
	 * the trailing "Update your … trips" sentence a clickable span that starts a sync. When not
	 * connected, it links the source name and both mentions of the service name.
	 */
	private void showLyftDetails() {
		if (TripSyncSettings.get().getLyft() != null) {
			SpannableString text;

			if (TripSyncSettings.get().getLyft().isConnected()) {
				String serviceName = TripSyncSettings.get().getLyft().getServiceName();
				String updateTrips = "Update your " + TripSyncSettings.get().getLyft().getServiceName() + " trips";
				String description = "Your " + serviceName + " trips are automatically being" + " recorded in your " + Branding.get(getActivity()).getAppName() + " account. " + updateTrips + ".";
				text = new SpannableString(description);

				// indexOf finds the first mention, which sits right after "Your ". Example: with a
				// two-letter service name the span covers offsets 5 to 7.
				int start = description.indexOf(serviceName);
				int end = start + serviceName.length();
				text.setSpan(new BaseURLSpan("https://help.lyft.com/hc/en-us/articles/115013078848-About-Shared-rides"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				// lastIndexOf targets the update sentence appended at the end, so the clickable
				// span lands on it and not on an earlier, similar phrase.
				start = description.lastIndexOf(updateTrips);
				end = start + updateTrips.length();
				text.setSpan(updateLyftTripsClickableSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				String serviceSource = TripSyncSettings.get().getLyft().getSourceName();
				String serviceName = TripSyncSettings.get().getLyft().getServiceName();
				String description = "This will connect your " + serviceSource + " account and automatically record your " + serviceName + " trips in your " + Branding.get(getActivity()).getAppName() + " account. This will not record your regular " + TripSyncSettings.get().getLyft().getSourceName() + " trips \u2014 just your " + serviceName + " trips.";
				text = new SpannableString(description);

				// The source name follows "This will connect your ", so for any name it starts at
				// offset 23.
				int start = description.indexOf(serviceSource);
				int end = start + serviceSource.length();
				text.setSpan(new BaseURLSpan("https://www.lyft.com"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				// The template names the service twice, after "record your" and after "just your";
				// indexOf and lastIndexOf link each mention.
				start = description.indexOf(serviceName);
				end = start + serviceName.length();
				text.setSpan(new BaseURLSpan("https://help.lyft.com/hc/en-us/articles/115013078848-About-Shared-rides"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				start = description.lastIndexOf(serviceName);
				end = start + serviceName.length();
				text.setSpan(new BaseURLSpan("https://help.lyft.com/hc/en-us/articles/115013078848-About-Shared-rides"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			// The dialog title is the provider's source name, not its service name.
			showSyncDetails(TripSyncSettings.get().getLyft().getSourceName(), text);
		}
	}

	/**
	 * Opens the provider's connect URL in another app. The switch stays on, and the stored
	 * connected state changes only through a later settings fetch, such as the one onResume
	 * starts.
	 */
	private void connectToLyft() {
		if (TripSyncSettings.get().getLyft() != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TripSyncSettings.get().getLyft().getUrl(getActivity())));
			startActivity(intent);
		}
	}

	private void confirmLyftDisconnect() {
		// Built on first use and then reused for every later disconnect of this provider.
		if (mConfirmLyftDisconnectDialog == null && getActivity() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(tripSyncDisconnectTitle(TripSyncSettings.get().getLyft()));
			builder.setMessage(tripSyncDisconnectMessage(TripSyncSettings.get().getLyft()));
			// Cancel puts the switch back to the stored connected state. updateLayout sets it with
			// mForceUpdate raised, so this does not start a new connect.
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mLyftView != null) {
						mLyftView.updateLayout();
					}
				}
			});
			// Yes starts the disconnect; the progress dialog it shows is hidden by one of the two
			// disconnect messages.
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					disconnectFromLyft();
				}
			});
			mConfirmLyftDisconnectDialog = builder.create();
		}
		mConfirmLyftDisconnectDialog.show();
	}

	private void disconnectFromLyft() {
		mSystemActivityDialog.showUpdating(true);

		TripSyncSettings.get().disconnectFromLyft(getActivity());
	}

	/**
	 * The switch already shows off from the user's toggle, so success only hides the progress
	 * dialog.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDisconnectedFromLyftMessage(
			TripSyncSettings.DisconnectedFromLyftMessage message) {

		mSystemActivityDialog.hide();
	}

	/**
	 * updateUI rebinds the rows, and each bind runs updateLayout, which puts the switch back to
	 * the stored state before the error alert appears.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToDisconnectFromLyftMessage(
			TripSyncSettings.FailedToDisconnectFromLyftMessage message) {

		mSystemActivityDialog.hide();

		updateUI();

		showDisconnectErrorFromSource(TripSyncSettings.get().getLyft().getSourceName());
	}

	/**
	 * The span hides the details dialog first so that only the progress dialog is on screen during
	 * the update.
	 */
	private BaseClickableSpan updateLyftTripsClickableSpan() {
		return new BaseClickableSpan() {
			@Override
			public void onClick(View widget) {
				super.onClick(widget);

				mSyncDetailsDialog.hide();

				updateLyftTrips();
			}
		};
	}

	private void updateLyftTrips() {
		mSystemActivityDialog.showUpdating(true);

		TripSyncSettings.get().updateLyftTrips(getActivity());
	}

	/**
	 * The alert text uses the count TripSyncSettings reports for this provider after the update.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdatedLyftTripsMessage(
			TripSyncSettings.UpdatedLyftTripsMessage message) {

		mSystemActivityDialog.hide();

		showUpdatedTripsAlert(TripSyncSettings.get().getLyft(), TripSyncSettings.get().getLyftTripsSynced());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToUpdateLyftTripsMessage(
			TripSyncSettings.FailedToUpdateLyftTripsMessage message) {

		mSystemActivityDialog.hide();

		showErrorUpdatingTripsAlert(TripSyncSettings.get().getLyft());
	}

	/**
	 * Same structure as the first provider's details, with this provider's own links; the
	 * connected text also ends in a clickable update sentence.
	 */
	private void showUberDetails() {
		if (TripSyncSettings.get().getUber() != null) {
			SpannableString text;

			if (TripSyncSettings.get().getUber().isConnected()) {
				String serviceName = TripSyncSettings.get().getUber().getServiceName();
				String updateTrips = "Update your " + TripSyncSettings.get().getUber().getServiceName() + " trips";
				String description = "Your " + serviceName + " trips are automatically being" + " recorded in your " + Branding.get(getActivity()).getAppName() + " account. " + updateTrips + ".";
				text = new SpannableString(description);

				int start = description.indexOf(serviceName);
				int end = start + serviceName.length();
				text.setSpan(new BaseURLSpan("https://www.uber.com/ride/uberpool/"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				start = description.lastIndexOf(updateTrips);
				end = start + updateTrips.length();
				text.setSpan(updateUberTripsClickableSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				String serviceSource = TripSyncSettings.get().getUber().getSourceName();
				String serviceName = TripSyncSettings.get().getUber().getServiceName();
				String description = "This will connect your " + serviceSource + " account and automatically record your " + serviceName + " trips in your " + Branding.get(getActivity()).getAppName() + " account. This will not record your regular " + TripSyncSettings.get().getUber().getSourceName() + " trips \u2014 just your " + serviceName + " trips.";
				text = new SpannableString(description);

				int start = description.indexOf(serviceSource);
				int end = start + serviceSource.length();
				text.setSpan(new BaseURLSpan("https://www.uber.com"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				start = description.indexOf(serviceName);
				end = start + serviceName.length();
				text.setSpan(new BaseURLSpan("https://www.uber.com/ride/uberpool/"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				start = description.lastIndexOf(serviceName);
				end = start + serviceName.length();
				text.setSpan(new BaseURLSpan("https://www.uber.com/ride/uberpool/"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			showSyncDetails(TripSyncSettings.get().getUber().getSourceName(), text);
		}
	}

	/**
	 * Opens this provider's connect URL; the connected state is picked up by a later settings
	 * fetch.
	 */
	private void connectToUber() {
		if (TripSyncSettings.get().getUber() != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TripSyncSettings.get().getUber().getUrl(getActivity())));
			startActivity(intent);
		}
	}

	/**
	 * Built once; Cancel restores the switch through updateLayout and Yes starts the disconnect.
	 */
	private void confirmUberDisconnect() {
		if (mConfirmUberDisconnectDialog == null && getActivity() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(tripSyncDisconnectTitle(TripSyncSettings.get().getUber()));
			builder.setMessage(tripSyncDisconnectMessage(TripSyncSettings.get().getUber()));
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mUberView != null) {
						mUberView.updateLayout();
					}
				}
			});
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					disconnectFromUber();
				}
			});
			mConfirmUberDisconnectDialog = builder.create();
		}
		mConfirmUberDisconnectDialog.show();
	}

	private void disconnectFromUber() {
		mSystemActivityDialog.showUpdating(true);

		TripSyncSettings.get().disconnectFromUber(getActivity());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDisconnectedFromUberMessage(
			TripSyncSettings.DisconnectedFromUberMessage message) {

		mSystemActivityDialog.hide();
	}

	/**
	 * Rebinds the rows to restore the switch, then reports the failure using the provider's source
	 * name.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToDisconnectFromUberMessage(
			TripSyncSettings.FailedToDisconnectFromUberMessage message) {

		mSystemActivityDialog.hide();

		updateUI();

		showDisconnectErrorFromSource(TripSyncSettings.get().getUber().getSourceName());
	}

	/**
	 * Hides the details dialog before the update so the progress dialog shows alone.
	 */
	private BaseClickableSpan updateUberTripsClickableSpan() {
		return new BaseClickableSpan() {
			@Override
			public void onClick(View widget) {
				super.onClick(widget);

				mSyncDetailsDialog.hide();

				updateUberTrips();
			}
		};
	}

	private void updateUberTrips() {
		mSystemActivityDialog.showUpdating(true);

		TripSyncSettings.get().updateUberTrips(getActivity());
	}

	/**
	 * Shows how many trips the update added, using the provider's synced count.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdatedUberTripsMessage(
			TripSyncSettings.UpdatedUberTripsMessage message) {

		mSystemActivityDialog.hide();

		showUpdatedTripsAlert(TripSyncSettings.get().getUber(), TripSyncSettings.get().getUberTripsSynced());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToUpdateUberTripsMessage(
			TripSyncSettings.FailedToUpdateUberTripsMessage message) {

		mSystemActivityDialog.hide();

		showErrorUpdatingTripsAlert(TripSyncSettings.get().getUber());
	}

	/**
	 * Connected text for this provider has no update sentence, so it gets only a link on the
	 * service name. The disconnected text names the service once, so the indexOf and lastIndexOf
	 * spans cover the same range.
	 */
	private void showHytchDetails() {
		if (TripSyncSettings.get().getHytch() != null) {
			SpannableString text;

			if (TripSyncSettings.get().getHytch().isConnected()) {
				String serviceName = TripSyncSettings.get().getHytch().getServiceName();
				String description = "Your " + serviceName + " trips are automatically being" + " recorded in your " + Branding.get(getActivity()).getAppName() + " account.";
				text = new SpannableString(description);

				int start = description.indexOf(serviceName);
				int end = start + serviceName.length();
				text.setSpan(new BaseURLSpan("https://hytch.me"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				String serviceSource = TripSyncSettings.get().getHytch().getSourceName();
				String serviceName = TripSyncSettings.get().getHytch().getServiceName();
				String description = "This will connect your " + serviceSource + " account and automatically record your " + serviceName + " trips in your " + Branding.get(getActivity()).getAppName() + " account.";
				text = new SpannableString(description);

				int start = description.indexOf(serviceSource);
				int end = start + serviceSource.length();
				text.setSpan(new BaseURLSpan("https://hytch.me"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				start = description.indexOf(serviceName);
				end = start + serviceName.length();
				text.setSpan(new BaseURLSpan("https://hytch.me"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				start = description.lastIndexOf(serviceName);
				end = start + serviceName.length();
				text.setSpan(new BaseURLSpan("https://hytch.me"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			showSyncDetails(TripSyncSettings.get().getHytch().getSourceName(), text);
		}
	}

	/**
	 * Opens this provider's connect URL from TripSyncSettings.
	 */
	private void connectToHytch() {
		if (TripSyncSettings.get().getHytch() != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TripSyncSettings.get().getHytch().getUrl(getActivity())));
			startActivity(intent);
		}
	}

	/**
	 * Built once; Cancel restores the switch through updateLayout and Yes starts the disconnect.
	 */
	private void confirmHytchDisconnect() {
		if (mConfirmHytchDisconnectDialog == null && getActivity() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(tripSyncDisconnectTitle(TripSyncSettings.get().getHytch()));
			builder.setMessage(tripSyncDisconnectMessage(TripSyncSettings.get().getHytch()));
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mHytchView != null) {
						mHytchView.updateLayout();
					}
				}
			});
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					disconnectFromHytch();
				}
			});
			mConfirmHytchDisconnectDialog = builder.create();
		}
		mConfirmHytchDisconnectDialog.show();
	}

	private void disconnectFromHytch() {
		mSystemActivityDialog.showUpdating(true);

		TripSyncSettings.get().disconnectFromHytch(getActivity());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDisconnectedFromHytchMessage(
			TripSyncSettings.DisconnectedFromHytchMessage message) {

		mSystemActivityDialog.hide();
	}

	/**
	 * Rebinds the rows to restore the switch, then reports the failure by source name.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToDisconnectFromHytchMessage(
			TripSyncSettings.FailedToDisconnectFromHytchMessage message) {

		mSystemActivityDialog.hide();

		updateUI();

		showDisconnectErrorFromSource(TripSyncSettings.get().getHytch().getSourceName());
	}

	private BaseClickableSpan updateHytchTripsClickableSpan() {
		return new BaseClickableSpan() {
			@Override
			public void onClick(View widget) {
				super.onClick(widget);

				mSyncDetailsDialog.hide();

				updateHytchTrips();
			}
		};
	}

	private void updateHytchTrips() {
		mSystemActivityDialog.showUpdating(true);

		TripSyncSettings.get().updateHytchTrips(getActivity());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdatedHytchTripsMessage(
			TripSyncSettings.UpdatedHytchTripsMessage message) {

		mSystemActivityDialog.hide();

		showUpdatedTripsAlert(TripSyncSettings.get().getHytch(), TripSyncSettings.get().getHytchTripsSynced());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToUpdateHytchTripsMessage(
			TripSyncSettings.FailedToUpdateHytchTripsMessage message) {

		mSystemActivityDialog.hide();

		showErrorUpdatingTripsAlert(TripSyncSettings.get().getHytch());
	}

	/**
	 * This provider's disconnected text uses the source name in both places where the others use
	 * the service name, so the two spans target the source name's first and last mentions.
	 */
	private void showScoopDetails() {
		if (TripSyncSettings.get().getScoop() != null) {
			SpannableString text;

			if (TripSyncSettings.get().getScoop().isConnected()) {
				String serviceName = TripSyncSettings.get().getScoop().getServiceName();
				String description = "Your " + serviceName + " trips are automatically being" + " recorded in your " + Branding.get(getActivity()).getAppName() + " account.";
				text = new SpannableString(description);

				int start = description.indexOf(serviceName);
				int end = start + serviceName.length();
				text.setSpan(new BaseURLSpan("https://www.takescoop.com"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				String serviceSource = TripSyncSettings.get().getScoop().getSourceName();
				String description = "This will connect your " + serviceSource + " account and automatically record your " + serviceSource + " trips in your " + Branding.get(getActivity()).getAppName() + " account.";
				text = new SpannableString(description);

				int start = description.indexOf(serviceSource);
				int end = start + serviceSource.length();
				text.setSpan(new BaseURLSpan("https://www.takescoop.com"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				start = description.lastIndexOf(serviceSource);
				end = start + serviceSource.length();
				text.setSpan(new BaseURLSpan("https://www.takescoop.com"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			showSyncDetails(TripSyncSettings.get().getScoop().getSourceName(), text);
		}
	}

	/**
	 * Reached only after the switch listener has confirmed that home and organization locations
	 * exist.
	 */
	private void connectToScoop() {
		if (TripSyncSettings.get().getScoop() != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TripSyncSettings.get().getScoop().getUrl(getActivity())));
			startActivity(intent);
		}
	}

	/**
	 * Built once; Cancel restores the switch through updateLayout and Yes starts the disconnect.
	 */
	private void confirmScoopDisconnect() {
		if (mConfirmScoopDisconnectDialog == null && getActivity() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(tripSyncDisconnectTitle(TripSyncSettings.get().getScoop()));
			builder.setMessage(tripSyncDisconnectMessage(TripSyncSettings.get().getScoop()));
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mScoopView != null) {
						mScoopView.updateLayout();
					}
				}
			});
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					disconnectFromScoop();
				}
			});
			mConfirmScoopDisconnectDialog = builder.create();
		}
		mConfirmScoopDisconnectDialog.show();
	}

	private void disconnectFromScoop() {
		mSystemActivityDialog.showUpdating(true);

		TripSyncSettings.get().disconnectFromScoop(getActivity());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDisconnectedFromScoopMessage(
			TripSyncSettings.DisconnectedFromScoopMessage message) {

		mSystemActivityDialog.hide();
	}

	/**
	 * Rebinds the rows to restore the switch, then reports the failure by source name.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToDisconnectFromScoopMessage(
			TripSyncSettings.FailedToDisconnectFromScoopMessage message) {

		mSystemActivityDialog.hide();

		updateUI();

		showDisconnectErrorFromSource(TripSyncSettings.get().getScoop().getSourceName());
	}

	private BaseClickableSpan updateScoopTripsClickableSpan() {
		return new BaseClickableSpan() {
			@Override
			public void onClick(View widget) {
				super.onClick(widget);

				mSyncDetailsDialog.hide();

				updateScoopTrips();
			}
		};
	}

	private void updateScoopTrips() {
		mSystemActivityDialog.showUpdating(true);

		TripSyncSettings.get().updateScoopTrips(getActivity());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdatedScoopTripsMessage(
			TripSyncSettings.UpdatedScoopTripsMessage message) {

		mSystemActivityDialog.hide();

		showUpdatedTripsAlert(TripSyncSettings.get().getScoop(), TripSyncSettings.get().getScoopTripsSynced());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToUpdateScoopTripsMessage(
			TripSyncSettings.FailedToUpdateScoopTripsMessage message) {

		mSystemActivityDialog.hide();

		showErrorUpdatingTripsAlert(TripSyncSettings.get().getScoop());
	}

	/**
	 * Both texts add a sentence limiting which trips are recorded. The disconnected text repeats
	 * the source name, and both mentions are linked.
	 */
	private void showLoveToRideDetails() {
		if (TripSyncSettings.get().getLoveToRide() != null) {
			SpannableString text;

			if (TripSyncSettings.get().getLoveToRide().isConnected()) {
				String serviceName = TripSyncSettings.get().getLoveToRide().getServiceName();
				String description = "Your " + serviceName + " trips are automatically being" + " recorded in your " + Branding.get(getActivity()).getAppName() + " account. This will only record trips where you travel somewhere.";
				text = new SpannableString(description);

				int start = description.indexOf(serviceName);
				int end = start + serviceName.length();
				text.setSpan(new BaseURLSpan("https://www.lovetoride.net"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				String serviceSource = TripSyncSettings.get().getLoveToRide().getSourceName();
				String description = "This will connect your " + serviceSource + " account and automatically record your " + serviceSource + " trips in your " + Branding.get(getActivity()).getAppName() + " account. This will only record trips with a specified origin, destination, and distance.";
				text = new SpannableString(description);

				int start = description.indexOf(serviceSource);
				int end = start + serviceSource.length();
				text.setSpan(new BaseURLSpan("https://www.lovetoride.net"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				start = description.lastIndexOf(serviceSource);
				end = start + serviceSource.length();
				text.setSpan(new BaseURLSpan("https://www.lovetoride.net"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			showSyncDetails(TripSyncSettings.get().getLoveToRide().getSourceName(), text);
		}
	}

	/**
	 * Opens this provider's connect URL from TripSyncSettings.
	 */
	private void connectToLoveToRide() {
		if (TripSyncSettings.get().getLoveToRide() != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TripSyncSettings.get().getLoveToRide().getUrl(getActivity())));
			startActivity(intent);
		}
	}

	/**
	 * Built once; Cancel restores the switch through updateLayout and Yes starts the disconnect.
	 */
	private void confirmLoveToRideDisconnect() {
		if (mConfirmLoveToRideDisconnectDialog == null && getActivity() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(tripSyncDisconnectTitle(TripSyncSettings.get().getLoveToRide()));
			builder.setMessage(tripSyncDisconnectMessage(TripSyncSettings.get().getLoveToRide()));
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mLoveToRideView != null) {
						mLoveToRideView.updateLayout();
					}
				}
			});
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					disconnectFromLoveToRide();
				}
			});
			mConfirmLoveToRideDisconnectDialog = builder.create();
		}
		mConfirmLoveToRideDisconnectDialog.show();
	}

	private void disconnectFromLoveToRide() {
		mSystemActivityDialog.showUpdating(true);

		TripSyncSettings.get().disconnectFromLoveToRide(getActivity());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDisconnectedFromLoveToRideMessage(
			TripSyncSettings.DisconnectedFromLoveToRideMessage message) {

		mSystemActivityDialog.hide();
	}

	/**
	 * Rebinds the rows to restore the switch, then reports the failure by source name.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToDisconnectFromLoveToRideMessage(
			TripSyncSettings.FailedToDisconnectFromLoveToRideMessage message) {

		mSystemActivityDialog.hide();

		updateUI();

		showDisconnectErrorFromSource(TripSyncSettings.get().getLoveToRide().getSourceName());
	}

	private BaseClickableSpan updateLoveToRideTripsClickableSpan() {
		return new BaseClickableSpan() {
			@Override
			public void onClick(View widget) {
				super.onClick(widget);

				mSyncDetailsDialog.hide();

				updateLoveToRideTrips();
			}
		};
	}

	private void updateLoveToRideTrips() {
		mSystemActivityDialog.showUpdating(true);

		TripSyncSettings.get().updateLoveToRideTrips(getActivity());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdatedLoveToRideTripsMessage(
			TripSyncSettings.UpdatedLoveToRideTripsMessage message) {

		mSystemActivityDialog.hide();

		showUpdatedTripsAlert(TripSyncSettings.get().getLoveToRide(), TripSyncSettings.get().getLoveToRideTripsSynced());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToUpdateLoveToRideTripsMessage(
			TripSyncSettings.FailedToUpdateLoveToRideTripsMessage message) {

		mSystemActivityDialog.hide();

		showErrorUpdatingTripsAlert(TripSyncSettings.get().getLoveToRide());
	}

	/**
	 * For this provider the connected text starts with the source name, while the update sentence
	 * uses the service name. The link targets the source name and the clickable span targets the
	 * update sentence.
	 */
	private void showStravaDetails() {
		if (TripSyncSettings.get().getStrava() != null) {
			SpannableString text;

			if (TripSyncSettings.get().getStrava().isConnected()) {
				String serviceSource = TripSyncSettings.get().getStrava().getSourceName();
				String updateTrips = "Update your " + TripSyncSettings.get().getStrava().getServiceName() + " trips";
				String description = "Your " + serviceSource + " trips are automatically being" + " recorded in your " + Branding.get(getActivity()).getAppName() + " account. " + updateTrips + ".";
				text = new SpannableString(description);

				int start = description.indexOf(serviceSource);
				int end = start + serviceSource.length();
				text.setSpan(new BaseURLSpan("https://www.strava.com/"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				start = description.lastIndexOf(updateTrips);
				end = start + updateTrips.length();
				text.setSpan(updateStravaTripsClickableSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				String serviceSource = TripSyncSettings.get().getStrava().getSourceName();
				String description = "This will connect your " + serviceSource + " account and automatically record your " + serviceSource + " trips in your " + Branding.get(getActivity()).getAppName() + " account. This will only record trips where you travel somewhere.";
				text = new SpannableString(description);

				int start = description.indexOf(serviceSource);
				int end = start + serviceSource.length();
				text.setSpan(new BaseURLSpan("https://www.strava.com"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				start = description.lastIndexOf(serviceSource);
				end = start + serviceSource.length();
				text.setSpan(new BaseURLSpan("https://www.strava.com"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			showSyncDetails(TripSyncSettings.get().getStrava().getSourceName(), text);
		}
	}

	/**
	 * Opens this provider's connect URL from TripSyncSettings.
	 */
	private void connectToStrava() {
		if (TripSyncSettings.get().getStrava() != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TripSyncSettings.get().getStrava().getUrl(getActivity())));
			startActivity(intent);
		}
	}

	/**
	 * Built once; Cancel restores the switch through updateLayout and Yes starts the disconnect.
	 */
	private void confirmStravaDisconnect() {
		if (mConfirmStravaDisconnectDialog == null && getActivity() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(tripSyncDisconnectTitle(TripSyncSettings.get().getStrava()));
			builder.setMessage(tripSyncDisconnectMessage(TripSyncSettings.get().getStrava()));
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mStravaView != null) {
						mStravaView.updateLayout();
					}
				}
			});
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					disconnectFromStrava();
				}
			});
			mConfirmStravaDisconnectDialog = builder.create();
		}
		mConfirmStravaDisconnectDialog.show();
	}

	private void disconnectFromStrava() {
		mSystemActivityDialog.showUpdating(true);

		TripSyncSettings.get().disconnectFromStrava(getActivity());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDisconnectedFromStravaMessage(
			TripSyncSettings.DisconnectedFromStravaMessage message) {

		mSystemActivityDialog.hide();
	}

	/**
	 * Rebinds the rows to restore the switch, then reports the failure by source name.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToDisconnectFromStravaMessage(
			TripSyncSettings.FailedToDisconnectFromStravaMessage message) {

		mSystemActivityDialog.hide();

		updateUI();

		showDisconnectErrorFromSource(TripSyncSettings.get().getStrava().getSourceName());
	}

	/**
	 * Used by the connected details text; hides the details dialog, then runs the update.
	 */
	private BaseClickableSpan updateStravaTripsClickableSpan() {
		return new BaseClickableSpan() {
			@Override
			public void onClick(View widget) {
				super.onClick(widget);

				mSyncDetailsDialog.hide();

				updateStravaTrips();
			}
		};
	}

	private void updateStravaTrips() {
		mSystemActivityDialog.showUpdating(true);

		TripSyncSettings.get().updateStravaTrips(getActivity());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdatedStravaTripsMessage(
			TripSyncSettings.UpdatedStravaTripsMessage message) {

		mSystemActivityDialog.hide();

		showUpdatedTripsAlert(TripSyncSettings.get().getStrava(), TripSyncSettings.get().getStravaTripsSynced());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToUpdateStravaTripsMessage(
			TripSyncSettings.FailedToUpdateStravaTripsMessage message) {

		mSystemActivityDialog.hide();

		showErrorUpdatingTripsAlert(TripSyncSettings.get().getStrava());
	}

	/**
	 * The connected text links only the update sentence. The disconnected text lists five fixed
	 * app names, and each one is linked separately.
	 */
	private void showUnderArmourDetails() {
		if (TripSyncSettings.get().getUnderArmour() != null) {
			SpannableString text;

			if (TripSyncSettings.get().getUnderArmour().isConnected()) {
				String updateTrips = "Update your " + TripSyncSettings.get().getUnderArmour().getSourceName() + " trips";
				String description = "Your " + TripSyncSettings.get().getUnderArmour().getServiceName() + " trips are automatically being" + " recorded in your " + Branding.get(getActivity()).getAppName() + " account. " + updateTrips + ".";
				text = new SpannableString(description);

				// The update sentence is built from the source name even though the preceding
				// sentence names the service.
				int start = description.indexOf(updateTrips);
				int end = start + updateTrips.length();
				text.setSpan(updateUnderArmourTripsClickableSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				String description = "This will connect your " + TripSyncSettings.get().getUnderArmour().getSourceName() + " account and automatically record your MapMyWalk, MapMyRide, MapMyHike, MapMyRun, and MapMyFitness trips in your " + Branding.get(getActivity()).getAppName() + " account. This will only record trips where you travel somewhere.";
				text = new SpannableString(description);

				// Each end offset adds the length of the literal searched for (9, 9, 9, 8 and 12
				// characters), so changing a literal requires changing its number too.
				int start = description.indexOf("MapMyWalk");
				int end = start + 9;
				text.setSpan(new BaseURLSpan("http://www.mapmywalk.com/"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				start = description.indexOf("MapMyRide");
				end = start + 9;
				text.setSpan(new BaseURLSpan("https://www.mapmyride.com"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				start = description.indexOf("MapMyHike");
				end = start + 9;
				text.setSpan(new BaseURLSpan("https://www.mapmyhike.com"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				start = description.indexOf("MapMyRun");
				end = start + 8;
				text.setSpan(new BaseURLSpan("https://www.mapmyrun.com"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				start = description.indexOf("MapMyFitness");
				end = start + 12;
				text.setSpan(new BaseURLSpan("https://www.mapmyfitness.com"), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			showSyncDetails(TripSyncSettings.get().getUnderArmour().getSourceName(), text);
		}
	}

	/**
	 * Opens this provider's connect URL from TripSyncSettings.
	 */
	private void connectToUnderArmour() {
		if (TripSyncSettings.get().getUnderArmour() != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TripSyncSettings.get().getUnderArmour().getUrl(getActivity())));
			startActivity(intent);
		}
	}

	/**
	 * Built once; Cancel restores the switch through updateLayout and Yes starts the disconnect.
	 */
	private void confirmUnderArmourDisconnect() {
		if (mConfirmUnderArmourDisconnectDialog == null && getActivity() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(tripSyncDisconnectTitle(TripSyncSettings.get().getUnderArmour()));
			builder.setMessage(tripSyncDisconnectMessage(TripSyncSettings.get().getUnderArmour()));
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (mUnderArmourView != null) {
						mUnderArmourView.updateLayout();
					}
				}
			});
			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					disconnectFromUnderArmour();
				}
			});
			mConfirmUnderArmourDisconnectDialog = builder.create();
		}
		mConfirmUnderArmourDisconnectDialog.show();
	}

	private void disconnectFromUnderArmour() {
		mSystemActivityDialog.showUpdating(true);

		TripSyncSettings.get().disconnectFromUnderArmour(getActivity());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDisconnectedFromUnderArmourMessage(
			TripSyncSettings.DisconnectedFromUnderArmourMessage message) {

		mSystemActivityDialog.hide();
	}

	/**
	 * Rebinds the rows to restore the switch, then reports the failure by source name.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToDisconnectFromUnderArmourMessage(
			TripSyncSettings.FailedToDisconnectFromUnderArmourMessage message) {

		mSystemActivityDialog.hide();

		updateUI();

		showDisconnectErrorFromSource(TripSyncSettings.get().getUnderArmour().getSourceName());
	}

	/**
	 * Used by the connected details text; hides the details dialog, then runs the update.
	 */
	private BaseClickableSpan updateUnderArmourTripsClickableSpan() {
		return new BaseClickableSpan() {
			@Override
			public void onClick(View widget) {
				super.onClick(widget);

				mSyncDetailsDialog.hide();

				updateUnderArmourTrips();
			}
		};
	}

	private void updateUnderArmourTrips() {
		mSystemActivityDialog.showUpdating(true);

		TripSyncSettings.get().updateUnderArmourTrips(getActivity());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdatedUnderArmourTripsMessage(
			TripSyncSettings.UpdatedUnderArmourTripsMessage message) {

		mSystemActivityDialog.hide();

		showUpdatedTripsAlert(TripSyncSettings.get().getUnderArmour(), TripSyncSettings.get().getUnderArmourTripsSynced());
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFailedToUpdateUnderArmourTripsMessage(
			TripSyncSettings.FailedToUpdateUnderArmourTripsMessage message) {

		mSystemActivityDialog.hide();

		showErrorUpdatingTripsAlert(TripSyncSettings.get().getUnderArmour());
	}

	/**
	 * Shared details dialog for every provider: built once, then given a new title and text on
	 * each call.
	 */
	private void showSyncDetails(String title, SpannableString text) {
		if (mSyncDetailsDialog == null && getActivity() != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = getActivity().getLayoutInflater();
			// Inflated with the RecyclerView as parent only for layout params; attachToRoot is
			// false because the dialog owns the view.
			View layout = inflater.inflate(R.layout.dialog_text_view, mRecyclerView, false);
			mSyncDetailsTextView = layout.findViewById(R.id.textView);
			// LinkMovementMethod is what lets the URL and clickable spans in the text react to
			// taps.
			mSyncDetailsTextView.setMovementMethod(LinkMovementMethod.getInstance());
			builder.setView(layout);
			builder.setPositiveButton(android.R.string.ok, null);
			mSyncDetailsDialog = builder.create();
		}

		mSyncDetailsDialog.setTitle(title);
		mSyncDetailsTextView.setText(text);
		mSyncDetailsDialog.show();
	}

	/**
	 * Reports the result of a manual update. Counts of zero or less give a "no new trips" message;
	 * otherwise the wording follows the count.
	 */
	private void showUpdatedTripsAlert(TripSyncSetting tripSyncSetting, int trips) {
		if (mUpdatedSyncedTripsDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setPositiveButton(android.R.string.ok, null);
			mUpdatedSyncedTripsDialog = builder.create();
		}

		String message;

		if (trips <= 0) {
			message = "There aren't any new " + tripSyncSetting.getServiceName() + " trips to record in your " + Branding.get(getActivity()).getAppName() + " account.";
		} else {
			// Plural choice example: trips 1 gives "new trip has", trips 3 gives "new trips have";
			// the number itself is formatted by Format.get().trips.
			message = Format.get().trips(trips) + " new trip" + (trips != 1 ? "s have" : " has") + " been recorded in your " + Branding.get(getActivity()).getAppName() + " account.";
		}

		mUpdatedSyncedTripsDialog.setTitle(tripSyncSetting.getSourceName());
		mUpdatedSyncedTripsDialog.setMessage(message);
		mUpdatedSyncedTripsDialog.show();
	}

	/**
	 * Title and buttons are fixed at build time; only the message, which names the service,
	 * changes per call.
	 */
	private void showErrorUpdatingTripsAlert(TripSyncSetting tripSyncSetting) {
		if (mErrorUpdatingSyncedTripsDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("\uD83D\uDE15" + "  Oops");
			builder.setPositiveButton(android.R.string.ok, null);
			mErrorUpdatingSyncedTripsDialog = builder.create();
		}

		String message;

		message = "Sorry, we couldn't update your " + tripSyncSetting.getServiceName() + " trips. Please check your Internet connection and try again.";

		mErrorUpdatingSyncedTripsDialog.setMessage(message);
		mErrorUpdatingSyncedTripsDialog.show();
	}

	/**
	 * Built once; the title is the source name, with the generic title used when the name is null.
	 */
	private void showDisconnectErrorFromSource(String sourceName) {
		if (mErrorDisconnectingDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setPositiveButton(android.R.string.ok, null);
			mErrorDisconnectingDialog = builder.create();
		}

		mErrorDisconnectingDialog.setTitle(sourceName != null ? sourceName : "\uD83D\uDE15" + "  Oops");
		mErrorDisconnectingDialog.setMessage("Sorry, we couldn't disconnect from your " + sourceName + " account. Please check your Internet connection and try again.");
		mErrorDisconnectingDialog.show();
	}

	/**
	 * Used only when a confirm dialog is first built, so later name changes do not reach an
	 * existing dialog.
	 */
	private String tripSyncDisconnectTitle(TripSyncSetting tripSyncSetting) {
		String title = tripSyncSetting.getSourceName() + " Disconnect?";

		return title;
	}

	private String tripSyncDisconnectMessage(TripSyncSetting tripSyncSetting) {
		String message = "This will stop recording your " + tripSyncSetting.getServiceName() + " trips in your " + Branding.get(getActivity()).getAppName() + " account. Are you sure you want to disconnect from " + tripSyncSetting.getSourceName() + "?";

		return message;
	}

	/**
	 * Despite the name, this only rebuilds the row codes; the title is set by setTitle through
	 * updateUI. Logged in with the first and third providers configured, it yields 1, 2, 4, 5, 7,
	 * 12, 13, 14, 15, 16, 17; logged out, it yields 18, 19, 17.
	 */
	private void updateSectionsAndTitle() {
		List<Integer> listItems = new ArrayList<>();

		if (User.get(getActivity()).isLoggedIn()) {
			listItems.add(LIST_ITEM_HEADER_RECORD);
			listItems.add(LIST_ITEM_RECORD_TRIP);

			// A provider counts as available only when it exists and has a non-empty client id;
			// the same test drives the record-trip info fetch in onGotTripSyncSettingsMessage.
			boolean lyft = TripSyncSettings.get().getLyft() != null && TripSyncSettings.get().getLyft().getClientId() != null && TripSyncSettings.get().getLyft().getClientId().length() > 0;
			boolean uber = TripSyncSettings.get().getUber() != null && TripSyncSettings.get().getUber().getClientId() != null && TripSyncSettings.get().getUber().getClientId().length() > 0;
			boolean hytch = TripSyncSettings.get().getHytch() != null && TripSyncSettings.get().getHytch().getClientId() != null && TripSyncSettings.get().getHytch().getClientId().length() > 0;
			boolean scoop = TripSyncSettings.get().getScoop() != null && TripSyncSettings.get().getScoop().getClientId() != null && TripSyncSettings.get().getScoop().getClientId().length() > 0;
			boolean loveToRide = TripSyncSettings.get().getLoveToRide() != null && TripSyncSettings.get().getLoveToRide().getClientId() != null && TripSyncSettings.get().getLoveToRide().getClientId().length() > 0;
			boolean strava = TripSyncSettings.get().getStrava() != null && TripSyncSettings.get().getStrava().getClientId() != null && TripSyncSettings.get().getStrava().getClientId().length() > 0;
			boolean underArmour = TripSyncSettings.get().getUnderArmour() != null && TripSyncSettings.get().getUnderArmour().getClientId() != null && TripSyncSettings.get().getUnderArmour().getClientId().length() > 0;

			// The Sync header appears only when at least one provider row follows it, and rows
			// keep this fixed order.
			if (lyft || uber || hytch || scoop || loveToRide || strava || underArmour) {
				listItems.add(LIST_ITEM_HEADER_SYNC);
				if (lyft) {
					listItems.add(LIST_ITEM_LYFT);
				}
				if (uber) {
					listItems.add(LIST_ITEM_UBER);
				}
				if (hytch) {
					listItems.add(LIST_ITEM_HYTCH);
				}
				if (scoop) {
					listItems.add(LIST_ITEM_SCOOP);
				}
				if (loveToRide) {
					listItems.add(LIST_ITEM_LOVE_TO_RIDE);
				}
				if (strava) {
					listItems.add(LIST_ITEM_STRAVA);
				}
				if (underArmour) {
					listItems.add(LIST_ITEM_UNDER_ARMOUR);
				}
			}

			listItems.add(LIST_ITEM_HEADER_ACTIVITY);
			listItems.add(LIST_ITEM_TRIP_CALENDAR);
			listItems.add(LIST_ITEM_TRIP_PROFILES);
			listItems.add(LIST_ITEM_COMPLETED_TRIPS);
			listItems.add(LIST_ITEM_POINTS_REDEMPTIONS);
			listItems.add(LIST_ITEM_FOOTER);
		} else {
			listItems.add(LIST_ITEM_HEADER_JOIN);
			listItems.add(LIST_ITEM_BECOME_MEMBER);
			listItems.add(LIST_ITEM_FOOTER);
		}

		// Built in a local list first, then copied into the shared instance, so the adapter's
		// reference stays valid.
		mListItems.clear();
		mListItems.addAll(listItems);
	}

	/**
	 * Sets "Trips" when logged in and "Member Benefits" otherwise, but only when
	 * updateTripsFragment() allows it and an activity is attached.
	 */
	private void setTitle() {
		if (updateTripsFragment() && getActivity() != null) {
			if (User.get(getActivity()).isLoggedIn()) {
				getActivity().setTitle("Trips");
			} else {
				getActivity().setTitle("Member Benefits");
			}
		}
	}

	/**
	 * Title first, then rows; callers run updateSectionsAndTitle before this so the adapter sees
	 * the new codes.
	 */
	private void updateUI() {
		setTitle();
		updateAdapter();
	}

	/**
	 * Does nothing when detached or when the list is empty. After updateSectionsAndTitle the list
	 * always holds at least the footer code, so the empty case arises only if this runs first.
	 */
	private void updateAdapter() {
		if (isAdded() && mListItems != null && mListItems.size() > 0) {
			if (mAdapter == null) {
				// Creating the adapter during a transition is deferred; onAnimationEnd creates it
				// once the animation ends, when the row list changed meanwhile.
				if (!mFragmentAnimating) {
					mAdapter = new TripsAdapter(mListItems);
					mAdapter.setHasStableIds(true);
					mRecyclerView.setAdapter(mAdapter);
				} else {
					mRefreshAdapter = true;
				}
			} else {
				// mAdapter outlives onDestroyView but the RecyclerView is new, so the adapter is
				// reattached here instead of only being notified.
				if (mRecyclerView.getAdapter() == null) {
					mAdapter.setListItems(mListItems);
					mRecyclerView.setAdapter(mAdapter);
				} else {
					mAdapter.setListItems(mListItems);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Adapter over the shared row codes. It hands out the fragment's cached holders instead of
	 * creating a new one per call.
	 */
	private class TripsAdapter extends RecyclerView.Adapter<TripHolder> {
		private List<Integer> mListItems;

		private TripsAdapter(List<Integer> listItems) {
			mListItems = listItems;
		}

		@Override
		public TripHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Returns the cached holder for the view type, creating it on first request. One
			// holder per type is enough because each code appears at most once in the list;
			// unknown types fall through to the footer.
			LayoutInflater inflater = LayoutInflater.from(getActivity());

			TripHolder holder;

			switch (viewType) {
				case RECYCLER_VIEW_TYPE_HEADER_RECORD:
					if (mHeaderRecordView == null) {
						mHeaderRecordView = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER_RECORD);
					}
					holder = mHeaderRecordView;
					break;
				case RECYCLER_VIEW_TYPE_RECORD_TRIP:
					if (mRecordTripView == null) {
						mRecordTripView = new TitleIconViewHolder(inflater, parent, LIST_ITEM_RECORD_TRIP);
					}
					holder = mRecordTripView;
					break;
				case RECYCLER_VIEW_TYPE_TRACK_TRIPS:
					if (mTrackTripsView == null) {
						mTrackTripsView = new TitleIconViewHolder(inflater, parent, LIST_ITEM_TRACK_TRIPS);
					}
					holder = mTrackTripsView;
					break;
				case RECYCLER_VIEW_TYPE_HEADER_SYNC:
					if (mHeaderSyncView == null) {
						mHeaderSyncView = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER_SYNC);
					}
					holder = mHeaderSyncView;
					break;
				case RECYCLER_VIEW_TYPE_LYFT:
					if (mLyftView == null) {
						mLyftView = new TitleIconInfoSwitchViewHolder(inflater, parent, LIST_ITEM_LYFT);
					}
					holder = mLyftView;
					break;
				case RECYCLER_VIEW_TYPE_UBER:
					if (mUberView == null) {
						mUberView = new TitleIconInfoSwitchViewHolder(inflater, parent, LIST_ITEM_UBER);
					}
					holder = mUberView;
					break;
				case RECYCLER_VIEW_TYPE_HYTCH:
					if (mHytchView == null) {
						mHytchView = new TitleIconInfoSwitchViewHolder(inflater, parent, LIST_ITEM_HYTCH);
					}
					holder = mHytchView;
					break;
				case RECYCLER_VIEW_TYPE_SCOOP:
					if (mScoopView == null) {
						mScoopView = new TitleIconInfoSwitchViewHolder(inflater, parent, LIST_ITEM_SCOOP);
					}
					holder = mScoopView;
					break;
				case RECYCLER_VIEW_TYPE_LOVE_TO_RIDE:
					if (mLoveToRideView == null) {
						mLoveToRideView = new TitleIconInfoSwitchViewHolder(inflater, parent, LIST_ITEM_LOVE_TO_RIDE);
					}
					holder = mLoveToRideView;
					break;
				case RECYCLER_VIEW_TYPE_STRAVA:
					if (mStravaView == null) {
						mStravaView = new TitleIconInfoSwitchViewHolder(inflater, parent, LIST_ITEM_STRAVA);
					}
					holder = mStravaView;
					break;
				case RECYCLER_VIEW_TYPE_UNDER_ARMOUR:
					if (mUnderArmourView == null) {
						mUnderArmourView = new TitleIconInfoSwitchViewHolder(inflater, parent, LIST_ITEM_UNDER_ARMOUR);
					}
					holder = mUnderArmourView;
					break;
				case RECYCLER_VIEW_TYPE_HEADER_ACTIVITY:
					if (mHeaderActivityView == null) {
						mHeaderActivityView = new HeaderViewHolder(inflater, parent, LIST_ITEM_HEADER_ACTIVITY);
					}
					holder = mHeaderActivityView;
					break;
				case RECYCLER_VIEW_TYPE_TRIP_CALENDAR:
					if (mTripCalendarView == null) {
						mTripCalendarView = new TitleIconViewHolder(inflater, parent, LIST_ITEM_TRIP_CALENDAR);
					}
					holder = mTripCalendarView;
					break;
				case RECYCLER_VIEW_TYPE_TRIP_PROFILES:
					if (mTripProfilesView == null) {
						mTripProfilesView = new TitleIconViewHolder(inflater, parent, LIST_ITEM_TRIP_PROFILES);
					}
					holder = mTripProfilesView;
					break;
				case RECYCLER_VIEW_TYPE_COMPLETED_TRIPS:
					if (mCompletedTripsView == null) {
						mCompletedTripsView = new TitleIconViewHolder(inflater, parent, LIST_ITEM_COMPLETED_TRIPS);
					}
					holder = mCompletedTripsView;
					break;
				case RECYCLER_VIEW_TYPE_POINTS_REDEMPTIONS:
					if (mPointsRedemptionsView == null) {
						mPointsRedemptionsView = new TitleIconViewHolder(inflater, parent, LIST_ITEM_POINTS_REDEMPTIONS);
					}
					holder = mPointsRedemptionsView;
					break;

				case RECYCLER_VIEW_TYPE_HEADER_JOIN:
					if (mHeaderJoinView == null) {
						mHeaderJoinView = new HeaderMemberBenefitsViewHolder(inflater, parent);
					}
					holder = mHeaderJoinView;
					break;
				case RECYCLER_VIEW_TYPE_BECOME_MEMBER:
					if (mBecomeMemberView == null) {
						mBecomeMemberView = new TitleViewHolder(inflater, parent, LIST_ITEM_BECOME_MEMBER);
					}
					holder = mBecomeMemberView;
					break;

				case RECYCLER_VIEW_TYPE_FOOTER:
				default:
					if (mFooterView == null) {
						mFooterView = new FooterViewHolder(inflater, parent);
					}
					holder = mFooterView;
					break;
			}

			return holder;
		}

		@Override
		public void onBindViewHolder(TripHolder holder, int position) {
			// Binds through the fragment field for the row's code. onCreateViewHolder returned
			// that same field for the matching view type, so it is the holder passed in.
			int listItem = mListItems.get(position);

			switch (listItem) {
				case LIST_ITEM_HEADER_RECORD:
					mHeaderRecordView.bind(listItem);
					break;
				case LIST_ITEM_RECORD_TRIP:
					mRecordTripView.bind(listItem);
					break;
				case LIST_ITEM_TRACK_TRIPS:
					mTrackTripsView.bind(listItem);
					break;
				case LIST_ITEM_HEADER_SYNC:
					mHeaderSyncView.bind(listItem);
					break;
				case LIST_ITEM_LYFT:
					mLyftView.bind(listItem);
					break;
				case LIST_ITEM_UBER:
					mUberView.bind(listItem);
					break;
				case LIST_ITEM_HYTCH:
					mHytchView.bind(listItem);
					break;
				case LIST_ITEM_SCOOP:
					mScoopView.bind(listItem);
					break;
				case LIST_ITEM_LOVE_TO_RIDE:
					mLoveToRideView.bind(listItem);
					break;
				case LIST_ITEM_STRAVA:
					mStravaView.bind(listItem);
					break;
				case LIST_ITEM_UNDER_ARMOUR:
					mUnderArmourView.bind(listItem);
					break;
				case LIST_ITEM_HEADER_ACTIVITY:
					mHeaderActivityView.bind(listItem);
					break;
				case LIST_ITEM_TRIP_CALENDAR:
					mTripCalendarView.bind(listItem);
					break;
				case LIST_ITEM_TRIP_PROFILES:
					mTripProfilesView.bind(listItem);
					break;
				case LIST_ITEM_COMPLETED_TRIPS:
					mCompletedTripsView.bind(listItem);
					break;
				case LIST_ITEM_POINTS_REDEMPTIONS:
					mPointsRedemptionsView.bind(listItem);
					break;
				case LIST_ITEM_FOOTER:
					mFooterView.bind(listItem);
					break;

				case LIST_ITEM_HEADER_JOIN:
					mHeaderJoinView.bind(listItem);
					break;
				case LIST_ITEM_BECOME_MEMBER:
					mBecomeMemberView.bind(listItem);
					break;
			}
		}

		@Override
		public int getItemCount() {
			return mListItems.size();
		}

		@Override
		public int getItemViewType(int position) {
			// Maps each code to its view type, the code plus 20; unknown codes become the footer
			// type.
			switch (mListItems.get(position)) {
				case LIST_ITEM_HEADER_RECORD:
					return RECYCLER_VIEW_TYPE_HEADER_RECORD;
				case LIST_ITEM_RECORD_TRIP:
					return RECYCLER_VIEW_TYPE_RECORD_TRIP;
				case LIST_ITEM_TRACK_TRIPS:
					return RECYCLER_VIEW_TYPE_TRACK_TRIPS;
				case LIST_ITEM_HEADER_SYNC:
					return RECYCLER_VIEW_TYPE_HEADER_SYNC;
				case LIST_ITEM_LYFT:
					return RECYCLER_VIEW_TYPE_LYFT;
				case LIST_ITEM_UBER:
					return RECYCLER_VIEW_TYPE_UBER;
				case LIST_ITEM_HYTCH:
					return RECYCLER_VIEW_TYPE_HYTCH;
				case LIST_ITEM_SCOOP:
					return RECYCLER_VIEW_TYPE_SCOOP;
				case LIST_ITEM_LOVE_TO_RIDE:
					return RECYCLER_VIEW_TYPE_LOVE_TO_RIDE;
				case LIST_ITEM_STRAVA:
					return RECYCLER_VIEW_TYPE_STRAVA;
				case LIST_ITEM_UNDER_ARMOUR:
					return RECYCLER_VIEW_TYPE_UNDER_ARMOUR;
				case LIST_ITEM_HEADER_ACTIVITY:
					return RECYCLER_VIEW_TYPE_HEADER_ACTIVITY;
				case LIST_ITEM_TRIP_CALENDAR:
					return RECYCLER_VIEW_TYPE_TRIP_CALENDAR;
				case LIST_ITEM_TRIP_PROFILES:
					return RECYCLER_VIEW_TYPE_TRIP_PROFILES;
				case LIST_ITEM_COMPLETED_TRIPS:
					return RECYCLER_VIEW_TYPE_COMPLETED_TRIPS;
				case LIST_ITEM_POINTS_REDEMPTIONS:
					return RECYCLER_VIEW_TYPE_POINTS_REDEMPTIONS;

				case LIST_ITEM_HEADER_JOIN:
					return RECYCLER_VIEW_TYPE_HEADER_JOIN;
				case LIST_ITEM_BECOME_MEMBER:
					return RECYCLER_VIEW_TYPE_BECOME_MEMBER;

				case LIST_ITEM_FOOTER:
				default:
					return RECYCLER_VIEW_TYPE_FOOTER;
			}
		}

		/**
		 * Receives the fragment's shared list; the caller must still notify or reattach for the
		 * RecyclerView to redraw.
		 */
		public void setListItems(List<Integer> listItems) {
			mListItems = listItems;
		}
	}

	/**
	 * Base row: inflates the given layout, registers itself as the row's click listener and
	 * dispatches taps by the tag that bind stored. Codes without a case, such as headers, switch
	 * rows and the footer, do nothing when tapped.
	 */
	private abstract class TripHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private TripHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
			super(inflater.inflate(layoutId, parent, false));

			itemView.setOnClickListener(this);
		}

		/**
		 * Must run before any tap, because onClick unboxes the tag to an int.
		 */
		private void bind(int listItem) {
			itemView.setTag(listItem);
		}

		@Override
		public void onClick(View view) {
			int listItem = (int) view.getTag();

			switch (listItem) {
				case LIST_ITEM_RECORD_TRIP:
					showRecordTrip();
					break;
				case LIST_ITEM_TRIP_CALENDAR:
					showTripCalendar();
					break;
				case LIST_ITEM_TRIP_PROFILES:
					showTripProfiles();
					break;
				case LIST_ITEM_COMPLETED_TRIPS:
					showTripsSummary();
					break;
				case LIST_ITEM_POINTS_REDEMPTIONS:
					showPointsRedemptions();
					break;
				case LIST_ITEM_BECOME_MEMBER:
					showJoinSignIn();
					break;
			}
		}
	}

	/**
	 * Section header whose text is fixed at construction from its code; codes other than the three
	 * listed keep the layout's default text.
	 */
	private class HeaderViewHolder extends TripHolder {
		private TextView mTitleTextView;

		private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
			super(inflater, parent, R.layout.list_item_header);

			// setOnClickListener in the base constructor made the row clickable, so it is turned
			// off here afterwards.
			itemView.setClickable(false);

			mTitleTextView = itemView.findViewById(R.id.list_header_textview);
			mTitleTextView.setClickable(false);

			switch (listItem) {
				case LIST_ITEM_HEADER_RECORD:
					mTitleTextView.setText("Record");
					break;
				case LIST_ITEM_HEADER_SYNC:
					mTitleTextView.setText("Sync");
					break;
				case LIST_ITEM_HEADER_ACTIVITY:
					mTitleTextView.setText("Activity");
					break;
			}
		}

		private void bind(int listItem) {
			super.bind(listItem);
		}
	}

	/**
	 * Plain title row; only the become-member code sets a text, and taps open the join and sign-in
	 * screen through TripHolder.onClick.
	 */
	private class TitleViewHolder extends TripHolder {
		private TextView mTitleTextView;

		private TitleViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
			super(inflater, parent, R.layout.list_item_title);

			mTitleTextView = itemView.findViewById(R.id.list_item_title_textview);

			switch (listItem) {
				case LIST_ITEM_BECOME_MEMBER:
					mTitleTextView.setText("Become a member");
					break;
			}
		}

		private void bind(int listItem) {
			super.bind(listItem);
		}
	}

	/**
	 * Title-and-icon row whose text, icon and tint are set once from its code; all of it is
	 * skipped when no activity is attached, because getResources() needs one.
	 */
	private class TitleIconViewHolder extends TripHolder {
		private TextView mTitleTextView;
		private ImageView mIconImageView;

		private TitleIconViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
			super(inflater, parent, R.layout.list_item_title_icon);

			itemView.setOnClickListener(this);

			mTitleTextView = itemView.findViewById(R.id.list_item_title_icon_textview);
			mIconImageView = itemView.findViewById(R.id.mode_image_view);

			Activity activity = getActivity();
			if (activity != null) {
				switch (listItem) {
					case LIST_ITEM_RECORD_TRIP:
						mTitleTextView.setText("Record a trip");
						mIconImageView.setImageResource(R.drawable.ic_list_record_trip);
						mIconImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorYellowIcon, null), PorterDuff.Mode.SRC_IN);
						break;
					case LIST_ITEM_TRACK_TRIPS:
						mTitleTextView.setText("Track trips");
						mIconImageView.setImageResource(R.drawable.ic_list_track_trips);
						mIconImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorYellowIcon, null), PorterDuff.Mode.SRC_IN);
						break;
					case LIST_ITEM_TRIP_CALENDAR:
						mTitleTextView.setText("Trip calendar");
						mIconImageView.setImageResource(R.drawable.ic_list_trip_calendar);
						mIconImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGreenIcon, null), PorterDuff.Mode.SRC_IN);
						break;
					case LIST_ITEM_TRIP_PROFILES:
						mTitleTextView.setText("Trip profiles");
						mIconImageView.setImageResource(R.drawable.ic_list_trip_profiles);
						mIconImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGreenIcon, null), PorterDuff.Mode.SRC_IN);
						break;
					case LIST_ITEM_COMPLETED_TRIPS:
						mTitleTextView.setText("Completed trips");
						mIconImageView.setImageResource(R.drawable.ic_list_completed_trips);
						mIconImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGreenIcon, null), PorterDuff.Mode.SRC_IN);
						break;
					case LIST_ITEM_POINTS_REDEMPTIONS:
						mTitleTextView.setText("Points & redemptions");
						mIconImageView.setImageResource(R.drawable.ic_list_points_redemptions);
						mIconImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGreenIcon, null), PorterDuff.Mode.SRC_IN);
						break;
				}
			}
		}

		private void bind(int listItem) {
			super.bind(listItem);
		}
	}

	/**
	 * Provider row with an info icon that opens the details dialog and a switch that connects or
	 * asks to disconnect. Its checked and enabled state is refreshed from TripSyncSettings by
	 * updateLayout.
	 */
	private class TitleIconInfoSwitchViewHolder extends TripHolder {
		private TextView mTitleTextView;
		private ImageView mIconImageView;
		private ImageView mInfoImageView;
		private Switch mSwitch;
		// Set while the switch is changed from code so the listener ignores it.
		private boolean mForceUpdate;
		private int mListItem;

		private TitleIconInfoSwitchViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
			super(inflater, parent, R.layout.list_item_title_icon_info_switch);

			// Kept so updateLayout knows which provider's settings to read.
			mListItem = listItem;

			mTitleTextView = itemView.findViewById(R.id.list_item_title_icon_info_switch_textview);
			mIconImageView = itemView.findViewById(R.id.icon_imageview);
			mInfoImageView = itemView.findViewById(R.id.list_item_title_icon_info_switch_imageView);
			mInfoImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGrayLight, null), PorterDuff.Mode.SRC_IN);
			mSwitch = itemView.findViewById(R.id.switch_switch);

			// The row body is not clickable; only the info icon and the switch react to taps.
			itemView.setClickable(false);
			mInfoImageView.setClickable(true);
			mSwitch.setClickable(true);

			switch (mListItem) {
				case LIST_ITEM_LYFT:
					mIconImageView.setImageResource(R.drawable.ic_list_lyft);
					mTitleTextView.setText("Lyft");
					mInfoImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showLyftDetails();
						}
					});
					// A user toggle to on opens the connect URL and a toggle to off opens the
					// confirmation. Changes made from code are skipped through mForceUpdate, which
					// is reset after every callback.
					mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (!mForceUpdate) {
								if (isChecked) {
									connectToLyft();
								} else {
									confirmLyftDisconnect();
								}
							}
							mForceUpdate = false;
						}
					});
					break;
				case LIST_ITEM_UBER:
					mIconImageView.setImageResource(R.drawable.ic_list_uber);
					mTitleTextView.setText("Uber");
					mInfoImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showUberDetails();
						}
					});
					mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (!mForceUpdate) {
								if (isChecked) {
									connectToUber();
								} else {
									confirmUberDisconnect();
								}
							}
							mForceUpdate = false;
						}
					});
					break;
				case LIST_ITEM_HYTCH:
					mIconImageView.setImageResource(R.drawable.ic_list_hytch);
					mTitleTextView.setText("Hytch");
					mInfoImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showHytchDetails();
						}
					});
					mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (!mForceUpdate) {
								if (isChecked) {
									connectToHytch();
								} else {
									confirmHytchDisconnect();
								}
							}
							mForceUpdate = false;
						}
					});
					break;
				case LIST_ITEM_SCOOP:
					mIconImageView.setImageResource(R.drawable.ic_list_scoop);
					mTitleTextView.setText("Scoop");
					mInfoImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showScoopDetails();
						}
					});
					mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (!mForceUpdate) {
								if (isChecked) {
									// This provider needs both a home and an organization
									// location. Without them an alert points to the profile, and
									// the switch is flipped back with mForceUpdate raised, so the
									// nested callback skips connecting and clears the flag.
									if (Locations.get().haveHomeLocation() && Locations.get().haveOrganizationLocation()) {
										connectToScoop();
									} else {
										if (mCantUseScoopAlert == null) {
											AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
											builder.setTitle("Home & Organization");
											builder.setMessage("In order to connect to Scoop, you need to enter your home and organization in your profile.");
											builder.setNegativeButton(android.R.string.cancel, null);
											builder.setPositiveButton("Profile", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													showProfile();
												}
											});
											mCantUseScoopAlert = builder.create();
										}
										mCantUseScoopAlert.show();

										mForceUpdate = true;
										mSwitch.setChecked(false);
									}
								} else {
									confirmScoopDisconnect();
								}
							}
							mForceUpdate = false;
						}
					});
					break;
				case LIST_ITEM_LOVE_TO_RIDE:
					mIconImageView.setImageResource(R.drawable.ic_list_love_to_ride);
					mTitleTextView.setText("Love to Ride");
					mInfoImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showLoveToRideDetails();
						}
					});
					mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (!mForceUpdate) {
								if (isChecked) {
									connectToLoveToRide();
								} else {
									confirmLoveToRideDisconnect();
								}
							}
							mForceUpdate = false;
						}
					});
					break;
				case LIST_ITEM_STRAVA:
					mIconImageView.setImageResource(R.drawable.ic_list_strava);
					mTitleTextView.setText("Strava");
					mInfoImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showStravaDetails();
						}
					});
					mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (!mForceUpdate) {
								if (isChecked) {
									connectToStrava();
								} else {
									confirmStravaDisconnect();
								}
							}
							mForceUpdate = false;
						}
					});
					break;
				case LIST_ITEM_UNDER_ARMOUR:
					// The icon is set as a background and cast to AnimationDrawable. Its start is
					// posted to the view's queue so it runs after the current pass, not during
					// construction.
					mIconImageView.setBackgroundResource(R.drawable.ic_list_under_armour);
					mIconImageView.post(new Runnable() {
						@Override
						public void run() {
							AnimationDrawable animation = (AnimationDrawable) mIconImageView.getBackground();
							animation.start();
						}
					});
					mTitleTextView.setText("Under Armour");
					mInfoImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showUnderArmourDetails();
						}
					});
					mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (!mForceUpdate) {
								if (isChecked) {
									connectToUnderArmour();
								} else {
									confirmUnderArmourDisconnect();
								}
							}
							mForceUpdate = false;
						}
					});
					break;
			}
		}

		/**
		 * Records the row's code and refreshes the switch from the stored settings.
		 */
		private void bind(int listItem) {
			super.bind(listItem);

			mListItem = listItem;
			updateLayout();
		}

		/**
		 * Nothing changes until settings have been fetched once (getUpdatedDate() non-null). Then
		 * the switch is enabled only when there is no fetch error, and it is checked to match
		 * isConnected with mForceUpdate raised, so no connect or disconnect is triggered.
		 */
		private void updateLayout() {
			switch (mListItem) {
				case LIST_ITEM_LYFT:
					if (TripSyncSettings.get().getUpdatedDate() != null) {
						mSwitch.setEnabled(TripSyncSettings.get().getErrorFetchingTripSyncSettings() == null);
						if (TripSyncSettings.get().getLyft() != null) {
							mForceUpdate = true;
							mSwitch.setChecked(TripSyncSettings.get().getLyft().isConnected());
							mForceUpdate = false;
						}
					}
					break;
				case LIST_ITEM_UBER:
					if (TripSyncSettings.get().getUpdatedDate() != null) {
						mSwitch.setEnabled(TripSyncSettings.get().getErrorFetchingTripSyncSettings() == null);
						if (TripSyncSettings.get().getUber() != null) {
							mForceUpdate = true;
							mSwitch.setChecked(TripSyncSettings.get().getUber().isConnected());
							mForceUpdate = false;
						}
					}
					break;
				case LIST_ITEM_HYTCH:
					if (TripSyncSettings.get().getUpdatedDate() != null) {
						mSwitch.setEnabled(TripSyncSettings.get().getErrorFetchingTripSyncSettings() == null);
						if (TripSyncSettings.get().getHytch() != null) {
							mForceUpdate = true;
							mSwitch.setChecked(TripSyncSettings.get().getHytch().isConnected());
							mForceUpdate = false;
						}
					}
					break;
				case LIST_ITEM_SCOOP:
					if (TripSyncSettings.get().getUpdatedDate() != null) {
						mSwitch.setEnabled(TripSyncSettings.get().getErrorFetchingTripSyncSettings() == null);
						if (TripSyncSettings.get().getScoop() != null) {
							mForceUpdate = true;
							mSwitch.setChecked(TripSyncSettings.get().getScoop().isConnected());
							mForceUpdate = false;
						}
					}
					break;
				case LIST_ITEM_LOVE_TO_RIDE:
					if (TripSyncSettings.get().getUpdatedDate() != null) {
						mSwitch.setEnabled(TripSyncSettings.get().getErrorFetchingTripSyncSettings() == null);
						if (TripSyncSettings.get().getLoveToRide() != null) {
							mForceUpdate = true;
							mSwitch.setChecked(TripSyncSettings.get().getLoveToRide().isConnected());
							mForceUpdate = false;
						}
					}
					break;
				case LIST_ITEM_STRAVA:
					if (TripSyncSettings.get().getUpdatedDate() != null) {
						mSwitch.setEnabled(TripSyncSettings.get().getErrorFetchingTripSyncSettings() == null);
						if (TripSyncSettings.get().getStrava() != null) {
							mForceUpdate = true;
							mSwitch.setChecked(TripSyncSettings.get().getStrava().isConnected());
							mForceUpdate = false;
						}
					}
					break;
				case LIST_ITEM_UNDER_ARMOUR:
					if (TripSyncSettings.get().getUpdatedDate() != null) {
						mSwitch.setEnabled(TripSyncSettings.get().getErrorFetchingTripSyncSettings() == null);
						if (TripSyncSettings.get().getUnderArmour() != null) {
							mForceUpdate = true;
							mSwitch.setChecked(TripSyncSettings.get().getUnderArmour().isConnected());
							mForceUpdate = false;
						}
					}
					break;
			}
		}
	}

	/**
	 * Header for logged-out users: three checkmark images tinted with the secondary color, with
	 * taps disabled on the row.
	 */
	private class HeaderMemberBenefitsViewHolder extends TripHolder {
		private ImageView mImageViewCheck1;
		private ImageView mImageViewCheck2;
		private ImageView mImageViewCheck3;

		private HeaderMemberBenefitsViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater, parent, R.layout.list_item_header_member_benefits);

			mImageViewCheck1 = itemView.findViewById(R.id.checkmark_1);
			mImageViewCheck2 = itemView.findViewById(R.id.checkmark_2);
			mImageViewCheck3 = itemView.findViewById(R.id.checkmark_3);
			mImageViewCheck1.setImageResource(R.drawable.ic_checkmark_large);
			mImageViewCheck2.setImageResource(R.drawable.ic_checkmark_large);
			mImageViewCheck3.setImageResource(R.drawable.ic_checkmark_large);

			int color = ResourcesCompat.getColor(getResources(), R.color.colorSecondary, null);
			mImageViewCheck1.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			mImageViewCheck2.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			mImageViewCheck3.setColorFilter(color, PorterDuff.Mode.SRC_IN);

			itemView.setClickable(false);
		}

		private void bind(int listItem) {
			super.bind(listItem);
		}
	}

	/**
	 * Closing row shown in both logged-in and logged-out lists; taps are disabled.
	 */
	private class FooterViewHolder extends TripHolder {
		private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
			super(inflater, parent, R.layout.list_item_footer);
			itemView.setClickable(false);
		}

		private void bind(int listItem) {
			super.bind(listItem);
		}
	}


	/**
	 * The edit and edit-profile requests both open RecordTripFragment as editable with whatever
	 * trip, profile and date came from the arguments.
	 */
	private void showEditTrip() {
		mGotoEditTrip = false;
		showTrip(true);
	}

	private void showEditTripProfile() {
		mGotoEditTripProfile = false;
		showTrip(true);
	}

	/**
	 * Replaces any argument date with the current time before opening the editable recorder.
	 */
	private void showRecordTrip() {
		mGotoRecordTrip = false;
		mPreselectedTripDate = new Date();
		showTrip(true);
	}

	/**
	 * Clears the date so the recorder gets only the preselected profile and trip.
	 */
	private void showRecordTripProfile() {
		mGotoRecordTripProfile = false;
		mPreselectedTripDate = null;
		showTrip(true);
	}

	/**
	 * The view requests open the same fragment as the edit ones, but read-only.
	 */
	private void showViewTrip() {
		mGotoViewTrip = false;
		showTrip(false);
	}

	private void showViewTripProfile() {
		mGotoViewTripProfile = false;
		showTrip(false);
	}

	/**
	 * Hands the preselected values to RecordTripFragment, then clears them so a later tap on
	 * Record a trip starts fresh. The host activity must be a BottomNavActivity for the cast to
	 * succeed.
	 */
	private void showTrip(boolean editable) {
		RecordTripFragment fragment = RecordTripFragment.newInstance(mPreselectedTrip, mPreselectedTripProfile, mPreselectedTripDate, editable);
		mPreselectedTrip = null;
		mPreselectedTripProfile = null;
		mPreselectedTripDate = null;

		BottomNavActivity activity = (BottomNavActivity) getActivity();
		if (activity != null) {
			activity.changeFragment(fragment);
		}
	}

	/**
	 * Consumes the preselected calendar date so only the first opening uses it.
	 */
	private void showTripCalendar() {
		mGotoTripCalendar = false;

		TripCalendarFragment fragment = TripCalendarFragment.newInstance(mPreselectedCalendarDate);
		mPreselectedCalendarDate = null;

		showFragment(fragment, false);
	}

	/**
	 * Consumes the preselected profile but keeps mTripProfileOperation, so a later tap passes the
	 * same operation again.
	 */
	private void showTripProfiles() {
		mGotoTripProfiles = false;

		TripProfilesFragment fragment = TripProfilesFragment.newInstance(mPreselectedTripProfile, mTripProfileOperation);
		mPreselectedTripProfile = null;

		showFragment(fragment, false);
	}

	/**
	 * Passes mGotoCompletedTrips before clearing it, so a deep link sends true and an ordinary row
	 * tap sends false along with mode 0.
	 */
	private void showTripsSummary() {
		TripsSummaryFragment fragment = TripsSummaryFragment.newInstance(mGotoCompletedTrips, mPreselectedCompletedTripsMode);
		mGotoCompletedTrips = false;
		mPreselectedCompletedTripsMode = 0;

		showFragment(fragment, false);
	}

	/**
	 * Passes the redeemed and awarded flags before clearing all three points-related flags, so a
	 * row tap after a deep link sends false for both.
	 */
	private void showPointsRedemptions() {
		PointsRedemptionsFragment fragment = PointsRedemptionsFragment.newInstance(mGotoRewardsRedeemed, mGotoPointsAwarded);
		mGotoPoints = false;
		mGotoRewardsRedeemed = false;
		mGotoPointsAwarded = false;

		showFragment(fragment, false);
	}

	/**
	 * Switches the bottom navigation tab rather than pushing a fragment onto this one.
	 */
	private void showRewards() {
		mGotoRewards = false;

		BottomNavActivity activity = (BottomNavActivity) getActivity();
		if (activity != null) {
			activity.changeBottomNavFragment(RewardsFragment.newInstance(false, -1, -1));
		}
	}

	/**
	 * Opens the Me tab with every flag false.
	 */
	private void showJoinSignIn() {
		BottomNavActivity activity = (BottomNavActivity) getActivity();
		if (activity != null) {
			activity.changeBottomNavFragment(MeFragment.newInstance(null, null, null, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false));
		}
	}

	/**
	 * Same Me tab call as showJoinSignIn except for one boolean set to true; showProfile sets a
	 * different single boolean.
	 */
	private void showPassword() {
		MeFragment fragment = MeFragment.newInstance(null, null, null, false, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
		BottomNavActivity activity = (BottomNavActivity) getActivity();
		if (activity != null) {
			activity.changeBottomNavFragment(fragment);
		}
	}

	private void showProfile() {
		MeFragment fragment = MeFragment.newInstance(null, null, null, false, false, false, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
		BottomNavActivity activity = (BottomNavActivity) getActivity();
		if (activity != null) {
			activity.changeBottomNavFragment(fragment);
		}
	}

	/**
	 * Lets the base class read this fragment's container type.
	 */
	@Override
	public int getFragmentContainerType() {
		return FRAGMENT_CONTAINER_TYPE;
	}

	/**
	 * Lets the base class read this fragment's tag.
	 */
	@Override
	public String getTAG() {
		return TAG;
	}
}
