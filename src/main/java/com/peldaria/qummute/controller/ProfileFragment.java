package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.BaselineCommute;
import com.peldaria.qummute.model.BaselineCommuteDays;
import com.peldaria.qummute.model.BaselineCommuteMode;
import com.peldaria.qummute.model.CarpoolingRole;
import com.peldaria.qummute.model.CommuteTime;
import com.peldaria.qummute.model.CommuteTimes;
import com.peldaria.qummute.model.Gender;
import com.peldaria.qummute.model.Language;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.MatchPreference;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.Organizations;
import com.peldaria.qummute.model.TimeZone;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends BaseFragment {
    //region CONSTANTS
    private static final String TAG = "QM_ProfileFragment";

    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    private static final int ERROR_USERNAME_BLANK = 1;
    private static final int ERROR_USERNAME_INVALID = 2;
    private static final int ERROR_FIRST_NAME_BLANK = 3;
    private static final int ERROR_FIRST_NAME_INVALID = 4;
    private static final int ERROR_LAST_NAME_BLANK = 5;
    private static final int ERROR_LAST_NAME_INVALID = 6;
    private static final int ERROR_GENDER_NOT_SELECTED = 7;
    private static final int ERROR_SMOKER_NOT_SELECTED = 8;
    private static final int ERROR_HOME_ADDRESS = 9;
    private static final int ERROR_BASELINE_MODE_NOT_SELECTED = 10;
    private static final int ERROR_BASELINE_DAYS_NOT_SELECTED = 11;
    private static final int ERROR_LEAVE_TIME_NOT_SELECTED = 12;
    private static final int ERROR_RETURN_TIME_NOT_SELECTED = 13;
    private static final int ERROR_ORG_ADDRESS = 14;
    private static final int ERROR_ORG_SUBGROUP = 15;
    private static final int ERROR_ORG_AFFILIATION = 16;
    private static final int ERROR_ORG_VERIFY_STATUS = 17;
    private static final int ERROR_ORG_WEBSITE = 18;
    private static final int ERROR_ABOUT_ME = 19;
    private static final int ERROR_MODE_RIDESHARE_NOT_SELECTED = 20;
    private static final int ERROR_MODE_BIKE_NOT_SELECTED = 21;
    private static final int ERROR_MODE_WALK_NOT_SELECTED = 22;
    private static final int ERROR_MODE_TRANSIT_NOT_SELECTED = 23;

    private static final int RECYCLER_VIEW_TYPE_HEADER_GENERAL = 51;
    private static final int RECYCLER_VIEW_TYPE_USERNAME = 52;
    private static final int RECYCLER_VIEW_TYPE_FIRST_NAME = 53;
    private static final int RECYCLER_VIEW_TYPE_LAST_NAME = 54;
    private static final int RECYCLER_VIEW_TYPE_GENDER = 55;
    private static final int RECYCLER_VIEW_TYPE_SMOKER = 56;
    private static final int RECYCLER_VIEW_TYPE_LANGUAGES = 57;
    private static final int RECYCLER_VIEW_TYPE_ABOUT_ME = 58;

    private static final int RECYCLER_VIEW_TYPE_TIME_ZONE = 59;
    private static final int RECYCLER_VIEW_TYPE_HEADER_HOME = 60;
    private static final int RECYCLER_VIEW_TYPE_HOME_ADDRESS = 61;
    private static final int RECYCLER_VIEW_TYPE_HOME_MAP = 62;

    private static final int RECYCLER_VIEW_TYPE_HEADER_ORG = 63;
    private static final int RECYCLER_VIEW_TYPE_ORG_NAME = 64;
    private static final int RECYCLER_VIEW_TYPE_ORG_WEBSITE = 65;
    private static final int RECYCLER_VIEW_TYPE_ORG_SUBGROUP = 66;
    private static final int RECYCLER_VIEW_TYPE_ORG_AFFILIATION = 67;
    private static final int RECYCLER_VIEW_TYPE_ORG_VERIFY_STATUS = 68;
    private static final int RECYCLER_VIEW_TYPE_ORG_ADDRESS = 69;
    private static final int RECYCLER_VIEW_TYPE_ORG_MAP = 70;

    private static final int RECYCLER_VIEW_TYPE_HEADER_COMMUTE = 71;
    private static final int RECYCLER_VIEW_TYPE_BASELINE = 72;
    private static final int RECYCLER_VIEW_TYPE_COMMUTE_DAYS = 73;
    private static final int RECYCLER_VIEW_TYPE_LEAVE_TIME = 74;
    private static final int RECYCLER_VIEW_TYPE_RETURN_TIME = 75;
    private static final int RECYCLER_VIEW_TYPE_MEMBERS = 76;
    private static final int RECYCLER_VIEW_TYPE_MODES = 77;
    private static final int RECYCLER_VIEW_TYPE_CARPOOLING_ROLE = 78;
    private static final int RECYCLER_VIEW_TYPE_CARPOOLING_VEHICLE = 79;
    private static final int RECYCLER_VIEW_TYPE_HEADER_SAVE = 80;
    private static final int RECYCLER_VIEW_TYPE_SAVE = 81;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 82;

    private static final int LIST_ITEM_HEADER_GENERAL = 1;
    private static final int LIST_ITEM_USERNAME = 2;
    private static final int LIST_ITEM_FIRST_NAME = 3;
    private static final int LIST_ITEM_LAST_NAME = 4;
    private static final int LIST_ITEM_GENDER = 5;
    private static final int LIST_ITEM_SMOKER = 6;
    private static final int LIST_ITEM_LANGUAGES = 7;
    private static final int LIST_ITEM_ABOUT_ME = 8;

    private static final int LIST_ITEM_TIME_ZONE = 9;
    private static final int LIST_ITEM_HEADER_HOME = 10;
    private static final int LIST_ITEM_HOME_ADDRESS = 11;
    private static final int LIST_ITEM_HOME_MAP = 12;

    private static final int LIST_ITEM_HEADER_ORG = 13;
    private static final int LIST_ITEM_ORG_NAME = 14;
    private static final int LIST_ITEM_ORG_WEBSITE = 15;
    private static final int LIST_ITEM_ORG_SUBGROUP = 16;
    private static final int LIST_ITEM_ORG_AFFILIATION = 17;
    private static final int LIST_ITEM_ORG_VERIFY_STATUS = 18;
    private static final int LIST_ITEM_ORG_ADDRESS = 19;
    private static final int LIST_ITEM_ORG_MAP = 20;

    private static final int LIST_ITEM_HEADER_COMMUTE = 21;
    private static final int LIST_ITEM_BASELINE = 22;
    private static final int LIST_ITEM_COMMUTE_DAYS = 23;
    private static final int LIST_ITEM_LEAVE_TIME = 24;
    private static final int LIST_ITEM_RETURN_TIME = 25;
    private static final int LIST_ITEM_MEMBERS = 26;
    private static final int LIST_ITEM_MODES = 27;
    private static final int LIST_ITEM_CARPOOLING_ROLE = 28;
    private static final int LIST_ITEM_CARPOOLING_VEHICLE = 29;

    private static final int LIST_ITEM_HEADER_SAVE = 30;
    private static final int LIST_ITEM_SAVE = 31;

    private static final int LIST_ITEM_FOOTER = 32;

    private static final String ARGUMENT_GOTO_USERNAME = "goto_username";
    private static final String ARGUMENT_GOTO_FIRST_NAME = "goto_first_name";
    private static final String ARGUMENT_GOTO_LAST_NAME = "goto_last_name";
    private static final String ARGUMENT_GOTO_GENDER = "goto_gender";
    private static final String ARGUMENT_GOTO_SMOKER = "goto_smoker";
    private static final String ARGUMENT_GOTO_TIMEZONE = "goto_timezone";
    private static final String ARGUMENT_GOTO_HOME_ADDRESS = "goto_home_address";
    private static final String ARGUMENT_GOTO_ORG_NAME = "goto_org_name";
    private static final String ARGUMENT_GOTO_ORG_WEBSITE = "goto_org_website";
    private static final String ARGUMENT_GOTO_ORG_ADDRESS = "goto_org_address";
    private static final String ARGUMENT_GOTO_BASELINE = "goto_baseline";
    private static final String ARGUMENT_GOTO_DEPART_TIME = "goto_depart_time";
    private static final String ARGUMENT_GOTO_RETURN_TIME = "goto_return_time";
    private static final String ARGUMENT_GOTO_TRAVEL_CRITERIA = "goto_travel_criteria";
    private static final String ARGUMENT_GOTO_ABOUT_ME = "goto_about_me";
    private static final String ARGUMENT_GOTO_LANGUAGES = "goto_languages";
    //endregion

    private class FooterViewHolder extends ProfileViewHolder {

        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_footer);

            itemView.setClickable(false);
        }

        private void bind(int title) {
            super.bind(title);
        }
    }

    private class HeaderViewHolder extends ProfileViewHolder {

        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int title) {
            super(layoutInflater, parent, R.layout.list_item_header);

            mTitleTextView = itemView.findViewById(R.id.list_header_textview);

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);

            switch (title) {
                case LIST_ITEM_HEADER_GENERAL : mTitleTextView.setText("General"); break;
                case LIST_ITEM_HEADER_HOME : mTitleTextView.setText("Home"); break;
                case LIST_ITEM_HEADER_ORG : mTitleTextView.setText("Organization"); break;
                case LIST_ITEM_HEADER_COMMUTE : mTitleTextView.setText("Commute"); break;
                case LIST_ITEM_HEADER_SAVE : mTitleTextView.setText(""); break;
            }
        }

        private void bind(int title) {
            super.bind(title);
        }
    }

    private class ButtonViewHolder extends ProfileViewHolder {

        private Button mButton;

        private ButtonViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int title) {
            super(layoutInflater, parent, R.layout.list_item_button);

            mButton = itemView.findViewById(R.id.button);

            itemView.setClickable(false);
            mButton.setClickable(true);

            switch (title) {
                case LIST_ITEM_SAVE :
                    mButton.setText("Save");
                    if (getActivity() != null) {
                        mButton.setBackgroundColor(getActivity().getResources().getColor(R.color.colorSecondary));
                    }
                    mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkToSave();
                        }
                    });
            }
        }

        private void bind(int title) {
            super.bind(title);
        }
    }

    //region BUNDLE
    private Bundle mSavedInstanceState;
    //endregion

    //region VIEWS
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar mRecyclerProgressBar;
    private RecyclerView mRecyclerView;
    private TextView mEmptyListTextView;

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

    private HeaderViewHolder mHeaderOrgView;
    private TitleTextButtonImageViewHolder mOrgNameView;
    private TitleTextButtonViewHolder mOrgWebsiteView;
    private TitleSpinnerViewHolder mOrgSubgroupView;
    private TitleSpinnerViewHolder mOrgAffiliationView;
    private TitleTextButtonViewHolder mOrgVerifyStatusView;
    private TitleTextButtonViewHolder mOrgAddressView;
    private MapView mOrgMapView;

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

    private MenuItem mSaveMenuItem;
    //endregion

    //region LISTS
    private List<Integer> mListItems;
    private List<CommuteTime> mCommuteTimes;
    private List<Integer> mCommuteDays;
    private List<Gender> mGenders;
    private List<CarpoolingRole> mCarpoolingRoles;
    private List<Language> mLanguages;

    private Organizations mDuplicateOrgs;
    //endregion

    //region ADAPTERS
    private ProfileAdapter mAdapter;
    //endregion

    //region MODELS
    private BaselineCommute mBaselineCommute;
    private BaselineCommuteMode mBaselineCommuteMode;
    private BaselineCommuteDays mBaselineCommuteDays;
    private CommuteTime mLeaveTime;
    private CommuteTime mReturnTime;
    private MatchPreference mMatchPreference;
    private CarpoolingRole mCarpoolingRole;
    //endregion

    //region FLAGS
    private boolean mFragmentAnimating;

    private boolean mFetchingProfile;

    private boolean mGotoUsername;
    private boolean mGotoFirstName;
    private boolean mGotoLastName;
    private boolean mGotoGender;
    private boolean mGotoSmoker;
    private boolean mGotoTimeZone;
    private boolean mGotoHomeAddress;
    private boolean mGotoOrgName;
    private boolean mGotoOrgWebsite;
    private boolean mGotoOrgAddress;
    private boolean mGotoBaseline;
    private boolean mGotoDepartTime;
    private boolean mGotoReturnTime;
    private boolean mGotoTravelCriteria;
    private boolean mGotoAboutMe;
    private boolean mGotoLanguages;

    private boolean mChangingHomeLocation;
    private boolean mChangingOrgLocation;

    private boolean mSelectedDuplicateOrg;

    private boolean mShowedBaselineClarification;
    //endregion

    //region USER INFORMATION
    private Organization mOrganization;
    private TimeZone mTimeZone;
    private Location mHome;
    private Marker mHomeMarker;
    private Marker mOrgMarker;
    private MapViewHolder mHomeMapViewHolder;
    private MapViewHolder mOrgMapViewHolder;
    //endregion

    //region DIALOGS
    private AlertDialog mWarnIfNoOrgDialog;
    private AlertDialog mOrgWebsiteDialog;

    private AlertDialog mCurrentAlertDialog;
    private AlertDialog mAddEmailDialog;
    private AlertDialog mOrgLocationDialog;
    //endregion


    private String mUsername;
    private String mFirstName;
    private String mLastName;
    private int mGender;
    private int mSmokes;
    private String mSelectLabel;
    private CalloutView mCalloutError;
    private boolean mRefreshAdapter;

    private BaseEditText mOrgWebsiteEditText;
    private String mEnteredSecondaryEmail;
    private EditText mAddEmailEditText;
    private boolean mWalk;
    private boolean mBike;
    private boolean mRideshare;
    private boolean mTransit;
    private boolean mCarpoolingVehicle;
    private int mMatchPreferenceGender;
    private int mMatchPreferenceSmoking;
    private boolean mGettingDuplicateOrgs;

    private String mAboutMe;

    private BottomSheetDialog mOrganizationOptionsDialog;
    private AlertDialog mOrgInfoDialog;
    private BottomSheetDialog mOrgWebsiteOptionsDialog;

    private boolean mFetchingOrgDetails;
    private SystemActivityDialog mSystemActivityDialog;
    private AlertDialog mTripProfilesDialog;
    private AlertDialog mVehicleInfoDialog;

    private AlertDialog mLeaveTimeInfoDialog;
    private AlertDialog mReturnTimeInfoDialog;

    public static ProfileFragment newInstance(boolean gotoUsername,
                                              boolean gotoFirstName,
                                              boolean gotoLastName,
                                              boolean gotoGender,
                                              boolean gotoSmoker,
                                              boolean gotoTimeZone,
                                              boolean gotoHomeAddress,
                                              boolean gotoOrgName,
                                              boolean gotoOrgWebsite,
                                              boolean gotoOrgAddress,
                                              boolean gotoBaseline,
                                              boolean gotoDepartTime,
                                              boolean gotoReturnTime,
                                              boolean gotoTravelCriteria,
                                              boolean gotoAboutMe,
                                              boolean gotoLanguages) {
        // create an Arguments object to communicate with this Fragment
        Bundle arguments = new Bundle();
        // store the goto flags into the Arguments
        arguments.putBoolean(ARGUMENT_GOTO_USERNAME, gotoUsername);
        arguments.putBoolean(ARGUMENT_GOTO_FIRST_NAME, gotoFirstName);
        arguments.putBoolean(ARGUMENT_GOTO_LAST_NAME, gotoLastName);
        arguments.putBoolean(ARGUMENT_GOTO_GENDER, gotoGender);
        arguments.putBoolean(ARGUMENT_GOTO_SMOKER, gotoSmoker);
        arguments.putBoolean(ARGUMENT_GOTO_TIMEZONE, gotoTimeZone);
        arguments.putBoolean(ARGUMENT_GOTO_HOME_ADDRESS, gotoHomeAddress);
        arguments.putBoolean(ARGUMENT_GOTO_ORG_NAME, gotoOrgName);
        arguments.putBoolean(ARGUMENT_GOTO_ORG_WEBSITE, gotoOrgWebsite);
        arguments.putBoolean(ARGUMENT_GOTO_ORG_ADDRESS, gotoOrgAddress);
        arguments.putBoolean(ARGUMENT_GOTO_BASELINE, gotoBaseline);
        arguments.putBoolean(ARGUMENT_GOTO_DEPART_TIME, gotoDepartTime);
        arguments.putBoolean(ARGUMENT_GOTO_RETURN_TIME, gotoReturnTime);
        arguments.putBoolean(ARGUMENT_GOTO_TRAVEL_CRITERIA, gotoTravelCriteria);
        arguments.putBoolean(ARGUMENT_GOTO_ABOUT_ME, gotoAboutMe);
        arguments.putBoolean(ARGUMENT_GOTO_LANGUAGES, gotoLanguages);

        // create and initialize a new instance of this Fragment and pass it the Arguments
        ProfileFragment profileFragment = new ProfileFragment();
        profileFragment.setArguments(arguments);
        // return the initialized Fragment
        return profileFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            mGotoUsername = arguments.getBoolean(ARGUMENT_GOTO_USERNAME);
            mGotoFirstName = arguments.getBoolean(ARGUMENT_GOTO_FIRST_NAME);
            mGotoLastName = arguments.getBoolean(ARGUMENT_GOTO_LAST_NAME);
            mGotoGender = arguments.getBoolean(ARGUMENT_GOTO_GENDER);
            mGotoSmoker = arguments.getBoolean(ARGUMENT_GOTO_SMOKER);
            mGotoTimeZone = arguments.getBoolean(ARGUMENT_GOTO_TIMEZONE);
            mGotoHomeAddress = arguments.getBoolean(ARGUMENT_GOTO_HOME_ADDRESS);
            mGotoOrgName = arguments.getBoolean(ARGUMENT_GOTO_ORG_NAME);
            mGotoOrgWebsite = arguments.getBoolean(ARGUMENT_GOTO_ORG_WEBSITE);
            mGotoOrgAddress = arguments.getBoolean(ARGUMENT_GOTO_ORG_ADDRESS);
            mGotoBaseline = arguments.getBoolean(ARGUMENT_GOTO_BASELINE);
            mGotoDepartTime = arguments.getBoolean(ARGUMENT_GOTO_DEPART_TIME);
            mGotoReturnTime = arguments.getBoolean(ARGUMENT_GOTO_RETURN_TIME);
            mGotoTravelCriteria = arguments.getBoolean(ARGUMENT_GOTO_TRAVEL_CRITERIA);
            mGotoAboutMe = arguments.getBoolean(ARGUMENT_GOTO_ABOUT_ME);
            mGotoLanguages = arguments.getBoolean(ARGUMENT_GOTO_LANGUAGES);
        }

        mListItems = new ArrayList<>();
        mCommuteTimes = CommuteTimes.commuteTimes();

        mMatchPreference = new MatchPreference();
        mSelectLabel = "select";

        mGenders = new ArrayList<>();
        mGenders.add(new Gender("Female", 3));
        mGenders.add(new Gender("Male", 2));
        mGenders.add(new Gender("Non-binary", 4));
        mGenders.add(new Gender("Prefer not to say", 5));

        mCarpoolingRoles = new ArrayList<>();
        mCarpoolingRoles.add(new CarpoolingRole("I'll drive or ride", 1));
        mCarpoolingRoles.add(new CarpoolingRole("I need a ride", 2));
        mCarpoolingRoles.add(new CarpoolingRole("I'll only drive", 3));
    }

}
