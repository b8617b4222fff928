package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.CarpoolingRole;
import com.peldaria.qummute.model.CommuteTime;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Language;
import com.peldaria.qummute.model.Languages;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.TimeZone;
import com.peldaria.qummute.model.TimeZones;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.MapView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileFragment extends BaseFragment {

    private Bundle mSavedInstanceState;

    private List<CommuteTime> mCommuteTimes ;
    private List<CarpoolingRole> mCarpoolingRoles ;

    private List<Language> mLanguages ;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;
    private MenuItem mSaveMenuItem;
    private AlertDialog mCurrentAlertDialog;

    private HeaderViewHolder mHeaderGeneralView;
    private TitleTextInputViewHolder mUsernameView;
    private TitleTextInputViewHolder mFirstNameView;
    private TitleTextInputViewHolder mLastNameView;
    private TitleSpinnerViewHolder mGenderView;
    private TitleRadioGroupViewHolder mSmokerView;
    private TitleTextButtonViewHolder mLanguagesView;
    private TitleTextButtonViewHolder mAboutMeView;
    private TitleSpinnerViewHolder mTimeZoneView;

    private HeaderViewHolder mHeaderHomeView;
    private TitleTextButtonViewHolder mHomeAddressView;
    private MapView mHomeMapView;
    private MapViewHolder mHomeMapViewHolder;

    private HeaderViewHolder mHeaderOrgView;
    private TitleTextButtonImageViewHolder mOrgNameView;
    private TitleSpinnerViewHolder mOrgSubgroupView;
    private TitleSpinnerViewHolder mOrgAffiliationView;
    private TitleTextButtonViewHolder mOrgWebsiteView;
    private TitleTextButtonViewHolder mOrgAddressView;
    private TitleTextButtonViewHolder mOrgVerifyStatusView;
    private MapView mOrgMapView;
    private MapViewHolder mOrgMapViewHolder;

    private HeaderViewHolder mHeaderCommuteView;
    private TitleSpinnerSpinnerViewHolder mBaselineView;
    private TitleTextButtonViewHolder mCommuteDaysView;
    private TitleSpinnerImageViewHolder mLeaveTimeView;
    private TitleSpinnerImageViewHolder mReturnTimeView;
    private TitleSpinnerViewHolder mMatchPreferenceView;
    private ModesViewHolder mModesView;
    private TitleSpinnerViewHolder mCarpoolingRoleView;
    private TitleRadioGroupViewHolder mCarpoolingVehicleView;

    private HeaderViewHolder mHeaderSaveView;
    private ButtonViewHolder mSaveView;

    private FooterViewHolder mFooterView;

    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;

    private boolean mFetchingProfile;

    // Which list item to scroll to once the profile has loaded:
    private boolean mSelectedDuplicateOrg;
    private boolean mGotoUsername;
    private boolean mGotoFirstName;
    private boolean mGotoLastName;
    private boolean mGotoGender;
    private boolean mGotoSmoker;
    private boolean mGotoLanguages;
    private boolean mGotoAboutMe;
    private boolean mGotoTimeZone;
    private boolean mGotoHomeAddress;
    private boolean mGotoOrgName;
    private boolean mGotoOrgWebsite;
    private boolean mGotoOrgAddress;
    private boolean mGotoBaseline;
    private boolean mGotoDepartTime;
    private boolean mGotoReturnTime;
    private boolean mGotoTravelCriteria;

    private String mUsername;
    private String mFirstName;
    private String mLastName;
    private int mGender;
    private int mSmokes;
    private String mAboutMe;
    private TimeZone mTimeZone;
    private Organization mOrganization;
    private List<Integer> mCommuteDays;
    private CommuteTime mLeaveTime;
    private CommuteTime mReturnTime;
    private int mMatchPreferenceGender;
    private int mMatchPreferenceSmoking;
    private boolean mRideshare;
    private boolean mBike;
    private boolean mWalk;
    private boolean mTransit;
    private CarpoolingRole mCarpoolingRole;
    private boolean mCarpoolingVehicle;
    private Location mHome;

    private SystemActivityDialog mSystemActivityDialog;
    private CalloutView mCalloutError;

    @Override
    public View onCreateView (LayoutInflater layoutInflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        EventBus.getDefault().register(this);

        mSavedInstanceState = savedInstanceState;

        View view = layoutInflater.inflate(
                R.layout.fragment_recyclerview,
                container,
                false);

        matchActivityBackgroundColor(view);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (!User.get(getActivity()).isGettingProfile()) {
                            refreshProfile();
                        }
                        else {
                            if (mRecyclerProgressBar != null &&
                                    mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    }
                }
        );

        mEmptyListTextView = (TextView) view.findViewById(R.id.empty_text_view);

        mRecyclerProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        mCalloutError = new CalloutView(getActivity(), 1);

        setHasOptionsMenu(true);

        fetchContactInfo();

        return view;
    }

    @Override
    public Animation onCreateAnimation (final int transit, final boolean enter, final int nextAnim) {
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }
                }
            });

            return animation;
        }
        else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.single_option, menu);
    }

    @Override
    public void onPrepareOptionsMenu (final Menu menu) {

        // Save
        mSaveMenuItem = menu.findItem(R.id.menu_item1); // menu_item1 defined in single_option.xml
        mSaveMenuItem.setTitle("Save");
        mSaveMenuItem.setIcon(null);

        updateOptionsMenu();

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        boolean itemHandled = false;

        switch (item.getItemId()) {

            case R.id.menu_item1:
                itemHandled = true;
                checkToSave();
                break;

            default:
                break;
        }

        return itemHandled;
    }

    @Override
    public void onResume(){
        super.onResume();

        if (mHomeMapView != null) {
            mHomeMapView.onResume();
        }

        if (mOrgMapView != null) {
            mOrgMapView.onResume();
        }

        setTitle();

        updateUI();

        if (mSelectedDuplicateOrg) {
            mSelectedDuplicateOrg = false;
            selectOrgLocation();
        }
    }

    @Override
    public void onPause(){
        super.onPause();

        if (mHomeMapView != null) {
            mHomeMapView.onPause();
        }

        if (mOrgMapView != null) {
            mOrgMapView.onPause();
        }

        mSystemActivityDialog.hide();

        mCalloutError.hide();

        if (mCurrentAlertDialog != null && mCurrentAlertDialog.isShowing()) {
            mCurrentAlertDialog.dismiss();
        }
    }

    @Override
    public void onStart(){
        super.onStart();

        if (mHomeMapView != null) {
            mHomeMapView.onStart();
        }

        if (mOrgMapView != null) {
            mOrgMapView.onStart();
        }
    }

    @Override
    public void onStop(){
        super.onStop();

        if (mHomeMapView != null) {
            mHomeMapView.onStop();
        }

        if (mOrgMapView != null) {
            mOrgMapView.onStop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        if (mHomeMapView != null) {
            mHomeMapView.onSaveInstanceState(outState);
        }

        if (mOrgMapView != null) {
            mOrgMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
        if (mHomeMapView != null) {
            mHomeMapView.onLowMemory();
        }

        if (mOrgMapView != null) {
            mOrgMapView.onLowMemory();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        if (mHomeMapView != null) {
            try {
                mHomeMapView.onDestroy();
            }
            catch (NullPointerException e) {
                Log.e("QM_ProfileFragment","Error while attempting mHomeMapView.onDestroy(), ignoring exception", e);
            }
        }

        if (mOrgMapView != null) {
            try {
                mOrgMapView.onDestroy();
            }
            catch (NullPointerException e) {
                Log.e("QM_ProfileFragment","Error while attempting mOrgMapView.onDestroy(), ignoring exception", e);
            }
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();

        mHeaderGeneralView = null;
        mUsernameView = null;
        mFirstNameView = null;
        mLastNameView = null;
        mGenderView = null;
        mSmokerView = null;
        mLanguagesView = null;
        mAboutMeView = null;
        mTimeZoneView = null;

        mHeaderHomeView = null;
        mHomeAddressView = null;
        mHomeMapViewHolder = null;

        mHeaderOrgView = null;
        mOrgNameView = null;
        mOrgWebsiteView = null;
        mOrgSubgroupView = null;
        mOrgAffiliationView = null;
        mOrgVerifyStatusView = null;
        mOrgAddressView = null;
        mOrgMapViewHolder = null;

        mHeaderCommuteView = null;
        mBaselineView = null;
        mCommuteDaysView = null;
        mLeaveTimeView = null;
        mReturnTimeView = null;
        mMatchPreferenceView = null;
        mModesView = null;
        mCarpoolingRoleView = null;
        mCarpoolingVehicleView = null;

        mHeaderSaveView = null;
        mSaveView = null;

        mFooterView = null;

        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }

    private void fetchContactInfo () {
        mFetchingProfile = true;
        User.get(getActivity()).fetchContactInfo(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserContactInfoMessage(User.GotUserContactInfoMessage message) {
        fetchProfile();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserContactInfoMessage(User.FailedToGetUserContactInfoMessage message) {
        onFailedToGetProfileMessage(null);
    }

    private void fetchProfile () {
        mFetchingProfile = true;
        User.get(getActivity()).refreshProfile(getActivity());
    }

    private void refreshProfile () {
        mFetchingProfile = true;
        User.get(getActivity()).refreshProfile(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotProfileMessage(User.GotProfileMessage message) {

        mUsername = User.get(getActivity()).getUserName();
        mFirstName = User.get(getActivity()).getFirstName();
        mLastName = User.get(getActivity()).getLastName();
        mGender = User.get(getActivity()).getGender();
        mSmokes = User.get(getActivity()).getSmokes();

        if (User.get(getActivity()).getLanguages() != null &&
                User.get(getActivity()).getLanguages().size() > 0) {

            mLanguages = new ArrayList<>();
            for (String languageId : User.get(getActivity()).getLanguages()) {
                Language language = Languages.get().languageWithId(languageId);
                if (language != null) {
                    mLanguages.add(language);
                }
            }
        }

        mAboutMe = User.get(getActivity()).getAboutMe() != null
        ? User.get(getActivity()).getAboutMe()
        : "";

        mTimeZone = TimeZones.get().timeZoneWithId(User.get(getActivity()).getTimeZoneId());

        if (User.get(getActivity()).getHome() != null &&
            User.get(getActivity()).getHome().haveLatitudeAndLongitude()) {
            mHome = new Location(User.get(getActivity()).getHome());
        }

        if (User.get(getActivity()).getOrganization() != null) {
            mOrganization = new Organization(User.get(getActivity()).getOrganization());
        }

        mLeaveTime = commuteTimeForMinutes(User.get(getActivity()).getDepartTime());
        mReturnTime = commuteTimeForMinutes(User.get(getActivity()).getReturnTime());
        if (User.get(getActivity()).getTravelCriteria() != null) {
            mMatchPreferenceGender = User.get(getActivity()).getTravelCriteria().getGender();
            mMatchPreferenceSmoking = User.get(getActivity()).getTravelCriteria().getSmoke();
            mRideshare = User.get(getActivity()).getTravelCriteria().isRideshare();
            mBike = User.get(getActivity()).getTravelCriteria().isBike();
            mWalk = User.get(getActivity()).getTravelCriteria().isWalk();
            mTransit = User.get(getActivity()).getTravelCriteria().isTransit();
        }

        if (User.get(getActivity()).getTravelCriteria() != null) {
            for (CarpoolingRole role : mCarpoolingRoles) {
                if (role.getValue() == User.get(getActivity()).getTravelCriteria().getCarpoolingRole()) {
                    mCarpoolingRole = role;
                    break;
                }
            }

            mCarpoolingVehicle = User.get(getActivity()).getTravelCriteria().isCarpoolingVehicle();
        }

        mCommuteDays = new ArrayList<>();
        if (User.get(getActivity()).getCommuteDays() != null &&
             User.get(getActivity()).getCommuteDays().size() > 0) {
            mCommuteDays.addAll(User.get(getActivity()).getCommuteDays());
        }

        if (mOrganization != null && mOrganization.getOrganizationId() > 0) {
            mOrganization.fetchDetails(getActivity());
        }
        else {
            finishLoadingProfile();
        }
    }

    public void finishLoadingProfile () {
        mFetchingProfile = false;

        mSwipeRefreshLayout.setRefreshing(false);

        updateSectionsAndTitle();
        updateOptionsMenu();
        updateUI();

        if (mGotoUsername) {
            mGotoUsername = false;
            gotoListItem(2);
        } else if (mGotoFirstName) {
            mGotoFirstName = false;
            gotoListItem(3);
        } else if (mGotoLastName) {
            mGotoLastName = false;
            gotoListItem(4);
        } else if (mGotoGender) {
            mGotoGender = false;
            gotoListItem(5);
        } else if (mGotoSmoker) {
            mGotoSmoker = false;
            gotoListItem(6);
        } else if (mGotoTimeZone) {
            mGotoTimeZone = false;
            gotoListItem(9);
        } else if (mGotoHomeAddress) {
            mGotoHomeAddress = false;
            gotoListItem(11);
        } else if (mGotoOrgName) {
            mGotoOrgName = false;
            gotoListItem(13);
        } else if (mGotoOrgWebsite) {
            mGotoOrgWebsite = false;
            gotoListItem(15);
        } else if (mGotoOrgAddress) {
            mGotoOrgAddress = false;
            gotoListItem(19);
        } else if (mGotoBaseline) {
            mGotoBaseline = false;
            gotoListItem(22);
        } else if (mGotoDepartTime) {
            mGotoDepartTime = false;
            gotoListItem(24);
        } else if (mGotoReturnTime) {
            mGotoReturnTime = false;
            gotoListItem(25);
        } else if (mGotoTravelCriteria) {
            mGotoTravelCriteria = false;
            gotoListItem(26);
        } else if (mGotoAboutMe) {
            mGotoAboutMe = false;
            gotoListItem(8);
        } else if (mGotoLanguages) {
            mGotoLanguages = false;
            gotoListItem(7);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetProfileMessage(User.FailedToGetProfileMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);

        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15  Oops");
            builder.setMessage("Sorry, we couldn't download your profile. Please check your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,int id) {
                    dismissFragment();
                }
            });
            mCurrentAlertDialog = builder.create();
            mCurrentAlertDialog.show();
        }
    }

    private CommuteTime commuteTimeForMinutes (int minutes) {
        for (CommuteTime commuteTime : mCommuteTimes) {
            if (commuteTime.getTime() == minutes) {
                return commuteTime;
            }
        }

        return null;
    }

    private void configureGeneralTitle (TextView labelTextView) {
        configureTitle((int)Device.scaledDimension(105.0f), labelTextView);
    }

    private void configureHomeTitle (TextView labelTextView) {
        configureTitle((int)Device.scaledDimension(70.0f), labelTextView);
    }

    private void configureOrgTitle (TextView labelTextView) {
        configureTitle((int)Device.scaledDimension(75.0f), labelTextView);
    }

    private void configureCommuteTitle (TextView labelTextView) {
        configureTitle((int)Device.scaledDimension(110.0f), labelTextView);
    }

    private void configureTitle (int width, TextView labelTextView) {
        ViewGroup.LayoutParams layoutParams = labelTextView.getLayoutParams();
        layoutParams.width = width;
        labelTextView.setLayoutParams(layoutParams);
        labelTextView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
    }

    private void configureButtonPadding (TextView buttonTextView) {
        buttonTextView.setPadding((int)Device.scaledDimension(6.0f), 0, 0, 0);
    }
}
