/*
 * Runs an editable profile form shown as one RecyclerView, whose rows come from a list of integer
 * item ids. When its view is created the fragment registers with EventBus and asks User for
 * contact info. The success message starts a profile refresh, and onGotProfileMessage copies the
 * saved values into this fragment's fields. finishLoadingProfile then builds the id list, attaches
 * the adapter and scrolls to any requested row; when the saved organization has a positive id, an
 * organization details fetch comes first. Edits change only these fields, through view holder
 * listeners or the public changed* methods, until saving runs checkToSave,
 * checkForAffectedTripProfiles, warnIfNoOrganization, checkOrgEmailVerify and saveProfile, whose
 * outcome returns as another EventBus message.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.BaselineCommute;
import com.peldaria.qummute.model.BaselineCommuteDays;
import com.peldaria.qummute.model.BaselineCommuteMode;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.CarpoolingRole;
import com.peldaria.qummute.model.Cobranding;
import com.peldaria.qummute.model.CommuteTime;
import com.peldaria.qummute.model.CommuteTimes;
import com.peldaria.qummute.model.ContactInfo;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.EmailVerify;
import com.peldaria.qummute.model.FormCheck;
import com.peldaria.qummute.model.Gender;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.Language;
import com.peldaria.qummute.model.Languages;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.LocationServices;
import com.peldaria.qummute.model.Locations;
import com.peldaria.qummute.model.MatchPreference;
import com.peldaria.qummute.model.Messages;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.OrganizationAffiliation;
import com.peldaria.qummute.model.OrganizationSubgroup;
import com.peldaria.qummute.model.Organizations;
import com.peldaria.qummute.model.Profile;
import com.peldaria.qummute.model.TimeZone;
import com.peldaria.qummute.model.TimeZones;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.BaseTextViewButton;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProfileFragment extends BaseFragment {
    //region CONSTANTS
    private static final String TAG = "QM_ProfileFragment";

    /**
     * Same value that getFragmentContainerType returns.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    /**
     * The show*Error methods pass literal numbers equal to these values to
     * mCalloutError.setCalloutTag, for example 1 for a blank username and 9 for a missing home
     * address. A callout that is already visible with the same tag is left as it is instead of
     * being rebuilt.
     */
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

    /**
     * Each view type is its list item id plus 50, for example LIST_ITEM_USERNAME 2 becomes 52. The
     * *_HOLDER constants below repeat these values, and getItemViewType returns them, so a type
     * must not collide with another row's type.
     */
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

    /**
     * The code below uses literal numbers equal to these ids, for example listItems.add(11) for
     * the home address row and gotoListItem(13) for the organization header. The header, save
     * button and footer ids are also declared again inside their view holder classes with the same
     * values.
     */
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

    /**
     * Bundle keys written by newInstance and read back in onCreate; each key carries one
     * scroll-to-row request.
     */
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

    //view holder types
    private static final int GENERAL_HEADER_HOLDER = 51;
    /**
     * getItemViewType returns these and onCreateViewHolder switches on them. A value reaching the
     * switch that isn't listed falls to the footer holder.
     */
    private static final int USERNAME_HOLDER = 52;
    private static final int FIRST_NAME_HOLDER = 53;
    private static final int LAST_NAME_HOLDER = 54;
    private static final int GENDER_HOLDER = 55;
    private static final int SMOKER_HOLDER = 56;
    private static final int LANGUAGES_HOLDER = 57;
    private static final int ABOUT_ME_HOLDER = 58;
    private static final int TIMEZONE_HOLDER = 59;

    private static final int HOME_HEADER_HOLDER = 60;
    private static final int HOME_ADDRESS_HOLDER = 61;
    private static final int HOME_MAP_HOLDER = 62;

    private static final int ORG_HEADER_HOLDER = 63;
    private static final int ORG_NAME_HOLDER = 64;
    private static final int ORG_WEBSITE_HOLDER = 65;
    private static final int ORG_SUBGROUP_HOLDER = 66;
    private static final int ORG_AFFILIATION_HOLDER = 67;
    private static final int ORG_VERIFY_STATUS_HOLDER = 68;
    private static final int ORG_ADDRESS_HOLDER = 69;
    private static final int ORG_MAP_HOLDER = 70;

    private static final int COMMUTE_HEADER_HOLDER = 71;
    private static final int BASELINE_HOLDER = 72;
    private static final int COMMUTE_DAYS_HOLDER = 73;
    private static final int LEAVE_TIME_HOLDER = 74;
    private static final int RETURN_TIME_HOLDER = 75;
    private static final int MATCH_PREFERENCE_HOLDER = 76;
    private static final int MODES_HOLDER = 77;
    private static final int CARPOOLING_ROLE_HOLDER = 78;
    private static final int CARPOOLING_VEHICLE_HOLDER = 79;

    private static final int SAVE_HEADER_HOLDER = 80;
    private static final int SAVE_HOLDER = 81;

    private static final int FOOTER_HOLDER = 82;
    //endregion

    //region BUNDLE
    private Bundle mSavedInstanceState;
    //endregion

    //region VIEWS
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Shown while User reports that the profile or contact info is still loading;
     * updateProgressBar decides its visibility.
     */
    private ProgressBar mRecyclerProgressBar;
    private RecyclerView mRecyclerView;
    private TextView mEmptyListTextView;

    /**
     * onCreateViewHolder creates each of these holders at most once and then hands back the same
     * object for its view type, so every row id has exactly one holder. The update* methods reach
     * rows through these fields and check them for null, because a row may not have been created
     * yet. onDestroyView clears them.
     */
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
    /**
     * Assigned in the MapViewHolder constructor for list item 12. The lifecycle callbacks forward
     * to it only when it is non-null, which is the case once the home map row has been created.
     */
    private MapView mHomeMapView;

    private HeaderViewHolder mHeaderOrgView;
    private TitleTextButtonImageViewHolder mOrgNameView;
    private TitleTextButtonViewHolder mOrgWebsiteView;
    private TitleSpinnerViewHolder mOrgSubgroupView;
    private TitleSpinnerViewHolder mOrgAffiliationView;
    private TitleTextButtonViewHolder mOrgVerifyStatusView;
    private TitleTextButtonViewHolder mOrgAddressView;
    /**
     * Assigned in the MapViewHolder constructor for list item 20, the organization map row.
     */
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

    /**
     * Assigned in onPrepareOptionsMenu; updateOptionsMenu uses it without a null check, so the
     * menu must have been prepared before that runs.
     */
    private MenuItem mSaveMenuItem;
    //endregion

    //region LISTS
    private List<Integer> mListItems;
    /**
     * Leave and return time spinner positions map straight onto indices of this list, with no
     * label row in front.
     */
    private List<CommuteTime> mCommuteTimes;
    /**
     * Commute days as integers; onGotProfileMessage replaces it with a fresh list and
     * changedCommuteDays can swap it for another list.
     */
    private List<Integer> mCommuteDays;
    /**
     * Spinner order is list order, not value order: index 0 Female has value 3, index 1 Male has
     * value 2. A value of 1 in mGender means no choice yet and is not in this list.
     */
    private List<Gender> mGenders;
    /**
     * Spinner position equals the index here; the role's value (1 to 3) is what gets saved.
     */
    private List<CarpoolingRole> mCarpoolingRoles;
    /**
     * Stays null until the loaded profile names at least one language id that Languages can
     * resolve, or until changedLanguages supplies a list.
     */
    private List<Language> mLanguages;

    /**
     * Created on first use in selectOrgLocation; holds the result of searching organizations by
     * website, which onGotOrganizationsMessage reads.
     */
    private Organizations mDuplicateOrgs;
    //endregion

    //region ADAPTERS
    private ProfileAdapter mAdapter;
    //endregion

    //region MODELS
    private BaselineCommute mBaselineCommute;
    /**
     * Stays null until the user picks a mode in the baseline row. checkToSave requires it only
     * while the baseline isn't set up, and saveProfile reads it only then.
     */
    private BaselineCommuteMode mBaselineCommuteMode;
    private BaselineCommuteDays mBaselineCommuteDays;
    /**
     * Null when the saved depart time matches no entry of mCommuteTimes, or no selection was made;
     * checkToSave treats null like "No preference".
     */
    private CommuteTime mLeaveTime;
    private CommuteTime mReturnTime;
    /**
     * Converts the match preference spinner position to a gender and smoking pair and back.
     */
    private MatchPreference mMatchPreference;
    private CarpoolingRole mCarpoolingRole;
    //endregion

    //region FLAGS
    private boolean mFragmentAnimating;

    /**
     * True from fetchContactInfo until finishLoadingProfile. It hides the Save menu item and makes
     * onGotOrgDetailsMessage finish the profile load instead of opening the location picker.
     */
    private boolean mFetchingProfile;

    /**
     * Scroll requests read from the arguments; finishLoadingProfile acts on the first one that is
     * true and clears it, so a later reload does not scroll again.
     */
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

    /**
     * Set before the location picker opens and cleared when a location is handed back;
     * isChangingHomeLocation and isChangingOrgLocation expose which one is in progress.
     */
    private boolean mChangingHomeLocation;
    private boolean mChangingOrgLocation;

    /**
     * Set by useDuplicateOrg while another fragment is on screen; onResume clears it and continues
     * with selectOrgLocation.
     */
    private boolean mSelectedDuplicateOrg;

    /**
     * Makes the typical-commute explanation dialog appear only once per fragment instance.
     */
    private boolean mShowedBaselineClarification;
    //endregion

    //region USER INFORMATION
    private Organization mOrganization;
    private TimeZone mTimeZone;
    /**
     * Working home location. It stays null when the saved home has no coordinates, in which case
     * checkToSave reports a home address error.
     */
    private Location mHome;
    /**
     * Created on the first map update that has a location, then moved or hidden instead of being
     * recreated.
     */
    private Marker mHomeMarker;
    private Marker mOrgMarker;
    private MapViewHolder mHomeMapViewHolder;
    private MapViewHolder mOrgMapViewHolder;
    //endregion

    //region DIALOGS
    private AlertDialog mWarnIfNoOrgDialog;
    /**
     * Built once on first use and shown again later; only the edit text's contents are reset for
     * each showing.
     */
    private AlertDialog mOrgWebsiteDialog;

    /**
     * Whichever alert was shown last; onPause dismisses it if it is still showing.
     */
    private AlertDialog mCurrentAlertDialog;
    private AlertDialog mAddEmailDialog;
    private AlertDialog mOrgLocationDialog;
    //endregion


    private String mUsername;
    private String mFirstName;
    private String mLastName;
    /**
     * Gender value; 1 means nothing chosen and makes GenderSpinnerAdapter show the select label
     * row first.
     */
    private int mGender;
    /**
     * 3 means smoker and 2 non-smoker; any other value fails the smoker check in checkToSave.
     */
    private int mSmokes;
    /**
     * Label text for the first row of spinners that have nothing selected.
     */
    private String mSelectLabel;
    /**
     * One callout is reused for every validation message; its tag records which message it
     * currently shows.
     */
    private CalloutView mCalloutError;
    /**
     * Set when updateAdapter runs while the entry animation is playing; onAnimationEnd then calls
     * updateAdapter again.
     */
    private boolean mRefreshAdapter;

    /**
     * Belongs to mOrgWebsiteDialog and is created with it; changedOrgWebsite reads its text.
     */
    private BaseEditText mOrgWebsiteEditText;
    /**
     * The email last submitted from the add-email dialog, quoted in the error dialogs when saving
     * it fails.
     */
    private String mEnteredSecondaryEmail;
    private EditText mAddEmailEditText;
    /**
     * Mode answers from the travel criteria, changed by the modes row radio groups and sent back
     * with the profile.
     */
    private boolean mWalk;
    private boolean mBike;
    private boolean mRideshare;
    private boolean mTransit;
    private boolean mCarpoolingVehicle;
    /**
     * Match preference gender and smoking values, set from the saved travel criteria and from the
     * members spinner.
     */
    private int mMatchPreferenceGender;
    private int mMatchPreferenceSmoking;
    /**
     * Lets onGotOrganizationsMessage ignore organization lists this fragment didn't ask for.
     */
    private boolean mGettingDuplicateOrgs;

    /**
     * Set to an empty string when the saved profile has none, so the about me row shows its
     * placeholder.
     */
    private String mAboutMe;

    /**
     * Both bottom sheets are built once and hidden, not dismissed, after an option is tapped.
     */
    private BottomSheetDialog mOrganizationOptionsDialog;
    private AlertDialog mOrgInfoDialog;
    private BottomSheetDialog mOrgWebsiteOptionsDialog;

    /**
     * Tells onGotOrgDetailsMessage that the reply belongs to the organization location flow rather
     * than the initial load.
     */
    private boolean mFetchingOrgDetails;
    private SystemActivityDialog mSystemActivityDialog;
    /**
     * Rebuilt each time checkForAffectedTripProfiles shows it; the clickable spans close it.
     */
    private AlertDialog mTripProfilesDialog;
    private AlertDialog mVehicleInfoDialog;

    /**
     * Info dialogs for the time rows, built on the first tap of their icon.
     */
    private AlertDialog mLeaveTimeInfoDialog;
    private AlertDialog mReturnTimeInfoDialog;

    /**
     * Packs the sixteen scroll flags into the fragment's arguments, which the framework restores
     * with the fragment. finishLoadingProfile acts on at most one of them, checking them in its
     * own order, for example gotoUsername before gotoLanguages.
     */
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
        // Arguments must be set before the fragment is added; onCreate reads them.
        profileFragment.setArguments(arguments);
        // return the initialized Fragment
        return profileFragment;
    }

    /**
     * Reads the scroll flags and builds the fixed gender and carpooling role lists before any view
     * exists. The views and adapters created later depend on these lists being present.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment created without newInstance has no arguments, and every scroll flag then
        // stays false.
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
        // The time spinners and commuteTimeForMinutes both use this one list, so their indices
        // agree.
        mCommuteTimes = CommuteTimes.commuteTimes();

        mMatchPreference = new MatchPreference();
        mSelectLabel = "select";

        // The second argument is the stored value. Spinner position and value differ, so code must
        // map through this list, never use a position as a value.
        mGenders = new ArrayList<>();
        mGenders.add(new Gender("Female", 3));
        mGenders.add(new Gender("Male", 2));
        mGenders.add(new Gender("Non-binary", 4));
        mGenders.add(new Gender("Prefer not to say", 5));

        // The carpooling role spinner shows these in this order, and its position indexes this
        // list directly.
        mCarpoolingRoles = new ArrayList<>();
        mCarpoolingRoles.add(new CarpoolingRole("I'll drive or ride", 1));
        mCarpoolingRoles.add(new CarpoolingRole("I need a ride", 2));
        mCarpoolingRoles.add(new CarpoolingRole("I'll only drive", 3));
    }

    /**
     * Inflates the shared recycler layout and starts the load chain. EventBus registration happens
     * here and is undone in onDestroyView, so handlers run only while the view exists.
     */
    @Override
    public View onCreateView (LayoutInflater layoutInflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Registration must come before fetchContactInfo, or a reply could arrive with no
        // subscriber to receive it.
        EventBus.getDefault().register(this);

        // Kept for MapView.onCreate, which runs later inside the MapViewHolder constructor.
        mSavedInstanceState = savedInstanceState;

        View view = layoutInflater.inflate(
                R.layout.fragment_recyclerview,
                container,
                false);

        matchActivityBackgroundColor(view);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // positionCompletelyVisible and gotoListItem cast the layout manager to
        // LinearLayoutManager, so it must stay a LinearLayoutManager.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A new refresh starts only when User is not already loading a profile. If
                        // a load is running and the progress bar is visible, the swipe indicator
                        // is stopped at once, since the progress bar already shows the activity.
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
        // Visible from the start; updateProgressBar hides it once User reports no profile or
        // contact info loading.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        mCalloutError = new CalloutView(getActivity(), 1);

        // Without this call the framework would not call onCreateOptionsMenu and
        // onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        // First step of the chain: contact info, then profile, then optional organization details,
        // then finishLoadingProfile.
        fetchContactInfo();

        return view;
    }

    /**
     * Wraps the entry animation so mFragmentAnimating is true while it plays. updateAdapter waits
     * for it, so the adapter is first attached once the fragment has finished moving.
     */
    @Override
    public Animation onCreateAnimation (final int transit, final boolean enter, final int nextAnim) {
        // A nextAnim of 0 means no animation resource, and the default handling is used.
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
                    // Attaches the adapter that updateAdapter deferred during the animation.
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
        // The menu resource holds one item, which onPrepareOptionsMenu turns into Save.
        menuInflater.inflate(R.menu.single_option, menu);
    }

    @Override
    public void onPrepareOptionsMenu (final Menu menu) {

        // Save
        mSaveMenuItem = menu.findItem(R.id.menu_item1); // menu_item1 defined in single_option.xml
        // Turns the single menu item into a text-only Save action.
        mSaveMenuItem.setTitle("Save");
        mSaveMenuItem.setIcon(null);

        // Hides and disables Save while the profile is loading, so nothing half-loaded can be
        // saved.
        updateOptionsMenu();

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Save from the menu runs the same validation path as the Save button row. Returning false for
     * other items lets other handlers deal with them.
     */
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

    /**
     * Each MapView needs its lifecycle calls forwarded from the host; the null checks skip maps
     * whose rows were never created.
     */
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

        // Refreshes the progress bar and rebinds all rows with the current field values.
        updateUI();

        // useDuplicateOrg sets the flag while the duplicate list is on screen. Coming back here
        // resumes the organization location step with the adopted organization.
        if (mSelectedDuplicateOrg) {
            mSelectedDuplicateOrg = false;
            selectOrgLocation();
        }
    }

    /**
     * Hides the activity dialog and the error callout, and dismisses any alert still showing, so
     * none of them outlives the paused screen.
     */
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

    /**
     * Forwards onStart to both maps when they exist.
     */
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

    /**
     * Forwards onStop to both maps when they exist.
     */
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

    /**
     * Both maps receive the same outState bundle.
     */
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

    /**
     * Forwards the low memory signal to both maps.
     */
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

    /**
     * A NullPointerException from either map's onDestroy is logged and ignored, so the other map
     * still gets its call.
     */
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

    /**
     * Drops every cached holder. The next view starts without holders, onCreateViewHolder builds
     * new ones for the new RecyclerView, and updateAdapter reattaches the kept adapter because the
     * new RecyclerView has none.
     */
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

        // Dismissed here because it was created against the activity in onCreateView.
        mSystemActivityDialog.dismiss();

        // Matches the register call in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Marks loading and asks User for contact info; onGotUserContactInfoMessage or
     * onFailedToGetUserContactInfoMessage continues.
     */
    private void fetchContactInfo () {
        mFetchingProfile = true;
        User.get(getActivity()).fetchContactInfo(getActivity());
    }

    /**
     * Contact info arrived, so the profile itself is requested next. The same message also arrives
     * after a save, when onChangedProfileMessage fetches contact info, and then starts a profile
     * reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserContactInfoMessage(User.GotUserContactInfoMessage message) {
        fetchProfile();
    }

    /**
     * Shows the profile failure dialog. The handler ignores its parameter, so passing null is
     * enough.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserContactInfoMessage(User.FailedToGetUserContactInfoMessage message) {
        onFailedToGetProfileMessage(null);
    }

    /**
     * Second step of the initial load; the reply comes back as GotProfileMessage or
     * FailedToGetProfileMessage.
     */
    private void fetchProfile () {
        mFetchingProfile = true;
        User.get(getActivity()).refreshProfile(getActivity());
    }

    /**
     * Used by pull-to-refresh; it makes the same User call as fetchProfile.
     */
    private void refreshProfile () {
        mFetchingProfile = true;
        User.get(getActivity()).refreshProfile(getActivity());
    }

    /**
     * Copies the saved profile from User into this fragment's working fields. Everything edited
     * later starts from these values, and checkToSave and saveProfile read them back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotProfileMessage(User.GotProfileMessage message) {

        mUsername = User.get(getActivity()).getUserName();
        mFirstName = User.get(getActivity()).getFirstName();
        mLastName = User.get(getActivity()).getLastName();
        mGender = User.get(getActivity()).getGender();
        mSmokes = User.get(getActivity()).getSmokes();

        // Language ids that Languages cannot resolve are dropped. With no ids at all, mLanguages
        // keeps whatever value it had before.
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

        // The saved home is taken only when it has coordinates, so a home without them leaves
        // mHome null and the form asks for an address.
        if (User.get(getActivity()).getHome() != null &&
            User.get(getActivity()).getHome().haveLatitudeAndLongitude()) {
            // A separate Location is built from the saved home, so mHome can be reassigned without
            // touching the reference User holds.
            mHome = new Location(User.get(getActivity()).getHome());
        }

        if (User.get(getActivity()).getOrganization() != null) {
            // The working organization is a separate object built from the saved one; saveProfile
            // compares the two through orgChanged.
            mOrganization = new Organization(User.get(getActivity()).getOrganization());
        }

        // Depart and return minutes are turned back into entries of mCommuteTimes; a value with no
        // entry gives null.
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

        // The role stays null when the saved role value matches none of the three entries in
        // mCarpoolingRoles.
        if (User.get(getActivity()).getTravelCriteria() != null) {
            for (CarpoolingRole role : mCarpoolingRoles) {
                if (role.getValue() == User.get(getActivity()).getTravelCriteria().getCarpoolingRole()) {
                    mCarpoolingRole = role;
                    break;
                }
            }

            mCarpoolingVehicle = User.get(getActivity()).getTravelCriteria().isCarpoolingVehicle();
        }

        // Always a fresh list, so later edits don't change the list User returned.
        mCommuteDays = new ArrayList<>();
        if (User.get(getActivity()).getCommuteDays() != null &&
             User.get(getActivity()).getCommuteDays().size() > 0) {
            mCommuteDays.addAll(User.get(getActivity()).getCommuteDays());
        }

        // An organization with a positive id has its details fetched first. onGotOrgDetailsMessage
        // then calls finishLoadingProfile because mFetchingProfile is still true. Otherwise
        // loading finishes right away.
        if (mOrganization != null && mOrganization.getOrganizationId() > 0) {
            mOrganization.fetchDetails(getActivity());
        }
        else {
            finishLoadingProfile();
        }
    }

    /**
     * The flag is cleared first so updateOptionsMenu shows Save. updateSectionsAndTitle must fill
     * mListItems before updateUI, since updateAdapter does nothing with an empty list.
     */
    public void finishLoadingProfile () {
        mFetchingProfile = false;

        mSwipeRefreshLayout.setRefreshing(false);

        updateSectionsAndTitle();
        updateOptionsMenu();
        updateUI();

        // Only the first true flag in this chain scrolls. A target row that isn't in the list,
        // such as 15 when no organization is chosen, makes positionForListItem return 0, so the
        // list scrolls to the top.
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

    /**
     * Stops the swipe indicator and offers only OK, which closes the fragment, since there is no
     * profile to edit.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetProfileMessage(User.FailedToGetProfileMessage message) {
        mSwipeRefreshLayout.setRefreshing(false);

        // The activity is null once the fragment is detached, and the dialog is then skipped.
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

    /**
     * Linear search on getTime. For example, 480 returns the entry whose time is 480, or null when
     * no entry has that time.
     */
    private CommuteTime commuteTimeForMinutes (int minutes) {
        for (CommuteTime commuteTime : mCommuteTimes) {
            if (commuteTime.getTime() == minutes) {
                return commuteTime;
            }
        }

        return null;
    }

    /**
     * Each section gives its labels one fixed width so the values in that section line up. The
     * width goes through Device.scaledDimension, for example 105 for the general section.
     */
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

    /**
     * Replaces the label's layout width with the given pixel value and aligns its text by gravity.
     */
    private void configureTitle (int width, TextView labelTextView) {
        ViewGroup.LayoutParams layoutParams = labelTextView.getLayoutParams();
        layoutParams.width = width;
        labelTextView.setLayoutParams(layoutParams);
        labelTextView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
    }

    /**
     * Adds a small scaled left padding to text buttons in the general and commute rows.
     */
    private void configureButtonPadding (TextView buttonTextView) {
        buttonTextView.setPadding((int)Device.scaledDimension(6.0f), 0, 0, 0);
    }

    // rebuild the list of item ids shown in the recycler view
    private void updateSectionsAndTitle() {
        // Ids are added in display order, and positions come from this order. Optional rows: 9
        // needs branding to show the time zone, 15 to 20 need a named organization (16 and 17 only
        // when it has subgroups or affiliations, 18 when verify status applies), 22 appears while
        // the baseline isn't set up, and 28 and 29 appear when rideshare is on. A user with no
        // organization, no time zone row, baseline set up and rideshare off gets 22 rows.
        List<Integer> listItems = new ArrayList<>();
        listItems.add(1);
        listItems.add(2);
        listItems.add(3);
        listItems.add(4);
        listItems.add(5);
        listItems.add(6);
        listItems.add(7);
        listItems.add(8);
        if (Branding.get(getActivity()).isShowTimeZone()) {
            listItems.add(9);
        }
        listItems.add(10);
        listItems.add(11);
        listItems.add(12);
        listItems.add(13);
        listItems.add(14);
        // organization items only when an organization has been chosen
        if (mOrganization != null && mOrganization.getName() != null && mOrganization.getName().length() > 0) {
            listItems.add(15);
            if (mOrganization.getSubgroups() != null && mOrganization.getSubgroups().size() > 0) {
                listItems.add(16);
            }
            if (mOrganization.getAffiliations() != null && mOrganization.getAffiliations().size() > 0) {
                listItems.add(17);
            }
            // verify status only for the organization the user is registered with
            boolean showVerifyStatus = false;
            // Verify status is considered only when the organization being edited has the same
            // positive id as the saved one. When it has affiliations, the selected one must also
            // be unset or equal to the saved affiliation. updateVerifyStatusButton both decides
            // and updates the button text.
            if (User.get(getActivity()).getOrganization() != null) {
                if (mOrganization != null && mOrganization.getOrganizationId() > 0
                        && User.get(getActivity()).getOrganization().getOrganizationId() == mOrganization.getOrganizationId()) {
                    if (mOrganization.getAffiliations() != null && mOrganization.getAffiliations().size() > 0) {
                        if (mOrganization.getSelectedAffiliation() == null
                                || mOrganization.getSelectedAffiliation().getAffiliationId() <= 0
                                || (mOrganization.getSelectedAffiliation().getAffiliationId() > 0
                                && mOrganization.getSelectedAffiliation().getAffiliationId()
                                == User.get(getActivity()).getOrganization().getSelectedAffiliation().getAffiliationId())) {
                            showVerifyStatus = updateVerifyStatusButton();
                        }
                    } else {
                        showVerifyStatus = updateVerifyStatusButton();
                    }
                }
            }
            if (showVerifyStatus) {
                listItems.add(18);
            }
            listItems.add(19);
            listItems.add(20);
        }
        listItems.add(21);
        // The baseline commute row is asked for only until User reports it set up.
        if (!User.get(getActivity()).isBaselineSetup()) {
            listItems.add(22);
        }
        listItems.add(23);
        listItems.add(24);
        listItems.add(25);
        listItems.add(26);
        listItems.add(27);
        // Carpooling role and vehicle rows follow the rideshare answer; the rideshare radio
        // listener rebuilds the list when that answer changes.
        if (mRideshare) {
            listItems.add(28);
            listItems.add(29);
        }
        listItems.add(30);
        listItems.add(31);
        listItems.add(32);
        // The list is refilled in place rather than replaced, because the adapter holds this same
        // list object and notifyDataSetChanged reads it from there.
        mListItems.clear();
        mListItems.addAll(listItems);
    }

    private void setTitle() {
        if (getActivity() != null) {
            // The title is set on the hosting activity, not on a toolbar of the fragment.
            getActivity().setTitle("Profile");
        }
    }

    private void updateOptionsMenu() {
        // Save stays hidden and disabled while mFetchingProfile is true.
        mSaveMenuItem.setVisible(!mFetchingProfile);
        mSaveMenuItem.setEnabled(!mFetchingProfile);
    }

    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    private void updateProgressBar() {
        // The bar hides only when both the profile and the contact info loads are idle; the
        // empty-list text stays blank either way.
        if (!User.get(getActivity()).isGettingProfile() && !User.get(getActivity()).isGettingContactInfo()) {
            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
        } else {
            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Three cases: no adapter yet, so create it unless the entry animation is running; an adapter
     * that a recreated RecyclerView doesn't have, so reattach it with the current list; otherwise
     * refresh every row. An empty id list, as before the profile loads, does nothing.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (mListItems != null && mListItems.size() > 0) {
                if (mAdapter == null) {
                    // wait for the fragment animation to finish before setting the adapter
                    if (!mFragmentAnimating) {
                        mAdapter = new ProfileAdapter(mListItems);
                        mRecyclerView.setAdapter(mAdapter);
                    } else {
                        // onAnimationEnd sees this flag and calls updateAdapter again.
                        mRefreshAdapter = true;
                    }
                } else if (mRecyclerView.getAdapter() == null) {
                    mAdapter.setListItems(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    // returns true if the verify status should be shown
    private boolean updateVerifyStatusButton() {
        // A verify code of 4 on either email wins and shows "Verified!" with tag 0. Otherwise a
        // code of 3 on either email shows "Verification required" with tag 1, which the status
        // button's click listener reads. It returns true in both cases even when the row holder
        // doesn't exist yet, so the row is added and its bind updates the button.
        if (User.get(getActivity()).getPrimaryEmailVerify() == 4 || User.get(getActivity()).getSecondaryEmailVerify() == 4) {
            if (mOrgVerifyStatusView != null && getActivity() != null) {
                mOrgVerifyStatusView.getTextViewButton().setText("Verified!");
                mOrgVerifyStatusView.getTextViewButton().setTag(0);
                mOrgVerifyStatusView.getTextViewButton()
                        .setTextColor(getActivity().getResources().getColor(R.color.colorGray));
            }
            return true;
        }
        if (User.get(getActivity()).getPrimaryEmailVerify() == 3 || User.get(getActivity()).getSecondaryEmailVerify() == 3) {
            if (mOrgVerifyStatusView != null && getActivity() != null) {
                mOrgVerifyStatusView.getTextViewButton().setText("Verification required");
                mOrgVerifyStatusView.getTextViewButton().setTag(1);
                mOrgVerifyStatusView.getTextViewButton()
                        .setTextColor(getActivity().getResources().getColor(R.color.colorRed));
            }
            return true;
        }
        return false;
    }

    /**
     * Joins the names with commas and an ampersand: one language gives "A", two give "A & B",
     * three give "A, B, & C". For the last of three, the size check adds "," before " & ". An
     * empty or null list clears the text.
     */
    private void updateLanguagesButton() {
        if (mLanguagesView != null && getActivity() != null) {
            StringBuilder builder = new StringBuilder();
            if (mLanguages != null && mLanguages.size() > 0) {
                for (int i = 0; i < mLanguages.size(); i++) {
                    Language language = mLanguages.get(i);
                    if (i != 0) {
                        if (i == mLanguages.size() - 1) {
                            if (mLanguages.size() > 2) {
                                builder.append(",");
                            }
                            builder.append(" & ");
                        } else {
                            builder.append(", ");
                        }
                    }
                    builder.append(language.getName());
                }
            }
            mLanguagesView.getTextViewButton().setText(builder.toString());
        }
    }

    private void updateCommuteDaysButton() {
        // Callers check mCommuteDaysView for null, or call this from the holder's own bind;
        // Calendar formats the day list.
        mCommuteDaysView.getTextViewButton().setText(Calendar.get().daysOfWeek(mCommuteDays));
    }

    private void updateAboutMeButton() {
        if (mAboutMeView != null) {
            // Falls back to the placeholder when the text is empty, which is the case after
            // loading a profile without one.
            updateTextViewButton(mAboutMeView.getTextViewButton(), mAboutMe, "A little bit about you");
        }
    }

    /**
     * Refreshes the address text, then the map in the next row, so both show the same location.
     */
    private void updateHomeLocation() {
        if (mHomeAddressView != null) {
            BaseTextViewButton textViewButton = mHomeAddressView.getTextViewButton();
            updateTextViewButton(textViewButton, mHome != null ? mHome.getAddress().getAddress() : null, "enter address");
            updateHomeMap();
        }
    }

    /**
     * Runs only after the map is ready. The marker is created on first use, then titled and moved.
     * With no home the marker is hidden and the map shows the branding's default area.
     */
    private void updateHomeMap() {
        if (mHomeMapViewHolder != null && mHomeMapView != null && mHomeMapViewHolder.getMap() != null
                && getActivity() != null) {
            if (mHome != null) {
                if (mHomeMarker == null) {
                    mHomeMarker = createLocationMarker(mHomeMapViewHolder.getMap());
                }
                mHomeMarker.setTitle(mHome.getName());
                mHomeMarker.setSnippet(mHome.getAddress().getAddress());
                updateLocationOnMap(mHome.getLatLng(), mHomeMarker, mHomeMapViewHolder.getMap());
            } else {
                updateLocationOnMap(null, mHomeMarker, mHomeMapViewHolder.getMap());
            }
        }
    }

    private void updateOrgNameButton() {
        if (mOrgNameView != null) {
            BaseTextViewButton textViewButton = mOrgNameView.getTextViewButton();
            // Shows the placeholder when no organization is chosen.
            updateTextViewButton(textViewButton, mOrganization != null ? mOrganization.getName() : null, "enter name");
        }
    }

    private void updateOrgWebsiteButton() {
        if (mOrgWebsiteView != null) {
            BaseTextViewButton textViewButton = mOrgWebsiteView.getTextViewButton();
            // The website is shown without its http prefix, through
            // FormCheck.removeHTTPFromUrlString.
            updateTextViewButton(textViewButton,
                    mOrganization != null ? FormCheck.removeHTTPFromUrlString(mOrganization.getWebsite()) : null,
                    "e.g., www.company.com");
        }
    }

    private void updateOrgLocation() {
        if (mOrgAddressView != null) {
            BaseTextViewButton textViewButton = mOrgAddressView.getTextViewButton();
            // An organization without a selected location shows the placeholder; the map below is
            // refreshed either way.
            updateTextViewButton(textViewButton,
                    mOrganization != null && mOrganization.getSelectedLocation() != null
                            ? mOrganization.getSelectedLocation().getAddress().getAddress() : null, "enter address");
            updateOrgMap();
        }
    }

    /**
     * Gives the spinner a new adapter built from the current organization, relabels the row from
     * the subgroup descriptor, then binds it so the selection matches the stored subgroup.
     */
    private void updateOrgSubgroups() {
        if (mOrgSubgroupView != null) {
            if (mOrganization != null && mOrganization.getSubgroups() != null
                    && mOrganization.getSubgroups().size() > 0) {
                mOrgSubgroupView.getSpinner().setAdapter(new OrgSubgroupSpinnerAdapter());
                mOrgSubgroupView.getTextView().setText(orgSubgroupsLabel());
                mOrgSubgroupView.bind(16);
            }
        }
    }

    /**
     * With a descriptor such as "Department" the label is "Department:"; with a null or empty one
     * it is "Subgroup:".
     */
    private String orgSubgroupsLabel() {
        return (mOrganization != null && mOrganization.getSubgroupDescriptor() != null
                && mOrganization.getSubgroupDescriptor().length() > 0 ? mOrganization.getSubgroupDescriptor()
                : "Subgroup") + ":";
    }

    /**
     * Gives the affiliation spinner a new adapter for the current organization, then binds so the
     * selection follows the stored affiliation.
     */
    private void updateOrgAffiliations() {
        if (mOrgAffiliationView != null) {
            if (mOrganization != null && mOrganization.getAffiliations() != null
                    && mOrganization.getAffiliations().size() > 0) {
                mOrgAffiliationView.getSpinner().setAdapter(new OrgAffiliationSpinnerAdapter());
                mOrgAffiliationView.bind(17);
            }
        }
    }

    /**
     * Like updateHomeMap, but it also needs the selected location to have coordinates, and the
     * marker takes the organization's name and address.
     */
    private void updateOrgMap() {
        if (mOrgMapViewHolder != null && mOrgMapView != null && mOrgMapViewHolder.getMap() != null
                && getActivity() != null) {
            if (mOrganization != null && mOrganization.getSelectedLocation() != null
                    && mOrganization.getSelectedLocation().haveLatitudeAndLongitude()) {
                if (mOrgMarker == null) {
                    mOrgMarker = createLocationMarker(mOrgMapViewHolder.getMap());
                }
                mOrgMarker.setTitle(mOrganization.getName());
                mOrgMarker.setSnippet(mOrganization.getSelectedLocation().getAddress().getAddress());
                updateLocationOnMap(mOrganization.getSelectedLocation().getLatLng(), mOrgMarker,
                        mOrgMapViewHolder.getMap());
            } else {
                updateLocationOnMap(null, mOrgMarker, mOrgMapViewHolder.getMap());
            }
        }
    }

    /**
     * Starts at 0,0 with empty text; callers set the title and snippet, and updateLocationOnMap
     * moves it. Returns null when the fragment has no activity.
     */
    private Marker createLocationMarker(GoogleMap map) {
        if (getActivity() == null) {
            return null;
        }
        return map.addMarker(new MarkerOptions().draggable(false).title("").snippet("")
                .position(new LatLng(0.0, 0.0))
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getActivity().getResources(),
                        R.drawable.map_marker_place))));
    }

    /**
     * With a position, shows the marker there and zooms to 16.5. Without one, hides the marker and
     * moves to the branding's default view. A null map does nothing.
     */
    private void updateLocationOnMap(LatLng latLng, Marker marker, GoogleMap map) {
        if (map != null) {
            if (latLng != null) {
                if (marker != null) {
                    marker.setVisible(true);
                    marker.setPosition(latLng);
                }
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16.5f));
            } else {
                if (marker != null) {
                    marker.setVisible(false);
                }
                showDefaultMap(map);
            }
        }
    }

    // show the text in the primary color, or the placeholder in light gray
    private void updateTextViewButton(TextView textView, String text, String placeholder) {
        // A null placeholder shows as empty text in the light gray color.
        if (textView != null && getActivity() != null) {
            if (text != null && text.length() > 0) {
                textView.setText(text);
                textView.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
            } else {
                textView.setText(placeholder == null ? "" : placeholder);
                textView.setTextColor(getActivity().getResources().getColor(R.color.colorGrayLight));
            }
        }
    }

    /**
     * Scrolls so the row sits at the very top (offset 0). An id missing from the list scrolls to
     * position 0.
     */
    private void gotoListItem(int listItem) {
        ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(positionForListItem(listItem), 0);
    }

    /**
     * Centre and zoom come from Branding for the host activity.
     */
    private void showDefaultMap(GoogleMap map) {
        if (map != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Branding.get(getActivity()).getMapCenterLat(),
                    Branding.get(getActivity()).getMapCenterLng()), Branding.get(getActivity()).getMapCenterZoom()));
        }
    }

    /**
     * Opens the language picker with the current list; changedLanguages is this fragment's public
     * entry for storing a replacement list.
     */
    private void selectLanguages() {
        mCalloutError.hide();
        LanguagesFragment fragment = LanguagesFragment.newInstance(mLanguages);
        // The host must be a BottomNavActivity for the cast to work; a null activity just skips
        // the change.
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    /**
     * Opens the day picker with the current days; changedCommuteDays accepts a replacement list.
     */
    private void selectCommuteDays() {
        mCalloutError.hide();
        CommuteDaysFragment fragment = CommuteDaysFragment.newInstance(mCommuteDays);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    /**
     * Opens the about me editor with the current text; changedAboutMe stores replacement text.
     */
    private void enterAboutMe() {
        mCalloutError.hide();
        AboutMeFragment fragment = AboutMeFragment.newInstance(mAboutMe);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    /**
     * The flags are set before the picker opens, so isChangingHomeLocation reads true while it is
     * on screen; changedHomeLocation clears the flag.
     */
    private void selectHomeLocation() {
        mCalloutError.hide();
        mChangingHomeLocation = true;
        mChangingOrgLocation = false;
        SelectLocationFragment fragment = SelectLocationFragment.newInstance(false, true, false, false, null, null);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    /**
     * With a named organization, shows a bottom sheet to change or remove it; otherwise goes
     * straight to organization selection. The sheet is built once, and option 3 of the shared
     * layout is hidden.
     */
    private void showOrganizationOptions() {
        mCalloutError.hide();
        if (mOrganization != null && mOrganization.getName() != null && mOrganization.getName().length() > 0) {
            if (mOrganizationOptionsDialog == null) {
                View view = getLayoutInflater().inflate(R.layout.dialog_bottom_sheet, mRecyclerView, false);
                LinearLayout option1Layout = (LinearLayout) view.findViewById(R.id.option1_layout);
                LinearLayout option2Layout = (LinearLayout) view.findViewById(R.id.option2_layout);
                ((LinearLayout) view.findViewById(R.id.option3_layout)).setVisibility(View.GONE);
                // change organization
                option1Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOrganizationOptionsDialog.hide();
                        if (mOrganization != null) {
                            selectNewOrganization();
                        }
                    }
                });
                // remove organization
                option2Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOrganizationOptionsDialog.hide();
                        // Removes the organization only from the working copy, then rebuilds the
                        // list to drop rows 15 to 20. Nothing changes on the server until the
                        // profile is saved.
                        mOrganization = null;
                        updateSectionsAndTitle();
                        updateUI();
                    }
                });
                TextView headerTextView = (TextView) view.findViewById(R.id.header_textview);
                TextView option1TextView = (TextView) view.findViewById(R.id.option1_textview);
                TextView option2TextView = (TextView) view.findViewById(R.id.option2_textview);
                ImageView option1ImageView = (ImageView) view.findViewById(R.id.option1_imageview);
                ImageView option2ImageView = (ImageView) view.findViewById(R.id.option2_imageview);
                headerTextView.setText("What do you want to do?");
                option1TextView.setText("Change organization");
                option2TextView.setText("Remove organization");
                int color = ResourcesCompat.getColor(getResources(), R.color.colorBlack, null);
                option1ImageView.setImageResource(R.drawable.ic_edit);
                option1ImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                option2ImageView.setImageResource(R.drawable.ic_action_delete);
                option2ImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                if (getActivity() != null) {
                    mOrganizationOptionsDialog = new BottomSheetDialog(getActivity());
                    mOrganizationOptionsDialog.setContentView(view);
                }
            }
            mOrganizationOptionsDialog.show();
        } else {
            selectNewOrganization();
        }
    }

    /**
     * Opens the organization picker with no preset; changedOrganization is the public entry for a
     * chosen organization.
     */
    private void selectNewOrganization() {
        mCalloutError.hide();
        SelectOrganizationFragment fragment = SelectOrganizationFragment.newInstance(null);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    /**
     * Lists the organizations found for the entered website so the user can pick one;
     * useDuplicateOrg stores the choice.
     */
    private void selectDuplicateOrganization() {
        mCalloutError.hide();
        DuplicateOrgsFragment fragment = DuplicateOrgsFragment.newInstance(mDuplicateOrgs);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    /**
     * Serves two flows. During the initial load it only finishes loading. In the organization
     * location flow it applies the organization again, so the rows built from its details refresh,
     * then opens the location picker with the organization's locations and its lock flag. It is
     * also called directly with null, so it must not read its parameter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotOrgDetailsMessage(Organization.GotOrgDetailsMessage e) {
        if(mFetchingProfile) {
            finishLoadingProfile();
        }else if(mFetchingOrgDetails){
            mSystemActivityDialog.hide();
            mFetchingOrgDetails = false;
            changedOrganization(mOrganization);

            mChangingHomeLocation = false;
            mChangingOrgLocation = true;

            // The first three booleans and the null are passed unchanged here; the org flag lines
            // up with the locked locations argument.
            SelectLocationFragment f = SelectLocationFragment.newInstance(false,
                    false, false, mOrganization.getLocationsLocked(), null, mOrganization.getLocations());

            BottomNavActivity a = (BottomNavActivity)getActivity();
            if(a != null)
                a.changeFragment(f);
        }
    }

    /**
     * A failed details fetch continues either flow with whatever the organization already holds,
     * instead of stopping it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetOrgDetailsMessage(Organization.FailedToGetOrgDetailsMessage e) {
        if(mFetchingProfile || mFetchingOrgDetails) {
            onGotOrgDetailsMessage(null);
        }
    }

    /**
     * No website opens the entry dialog. A saved organization (positive id) opens its website in a
     * browser. A new organization gets the view-or-edit sheet.
     */
    private void selectOrgWebsite() {
        mCalloutError.hide();
        if(mOrganization == null || mOrganization.getWebsite() == null || mOrganization.getWebsite().length() <= 0) {
            showOrgWebsiteDialog();
        }else if(mOrganization.getOrganizationId() > 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(mOrganization.getWebsite()));
            startActivity(intent);
        }else{
            showOrgWebsiteOptionsDialog();
        }
    }

    /**
     * Bottom sheet with View and Edit, built once and then shown again.
     */
    private void showOrgWebsiteOptionsDialog() {
        mCalloutError.hide();
        if(mOrgWebsiteOptionsDialog == null) {
            View v = getLayoutInflater().inflate(R.layout.dialog_bottom_sheet, mRecyclerView, false);

            LinearLayout option1Layout = (LinearLayout)v.findViewById(R.id.option1_layout);
            LinearLayout option2Layout = (LinearLayout)v.findViewById(R.id.option2_layout);
            LinearLayout option3Layout = (LinearLayout)v.findViewById(R.id.option3_layout);

            option3Layout.setVisibility(View.GONE);

            option1Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOrgWebsiteOptionsDialog.hide();
                    showOrgWebsite();
                }
            });
            option2Layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOrgWebsiteOptionsDialog.hide();
                    showOrgWebsiteDialog();
                }
            });

            TextView headerTextView = (TextView)v.findViewById(R.id.header_textview);
            TextView option1TextView = (TextView)v.findViewById(R.id.option1_textview);
            TextView option2TextView = (TextView)v.findViewById(R.id.option2_textview);

            ImageView option1ImageView = (ImageView)v.findViewById(R.id.option1_imageview);
            ImageView option2ImageView = (ImageView)v.findViewById(R.id.option2_imageview);

            headerTextView.setText("What do you want to do?");
            option1TextView.setText("View website");
            option2TextView.setText("Edit website");

            int color = ResourcesCompat.getColor(getResources(), R.color.colorBlack, null);

            option1ImageView.setImageResource(R.drawable.ic_view);
            option1ImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            option2ImageView.setImageResource(R.drawable.ic_edit);
            option2ImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);

            if(getActivity() != null) {
                mOrgWebsiteOptionsDialog = new BottomSheetDialog(getActivity());
                mOrgWebsiteOptionsDialog.setContentView(v);
            }
        }

        mOrgWebsiteOptionsDialog.show();
    }

    /**
     * Does nothing without a website; FormCheck.checkUrlStringForHTTP adds the http prefix before
     * the URL is parsed.
     */
    private void showOrgWebsite() {
        if(mOrganization == null || mOrganization.getWebsite() == null || mOrganization.getWebsite().length() <= 0)
            return;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(FormCheck.checkUrlStringForHTTP(mOrganization.getWebsite())));
        startActivity(intent);
    }

    /**
     * The dialog and its edit text are built once; each showing resets the text to the current
     * website without its http prefix and opens the keyboard after a delay.
     */
    private void showOrgWebsiteDialog() {
        mCalloutError.hide();

        if (mOrgWebsiteDialog == null && getActivity() != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

            View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_entry, mRecyclerView, false);

            mOrgWebsiteEditText = (BaseEditText) v.findViewById(R.id.edit_text);
            mOrgWebsiteEditText.setHint("e.g., www.company.com");

            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mOrgWebsiteEditText.getLayoutParams();
            // The edit text's side padding is subtracted from its margins, and those margins go on
            // the dialog's root view.
            mlp.leftMargin -= mOrgWebsiteEditText.getPaddingLeft();
            mlp.rightMargin -= mOrgWebsiteEditText.getPaddingRight();
            v.setLayoutParams(mlp);

            mOrgWebsiteEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            // Input is capped at 50 characters.
            mOrgWebsiteEditText.setMaxLength(50);
            mOrgWebsiteEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // -1 is DialogInterface.BUTTON_POSITIVE, so Save is enabled only while the
                    // text is non-empty; before the dialog has been shown getButton gives null,
                    // and the check skips.
                    if (mOrgWebsiteDialog != null && mOrgWebsiteDialog.getButton(-1) != null)
                        mOrgWebsiteDialog.getButton(-1).setEnabled(s.toString().length() > 0);
                }
            });
            mOrgWebsiteEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mOrgWebsiteEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The Done key does the same as Save: close the dialog and store the website.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        closeDialog(mOrgWebsiteDialog);
                        changedOrgWebsite();
                    }
                    return true;
                }
            });

            dialogBuilder.setView(v);
            dialogBuilder.setMessage("Add Organization?");
            dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    closeDialog(mOrgWebsiteDialog);
                }
            });
            dialogBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    closeDialog(mOrgWebsiteDialog);
                    changedOrgWebsite();
                }
            });

            mOrgWebsiteDialog = dialogBuilder.create();
        }
        mOrgWebsiteEditText.setText(mOrganization != null && mOrganization.getWebsite() != null
                ? FormCheck.removeHTTPFromUrlString(mOrganization.getWebsite()) : "");
        mCurrentAlertDialog = mOrgWebsiteDialog;

        mCurrentAlertDialog.show();

        // Delayed by Globals.DELAY_IN_MILLISECONDS_TO_LOAD_KEYBOARD_FOR_FORM so the keyboard opens
        // after the dialog is on screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(mOrgWebsiteDialog);
            }
        }, Globals.DELAY_IN_MILLISECONDS_TO_LOAD_KEYBOARD_FOR_FORM);
    }

    /**
     * Writes the entered text into the working organization without its http prefix, so
     * mOrganization must exist, then refreshes the website row.
     */
    private void changedOrgWebsite() {
        if(mOrgWebsiteEditText != null) {
            mOrganization.setWebsite(FormCheck.removeHTTPFromUrlString(mOrgWebsiteEditText.getText().toString()));
            updateOrgWebsiteButton();
        }
    }

    /**
     * Builds the explanation line. For an organization N with a matching affiliation named Staff
     * and one rule with postfixes x and y, it reads "In order to be affiliated with N as Staff you
     * must have a verified email that ends in x or y." With three postfixes x, y, z the tail is
     * "x, y or z.". Several matching rules are appended one after another.
     */
    private String emailVerifyExplainerForOrg(String orgName, OrganizationAffiliation affiliation){
        StringBuilder builder = new StringBuilder();
        builder.append("In order to be affiliated with ").append(orgName);
        if(mOrganization.getAffiliations() != null && mOrganization.getAffiliations().size() > 0 && affiliation.getAffiliationId() > 0) {
            for (OrganizationAffiliation org : mOrganization.getAffiliations()) {
                if (org.getAffiliationId() == affiliation.getAffiliationId()) {
                    builder.append(" as ").append(org.getName());
                    break;
                }
            }
        }
        builder.append(" you must have a verified email that ends in ");
        // A rule applies when it has postfixes and either has no affiliation (id 0 or below) or
        // the same affiliation id as the one given.
        for(int i1=0; i1<mOrganization.getEmailVerifications().size(); i1++) {
            EmailVerify ev = mOrganization.getEmailVerifications().get(i1);
            if ((ev.getPostfixes() != null) && (ev.getPostfixes().size() > 0)
                    && ((ev.getAffiliationId() <= 0) || ((ev.getAffiliationId() > 0) && (ev.getAffiliationId() == affiliation.getAffiliationId())))) {
                for (int i2 = 0; i2 < ev.getPostfixes().size(); i2++) {
                    builder.append(ev.getPostfixes().get(i2));
                    switch (ev.getPostfixes().size()) {
                        case 1:
                            builder.append(".");
                            break;
                        case 2:
                            if (i2 == 0)
                                builder.append(" or ");
                            else
                                builder.append(".");
                            break;
                        default:
                            // For size n, index i gets ", " while i+2 < n, " or " when i is second
                            // to last, and "." at the end; with n = 4: "a, b, c or d.".
                            if ((i2 + 2) < ev.getPostfixes().size()){
                                builder.append(", ");
                            }else if ((i2 + 1) < ev.getPostfixes().size()) {
                                builder.append(" or ");
                            }else{
                                builder.append(".");
                            }
                            break;
                    }
                }
            }
        }

        return builder.toString();
    }

    /**
     * A saved organization goes straight to its locations. A new one needs a website first, and
     * with a website the server is searched for an existing organization at that URL. The answer
     * arrives in onGotOrganizationsMessage.
     */
    private void selectOrgLocation() {
        mCalloutError.hide();
        if(mOrganization != null) {
            if (mOrganization.getOrganizationId() > 0) {
                checkExistingOrgLocationsDownloaded();
            }else if(mOrganization.getWebsite() == null || mOrganization.getWebsite().length() <= 0) {
                if (mOrgLocationDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("\ud83c\udfe2 Your Organization");
                    builder.setMessage("Enter a website for your organization first.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    mOrgLocationDialog = builder.create();
                }
                mCurrentAlertDialog = mOrgLocationDialog;
                mCurrentAlertDialog.show();
            }else {
                if(mDuplicateOrgs == null && getActivity() != null) {
                    mDuplicateOrgs = new Organizations(getActivity());
                }
                // The checking dialog stays up until onGotOrganizationsMessage hides it or moves
                // on.
                mSystemActivityDialog.showChecking(true);
                mGettingDuplicateOrgs = true;
                mDuplicateOrgs.searchForOrganizationsByURL(mOrganization.getWebsite());
            }
        }
    }

    /**
     * Downloads details when an organization with a positive id has no locations yet; otherwise
     * calls the details handler directly. Both paths set mFetchingOrgDetails so the handler opens
     * the location picker, provided mFetchingProfile is false.
     */
    private void checkExistingOrgLocationsDownloaded() {
        if(mOrganization != null) {
            if(mOrganization.getOrganizationId() > 0
                    && (mOrganization.getLocations() == null || mOrganization.getLocations().size() == 0)) {
                mFetchingOrgDetails = true;
                mOrganization.fetchDetails(getActivity());
            }else{
                mFetchingOrgDetails = true;
                onGotOrgDetailsMessage(null);
            }
        }
    }

    /**
     * A null list is ignored; the row is refreshed only if its holder exists, and bind will show
     * the new list later if it doesn't.
     */
    public void changedLanguages(List<Language> languages){
        if(languages != null) {
            mLanguages = languages;
            if (mLanguagesView != null)
                updateLanguagesButton();
        }
    }

    /**
     * A null list is ignored; the days row refreshes if it exists.
     */
    public void changedCommuteDays(List<Integer> commuteDays){
        if(commuteDays != null) {
            mCommuteDays = commuteDays;
            if (mCommuteDaysView != null)
                updateCommuteDaysButton();
        }
    }

    /**
     * Null text is ignored; an empty string is stored and shows the placeholder.
     */
    public void changedAboutMe(String aboutMe){
        if(aboutMe != null){
            mAboutMe = aboutMe;
            if(mAboutMeView != null)
                updateAboutMeButton();
        }
    }

    /**
     * Clears the pending flag even when l is null. A new location takes the saved home's name and
     * location id, so User's home must not be null here.
     */
    public void changedHomeLocation(Location l) {
        mChangingHomeLocation = false;
        if(l != null) {
            mHome = l;
            mHome.setName(User.get(getActivity()).getHome().getName());
            mHome.setLocationId(User.get(getActivity()).getHome().getLocationId());
            updateHomeLocation();
        }
    }

    /**
     * Replaces the working organization, rebuilds the row list first so rows for subgroups,
     * affiliations and status appear or disappear, refreshes holders that exist, then rebinds
     * everything.
     */
    public void changedOrganization(Organization o){
        if(o != null) {
            mOrganization = o;

            updateSectionsAndTitle();

            updateOrgNameButton();
            updateOrgWebsiteButton();
            updateOrgSubgroups();
            updateOrgAffiliations();

            updateOrgLocation();
            updateUI();
        }
    }

    /**
     * Clears the pending flag; the location is stored only when an organization is being edited.
     */
    public void changedOrgLocation(Location l) {
        mChangingOrgLocation = false;
        if(l != null && mOrganization != null) {
            mOrganization.setSelectedLocation(l);
            updateOrgLocation();
        }
    }

    /**
     * Copies id, name and website (with http added) from the chosen existing organization into the
     * working one, which must exist. The flag is set even for null so onResume continues the
     * location step.
     */
    public void useDuplicateOrg(Organization o) {
        if(o != null) {
            mOrganization.setOrganizationId(o.getOrganizationId());
            mOrganization.setName(o.getName());
            mOrganization.setWebsite(FormCheck.checkUrlStringForHTTP(o.getWebsite()));

            updateOrgNameButton();
            updateOrgWebsiteButton();
        }
        mSelectedDuplicateOrg = true;
    }

    /**
     * Validates in a fixed order and reports only the first problem: names blank, names invalid,
     * gender, smoker, home, baseline mode and days, leave and return times, the four modes, then
     * organization details. Each failure scrolls its row into full view before the callout
     * appears. When everything passes, control moves to checkForAffectedTripProfiles.
     */
    private void checkToSave() {
        if (mUsername != null) {
            // Trimmed values are written back into the fields before any check, so "  name  " is
            // judged as "name".
            mUsername = mUsername.trim();
        }
        if (mFirstName != null) {
            mFirstName = mFirstName.trim();
        }
        if (mLastName != null) {
            mLastName = mLastName.trim();
        }

        if (mUsernameView != null) {
            // updateEditText marks the change as programmatic, so the TextWatcher records the
            // trimmed text without hiding a visible callout.
            mUsernameView.updateEditText(mUsername);
        }

        if (mFirstNameView != null) {
            mFirstNameView.updateEditText(mFirstName);
        }

        if (mLastNameView != null) {
            mLastNameView.updateEditText(mLastName);
        }

        boolean setUserName = true;
        boolean setFirstName = true;
        boolean setLastName = true;
        boolean inputUserNameValid = true;
        boolean inputFirstNameValid = true;
        boolean inputLastNameValid = true;
        boolean genderIsSelected = false;
        boolean smokesIsSelected = false;

        boolean baselineModeIsSet;
        boolean baselineDaysIsSet;
        // Once the baseline is set up its row is hidden, so mode and days count as set.
        boolean isBaselineIsSet = User.get(getActivity()).isBaselineSetup();
        if (isBaselineIsSet) {
            baselineModeIsSet = true;
            baselineDaysIsSet = true;
        } else {
            if (mBaselineCommuteMode != null) {
                baselineModeIsSet = true;
            } else {
                baselineModeIsSet = false;
            }
            if (mBaselineCommuteDays != null) {
                baselineDaysIsSet = true;
            } else {
                baselineDaysIsSet = false;
            }
        }

        boolean leaveTimeIsSelected = false;
        boolean returnTimeIsSelected = false;

        // The four mode checks pass unless mode selection is required below.
        boolean rideshareIsSelected = true;
        boolean bikeshareIsSelected = true;
        boolean walkshareIsSelected = true;
        boolean transitshareIsSelected = true;

        // Blank means non-null and empty after trimming: "  " becomes "" and gets the blank error,
        // while a null name skips this and fails the invalid check instead.
        if (mUsername != null && mUsername.length() == 0) {
            setUserName = false;
        }
        if (mFirstName != null && mFirstName.length() == 0) {
            setFirstName = false;
        }
        if (mLastName != null && mLastName.length() == 0) {
            setLastName = false;
        }

        // A missing value counts as invalid here
        if (!(mUsername != null &&
            mUsername.length() >= 6 && mUsername.length() <= 16)) {
            // Username must be 6 to 16 characters: "abc" (3) is invalid and "abcdef" (6) passes.
            // First and last names must be 1 to 32.
            inputUserNameValid = false;
        }
        if (!(mFirstName != null &&
            mFirstName.length() >= 1 && mFirstName.length() <= 32)) {
            inputFirstNameValid = false;
        }
        if (!(mLastName != null &&
            mLastName.length() >= 1 && mLastName.length() <= 32)) {
            inputLastNameValid = false;
        }

        // Passes only when mGender equals one of the values in mGenders, so the unset value 1
        // fails.
        for (Gender gender : mGenders) {
            if (gender.getValue() == mGender) {
                genderIsSelected = true;
                break;
            }
        }

        // Only smoking codes 2 and 3 count as an answer
        if (mSmokes == 2 ||
            mSmokes == 3) {
            // Other values, such as 0 from a profile without an answer, count as no answer.
            smokesIsSelected = true;
        }

        // "No preference" counts as not chosen. Both unset passes, and only a single one set is an
        // error: leave at a real time with return at "No preference" triggers the return-time
        // error.
        leaveTimeIsSelected = (mLeaveTime != null &&
                !mLeaveTime.getName().equals("No preference"));
        returnTimeIsSelected = (mReturnTime != null &&
                !mReturnTime.getName().equals("No preference"));

        // Modes are required for a first-time baseline when branding forces the selection, or for
        // an expired profile that needs them. Each group passes when either of its buttons is
        // checked; without a modes holder all four fail.
        if ((!User.get(getActivity()).isBaselineSetup() && Branding.get(getActivity()).isForceModeSelection()) ||
            (User.get(getActivity()).isBaselineSetup() && User.get(getActivity()).isProfileExpired() && User.get(getActivity()).isProfileModeSelectRequired())) {
            if (mModesView != null) {
                rideshareIsSelected = (mModesView.getRideshareYesButton().isChecked() ||
                        mModesView.getRideshareNoButton().isChecked());
                bikeshareIsSelected = (mModesView.getBikeYesButton().isChecked() ||
                        mModesView.getBikeNoButton().isChecked());
                walkshareIsSelected = (mModesView.getWalkYesButton().isChecked() ||
                        mModesView.getWalkNoButton().isChecked());
                transitshareIsSelected = (mModesView.getTransitYesButton().isChecked() ||
                        mModesView.getTransitNoButton().isChecked());
            } else {
                rideshareIsSelected = false;
                bikeshareIsSelected = false;
                walkshareIsSelected = false;
                transitshareIsSelected = false;
            }
        }

        // Each error scrolls its list row into view before the error is shown
        if (!setUserName) {

            // If the row is already fully visible the callout appears now. Otherwise a scroll
            // listener is added and a smooth scroll started; once scrolling is idle and the row is
            // fully visible, the listener removes itself and shows the callout. The same pattern
            // repeats in every branch below.
            final int positionForErrorInList = positionForListItem(2);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showUserNameBlankError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showUserNameBlankError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!setFirstName) {

            // Same pattern for a blank first name, using row 3.
            final int positionForErrorInList = positionForListItem(3);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showFirstNameBlankError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showFirstNameBlankError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!setLastName) {

            // Same pattern for a blank last name, using row 4.
            final int positionForErrorInList = positionForListItem(4);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showLastNameBlankError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLastNameBlankError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!inputUserNameValid) {

            // Reached only when no name is blank; points at row 2 with the length message.
            final int positionForErrorInList = positionForListItem(2);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showUserNameInvalidError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showUserNameInvalidError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!inputFirstNameValid) {

            final int positionForErrorInList = positionForListItem(3);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showFirstNameInvalidError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showFirstNameInvalidError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!inputLastNameValid) {

            final int positionForErrorInList = positionForListItem(4);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showLastNameInvalidError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLastNameInvalidError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!genderIsSelected) {

            // Gender and smoker callouts close the keyboard instead of focusing a field, since
            // these rows have no text input.
            final int positionForErrorInList = positionForListItem(5);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showGenderNotSelectedError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showGenderNotSelectedError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!smokesIsSelected) {

            final int positionForErrorInList = positionForListItem(6);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showSmokesNotSelectedError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showSmokesNotSelectedError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!(mHome != null &&
                mHome.haveLatitudeAndLongitude())) {

            // The home check needs coordinates, not just an address, because mHome is only set
            // from locations that have them or from the picker.
            final int positionForErrorInList = positionForListItem(11);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showHomeAddressError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showHomeAddressError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }

        } else if (!baselineModeIsSet) {

            // Mode and days share row 22, which holds both spinners; the two callouts differ only
            // in text and notch height.
            final int positionForErrorInList = positionForListItem(22);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showBaselineModeNotSelectedError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                                newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showBaselineModeNotSelectedError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }

        } else if (!baselineDaysIsSet) {

            // Days are checked only after a mode has been chosen.
            final int positionForErrorInList = positionForListItem(22);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showBaselineDaysNotSelectedError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                                newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showBaselineDaysNotSelectedError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }

        } else if (!leaveTimeIsSelected && returnTimeIsSelected) {

            // Mirrors the return-time branch: a leave time is missing while a return time is set.
            final int positionForErrorInList = positionForListItem(24);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showLeaveTimeNotSelectedError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLeaveTimeNotSelectedError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!returnTimeIsSelected && leaveTimeIsSelected) {

            final int positionForErrorInList = positionForListItem(25);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showReturnTimeNotSelectedError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showReturnTimeNotSelectedError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }

        } else if (!rideshareIsSelected) {

            // All four mode errors scroll to row 27 and are reported in the order car/vanpool,
            // bike, walk, transit.
            final int positionForErrorInList = positionForListItem(27);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showModeRideshareNotSelectedError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showModeRideshareNotSelectedError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!bikeshareIsSelected) {

            final int positionForErrorInList = positionForListItem(27);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showModeBikeNotSelectedError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showModeBikeNotSelectedError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!walkshareIsSelected) {

            final int positionForErrorInList = positionForListItem(27);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showModeWalkNotSelectedError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showModeWalkNotSelectedError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else if (!transitshareIsSelected) {

            final int positionForErrorInList = positionForListItem(27);
            if (positionCompletelyVisible(positionForErrorInList)) {
                showModeTransitNotSelectedError();
            } else {
                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(
                            RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);

                        if (positionForErrorInList >= 0 &&
                            newState == RecyclerView.SCROLL_STATE_IDLE) {
                            if (positionCompletelyVisible(positionForErrorInList)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showModeTransitNotSelectedError();
                            }
                        }
                    }
                });
                mRecyclerView.smoothScrollToPosition(positionForErrorInList);
            }
        } else {

            // Organization checks run only when a named organization is chosen; without one the
            // flow continues, and warnIfNoOrganization raises the question later.
            if (mOrganization != null && mOrganization.getName() != null &&
                mOrganization.getName().length() > 0) {
                // A saved organization needs a located address, then a subgroup other than id 0
                // when it has subgroups ("Other", id -1, passes), then an affiliation id above 0
                // when it has affiliations.
                if (mOrganization.getOrganizationId() > 0) {
                    if (!(mOrganization.getSelectedLocation() != null &&
                            mOrganization.getSelectedLocation().haveLatitudeAndLongitude())) {
                        gotoOrgAddressError();
                    } else {
                        if (mOrganization.getSubgroups() != null &&
                            mOrganization.getSubgroups().size() > 0 &&
                            (mOrganization.getSelectedSubgroup() == null ||
                            (mOrganization.getSelectedSubgroup() != null &&
                             mOrganization.getSelectedSubgroup().getSubgroupId() == 0))) {
                            gotoOrgSubgroupError();
                        } else {
                            if (mOrganization.getAffiliations() != null &&
                                mOrganization.getAffiliations().size() > 0 &&
                                (mOrganization.getSelectedAffiliation() == null ||
                                 (mOrganization.getSelectedAffiliation() != null &&
                                  mOrganization.getSelectedAffiliation().getAffiliationId() <= 0))) {
                                gotoOrgAffiliationError();
                            } else {
                                checkForAffectedTripProfiles();
                            }
                        }
                    }
                } else {

                    // A new organization needs a website first (row 15), then an address with
                    // coordinates.
                    if (!(mOrganization.getWebsite() != null &&
                            mOrganization.getWebsite().length() != 0)) {

                        final int positionForErrorInList =
                                positionForListItem(15);
                        if (positionCompletelyVisible(positionForErrorInList)) {
                            showOrgWebsiteError();
                        } else {
                            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                @Override
                                public void onScrollStateChanged(
                                        RecyclerView recyclerView, int newState) {
                                    super.onScrollStateChanged(recyclerView, newState);

                                    if (positionForErrorInList >= 0 &&
                                        newState == RecyclerView.SCROLL_STATE_IDLE) {
                                        if (positionCompletelyVisible(positionForErrorInList)) {
                                            mRecyclerView.removeOnScrollListener(this);
                                            showOrgWebsiteError();
                                        }
                                    }
                                }
                            });
                            mRecyclerView.smoothScrollToPosition(positionForErrorInList);
                        }
                    } else {

                        if (!(mOrganization.getSelectedLocation() != null &&
                                mOrganization.getSelectedLocation().haveLatitudeAndLongitude())) {
                            gotoOrgAddressError();
                        } else {
                            // Only this path clears focus and closes the keyboard before
                            // continuing.
                            clearFormFocus();
                            closeKeyboard();
                            checkForAffectedTripProfiles();
                        }
                    }
                }
            } else {
                checkForAffectedTripProfiles();
            }
        }
    }

    /**
     * Scrolls to the organization address row (19) and shows its callout, with the same
     * deferred-listener pattern as checkToSave.
     */
    private void gotoOrgAddressError() {
        final int errorPosition = positionForListItem(19);
        if (positionCompletelyVisible(errorPosition)){
            showOrgAddressError();
        } else {
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)){
                        // Remove this scroll listener
                        mRecyclerView.removeOnScrollListener(this);
                        showOrgAddressError();
                    }
                }
            });
            mRecyclerView.smoothScrollToPosition(errorPosition);
        }
    }

    /**
     * Same pattern for the subgroup row (16).
     */
    private void gotoOrgSubgroupError() {
        final int errorPosition = positionForListItem(16);
        if (positionCompletelyVisible(errorPosition)){
            showOrgSubgroupError();
        } else {
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)){
                        // Remove this scroll listener
                        mRecyclerView.removeOnScrollListener(this);
                        showOrgSubgroupError();
                    }
                }
            });
            mRecyclerView.smoothScrollToPosition(errorPosition);
        }
    }

    /**
     * Same pattern for the affiliation row (17).
     */
    private void gotoOrgAffiliationError() {
        final int errorPosition = positionForListItem(17);
        if (positionCompletelyVisible(errorPosition)){
            showOrgAffiliationError();
        } else {
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE && positionCompletelyVisible(errorPosition)){
                        // Remove this scroll listener
                        mRecyclerView.removeOnScrollListener(this);
                        showOrgAffiliationError();
                    }
                }
            });
            mRecyclerView.smoothScrollToPosition(errorPosition);
        }
    }

    /**
     * Acts only on searches started by selectOrgLocation. The parameter can be null from the
     * failure handler, so results are read from mDuplicateOrgs. A single result whose name and
     * website match the entry, ignoring case and the http prefix, is adopted straight away;
     * several results or an inexact one open the chooser.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotOrganizationsMessage(Organizations.GotOrganizationsMessage message){
        if (mGettingDuplicateOrgs){
            mGettingDuplicateOrgs = false;
            if (mDuplicateOrgs.getErrorGettingOrganizations() == null && mDuplicateOrgs.getOrganizations().size() > 0){
                mSystemActivityDialog.hide();
                if (mDuplicateOrgs.getOrganizations().size() == 1 &&
                        mOrganization.getName() != null &&
                        mDuplicateOrgs.getOrganizations().get(0).getName() != null &&
                        mOrganization.getName().equalsIgnoreCase(mDuplicateOrgs.getOrganizations().get(0).getName()) &&
                        mOrganization.getWebsite() != null &&
                        mDuplicateOrgs.getOrganizations().get(0).getWebsite() != null &&
                        FormCheck.removeHTTPFromUrlString(mOrganization.getWebsite()).equalsIgnoreCase(FormCheck.removeHTTPFromUrlString(mDuplicateOrgs.getOrganizations().get(0).getWebsite()))){
                    useDuplicateOrg(mDuplicateOrgs.getOrganizations().get(0));
                    // The location step is called directly here, so the flag set by
                    // useDuplicateOrg is cleared to stop onResume from running it a second time.
                    mSelectedDuplicateOrg = false;
                    selectOrgLocation();
                } else {
                    selectDuplicateOrganization();
                }
            } else {
                // No results or an error means the organization is treated as new:
                // mFetchingOrgDetails is set and the location picker opens through the details
                // handler. The checking dialog is not hidden on this path.
                checkExistingOrgLocationsDownloaded();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetOrganizationsMessage(Organizations.FailedToGetOrganizationsMessage message){
        // A failed search is handled like an empty one, falling through to the location step.
        onGotOrganizationsMessage(null);
    }

    /**
     * When the home or organization location moved, gathers the distinct trip profile names tied
     * to the old locations and asks for confirmation before saving. Cancel stops, Save continues
     * to warnIfNoOrganization, and a tapped profile name leaves for the trips screen. With nothing
     * affected, it goes straight on.
     */
    private void checkForAffectedTripProfiles(){
        boolean homeLocationChanged = homeLocationChanged();
        boolean orgLocationChanged = orgLocationChanged();

        if (homeLocationChanged || orgLocationChanged) {
            List<String> affectedTripProfiles = new ArrayList<String>();

            // Names already collected are skipped, so a profile tied to both the home and the
            // organization appears once.
            if (homeLocationChanged && User.get(getActivity()).getHome() != null &&
                    User.get(getActivity()).getHome().getTripProfiles() != null &&
                    User.get(getActivity()).getHome().getTripProfiles().size() > 0){
                for (String tripProfile : User.get(getActivity()).getHome().getTripProfiles()){
                    boolean referenced = false;
                    for (String existingTripProfile : affectedTripProfiles){
                        if (tripProfile.equals(existingTripProfile)){
                            referenced = true;
                        }
                    }
                    if (!referenced) {
                        affectedTripProfiles.add(tripProfile);
                    }
                }
            }

            if (orgLocationChanged && User.get(getActivity()).getOrganization() != null &&
                    User.get(getActivity()).getOrganization().getSelectedLocation() != null &&
                    User.get(getActivity()).getOrganization().getSelectedLocation().getTripProfiles() != null &&
                    User.get(getActivity()).getOrganization().getSelectedLocation().getTripProfiles().size() > 0){
                for (String tripProfile : User.get(getActivity()).getOrganization().getSelectedLocation().getTripProfiles()){
                    boolean referenced = false;
                    for (String existingTripProfile : affectedTripProfiles){
                        if (tripProfile.equals(existingTripProfile)){
                            referenced = true;
                        }
                    }
                    if (!referenced) {
                        affectedTripProfiles.add(tripProfile);
                    }
                }
            }

            // We have some affected trip profiles... now let's show the notice
            if (affectedTripProfiles.size() > 0) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Your trip profile");
                if (affectedTripProfiles.size() != 1) {
                    stringBuilder.append("s");
                }
                stringBuilder.append(":\n\n");

                List<String> clickableItems = new ArrayList<>();
                // Fewer than three names are all listed. Otherwise the first two are listed, then
                // "plus N other(s)": 5 names give A, B and "plus 3 others", and 3 names give "plus
                // 1 other". Each listed line becomes clickable.
                for (int i = 0; i < affectedTripProfiles.size(); i++) {
                    String tripProfile = affectedTripProfiles.get(i);
                    if (affectedTripProfiles.size() < 3) {
                        clickableItems.add(tripProfile);
                        stringBuilder.append(tripProfile);
                        stringBuilder.append("\n");
                    } else {
                        if (i < 2) {
                            clickableItems.add(tripProfile);
                            stringBuilder.append(tripProfile);
                            stringBuilder.append("\n");
                        } else {
                            int remaining = affectedTripProfiles.size() - 2;
                            StringBuilder plusItem = new StringBuilder();
                            plusItem.append("plus ");
                            plusItem.append(remaining);
                            plusItem.append(" other");
                            if (remaining != 1) {
                                plusItem.append("s");
                            }
                            clickableItems.add(plusItem.toString());
                            stringBuilder.append(plusItem.toString());
                            stringBuilder.append("\n");
                            break;
                        }
                    }
                }

                stringBuilder.append("\n");
                stringBuilder.append("will be updated to use ");
                // The closing sentence names whichever locations changed: both, home only, or
                // organization only.
                if (homeLocationChanged && orgLocationChanged) {
                    stringBuilder.append("your new home and organization locations");
                } else {
                    if (homeLocationChanged) {
                        stringBuilder.append("your new home location");
                    } else {
                        stringBuilder.append("your new organization location");
                    }
                }
                stringBuilder.append(" going forward.");

                SpannableString spannableString = new SpannableString(stringBuilder);
                for (String clickableItem : clickableItems){
                    // Each clickable item is placed at the first place its text occurs in the
                    // built message.
                    int clickableItemStartIndex = stringBuilder.indexOf(clickableItem);
                    int clickableItemEndIndex = clickableItemStartIndex + clickableItem.length();
                    BaseClickableSpan clickableSpan = new BaseClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            closeDialog(mTripProfilesDialog);
                            BottomNavActivity bottomNavActivity = (BottomNavActivity)getActivity();
                            // The back stack is cleared before the trips screen is shown in the
                            // bottom navigation; the unsaved profile edits are not saved on this
                            // path.
                            clearBackStack();
                            TripsFragment tripsFragment = TripsFragment.newInstance(false, false, false, false, false, false,
                                    false, false, true, false, false, false, false, -1, null, null, null, null, -1);
                            if ( bottomNavActivity != null) {
                                bottomNavActivity.changeBottomNavFragment(tripsFragment);
                            }
                        }
                    };

                    spannableString.setSpan(clickableSpan, clickableItemStartIndex, clickableItemEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // The built message is never empty here, so this goes on to the dialog whenever
                // the activity exists.
                if (spannableString.length() > 0 && getActivity() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    View customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_view, mRecyclerView, false);
                    TextView tripProfilesTextView = customView.findViewById(R.id.textView);
                    tripProfilesTextView.setText(spannableString);
                    tripProfilesTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    builder.setView(customView);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            warnIfNoOrganization();
                        }
                    });
                    mTripProfilesDialog = builder.create();
                    mCurrentAlertDialog = mTripProfilesDialog;
                    mCurrentAlertDialog.show();
                } else {
                    warnIfNoOrganization();
                }
            } else {
                warnIfNoOrganization();
            }
        } else {
            warnIfNoOrganization();
        }
    }

    /**
     * Compares coordinates exactly with the saved home. It dereferences mHome and the saved home,
     * and checkToSave has already required mHome to have coordinates.
     */
    private boolean homeLocationChanged(){
        return (mHome.getLatitude() != User.get(getActivity()).getHome().getLatitude() ||
                mHome.getLongitude() != User.get(getActivity()).getHome().getLongitude());
    }

    /**
     * True when exactly one side has an organization, or when both do and their ids differ or
     * their names differ, with null names handled. saveProfile uses it to choose which
     * organization to send.
     */
    private boolean orgChanged() {
        boolean orgChanged =
                (mOrganization == null && User.get(getActivity()).getOrganization() != null) ||
                        (mOrganization != null && User.get(getActivity()).getOrganization() == null) ||
                        (mOrganization != null && User.get(getActivity()).getOrganization() != null &&
                                (mOrganization.getOrganizationId() != User.get(getActivity()).getOrganization().getOrganizationId() ||
                                        (mOrganization.getName() == null && User.get(getActivity()).getOrganization().getName() != null ||
                                                (mOrganization.getName() != null && User.get(getActivity()).getOrganization().getName() == null)) ||
                                        (mOrganization.getName() != null && User.get(getActivity()).getOrganization().getName() != null &&
                                                !mOrganization.getName().equals(User.get(getActivity()).getOrganization().getName()))));
        return orgChanged;
    }

    /**
     * Only a saved organization (positive id) can report a moved location. That happens when User
     * has no organization or selected location, or the coordinates differ; a new organization
     * gives false and adds no trip-profile notice.
     */
    private boolean orgLocationChanged(){
        boolean orgLocationChanged = (mOrganization != null && mOrganization.getOrganizationId() > 0 &&
                (
                        User.get(getActivity()).getOrganization() == null ||
                                User.get(getActivity()).getOrganization().getSelectedLocation() == null ||
                                mOrganization.getSelectedLocation().getLatitude() != User.get(getActivity()).getOrganization().getSelectedLocation().getLatitude() ||
                                mOrganization.getSelectedLocation().getLongitude() != User.get(getActivity()).getOrganization().getSelectedLocation().getLongitude()
                        )
        );

        return orgLocationChanged;
    }

    /**
     * Without a named organization, asks whether to add one: "Enter Org." scrolls to the
     * organization header (13), and the other button saves anyway. The dialog is built once. With
     * an organization, email verification is checked next.
     */
    private void warnIfNoOrganization(){
        if (mOrganization == null || mOrganization.getName() == null || mOrganization.getName().length() <= 0){
            if (mWarnIfNoOrgDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("\uD83C\uDFE2 Your Organization");
                builder.setMessage("We highly recommend entering the organization where you work, go to school, or commute." +
                        "\n\nYour organization is needed for carpool matching, makes you eligible for special rewards, and ensures your activity is properly attributed.");
                builder.setPositiveButton("Enter Org.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gotoListItem(13);
                    }
                });
                builder.setNegativeButton("Don't enter Org.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveProfile();
                    }
                });
                mWarnIfNoOrgDialog = builder.create();
            }
            mCurrentAlertDialog = mWarnIfNoOrgDialog;
            mCurrentAlertDialog.show();
        } else {
            checkOrgEmailVerify();
        }
    }

    private boolean validVerificationEmail(String email){
        boolean validVerificationEmail = false;

        if (email.length() > 0){
            for (EmailVerify emailVerify : mOrganization.getEmailVerifications()){
                if ((emailVerify.getAffiliationId() <= 0 || emailVerify.getAffiliationId() == mOrganization.getSelectedAffiliation().getAffiliationId())) {
                    for (String postfix : emailVerify.getPostfixes()) {
                        int indexOfPostfix = email.lastIndexOf(postfix);
                        if (email.endsWith(postfix) && email.length() > postfix.length()) {
                            validVerificationEmail = true;
                        }
                    }
                }
            }
        }

        return validVerificationEmail;
    }

    private void checkOrgEmailVerify(){
        if (mOrganization != null && mOrganization.getEmailVerifications() != null && mOrganization.getEmailVerifications().size() > 0){
            EmailVerify emailVerifyChallenge = null;
            for (EmailVerify emailVerify : mOrganization.getEmailVerifications()){
                if (emailVerify.getPostfixes() != null && emailVerify.getPostfixes().size() > 0 &&
                        (emailVerify.getAffiliationId() <= 0 || (mOrganization.getSelectedAffiliation() != null && mOrganization.getSelectedAffiliation().getAffiliationId() == emailVerify.getAffiliationId()))){
                    emailVerifyChallenge = emailVerify;
                    break;
                }
            }
            if (emailVerifyChallenge != null && emailVerifyChallenge.getPostfixes() != null &&
                    emailVerifyChallenge.getPostfixes().size() > 0){
                boolean email1Required = false, email1Verified = false, email2Required = false, email2Verified = false;

                if (User.get(getActivity()).getPrimaryEmail() != null &&
                        User.get(getActivity()).getPrimaryEmail().length() > 0 &&
                        User.get(getActivity()).isPrimaryEmailValid()) {
                    for (String postfix : emailVerifyChallenge.getPostfixes()) {
                        if (User.get(getActivity()).getPrimaryEmail().toLowerCase().contains(postfix.toLowerCase())) {
                            email1Required = true;
                            if (User.get(getActivity()).getPrimaryEmailVerify() == 4) {
                                email1Verified = true;
                            }
                        }
                    }
                }
                if (User.get(getActivity()).getSecondaryEmail() != null &&
                        User.get(getActivity()).getSecondaryEmail().length() > 0 &&
                        User.get(getActivity()).isSecondaryEmailValid()) {
                    for (String postfix : emailVerifyChallenge.getPostfixes()) {

                        if (User.get(getActivity()).getSecondaryEmail().toLowerCase().contains(postfix.toLowerCase())) {
                            email2Required = true;
                            if (User.get(getActivity()).getSecondaryEmailVerify() == 4) {
                                email2Verified = true;
                            }
                        }
                    }
                }

                // A verified email settles it; the primary is checked first
                if (email1Verified){
                    // A verified primary email ends the need for the secondary one, and a verified
                    // secondary does the same for the primary, so only an email still lacking
                    // verification gets a notice.
                    email2Required = false;
                    email2Verified = false;
                } else if (email2Verified){
                    email1Required = false;
                    email1Verified = false;
                }

                if (email1Required && !email1Verified){
                    showVerifyEmailNotice(User.get(getActivity()).getPrimaryEmail());
                } else if (email2Required && !email2Verified) {
                    showVerifyEmailNotice(User.get(getActivity()).getSecondaryEmail());
                } else if (!email1Required && !email1Verified && !email2Required && !email2Verified) {
                    // The dialog is built once; its message is rebuilt below on every showing
                    // because it names the organization and the current emails.
                    if (mAddEmailDialog == null && getActivity() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        View customView = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_entry, mRecyclerView, false);
                        mAddEmailEditText = customView.findViewById(R.id.edit_text);
                        mAddEmailEditText.setHint("enter your email");
                        mAddEmailEditText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                String enteredText = s.toString();
                                // Leading or trailing spaces are trimmed away; setText fires this
                                // watcher again with the trimmed text, and that second pass
                                // updates the Add Email button.
                                if (enteredText.startsWith(" ") || enteredText.endsWith(" ")) {
                                    // Trim the text, which fires this watcher again
                                    mAddEmailEditText.setText(mAddEmailEditText.getText().toString().trim());
                                } else {
                                    // Add Email stays enabled only while the text passes
                                    // validVerificationEmail for this organization.
                                    mAddEmailDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(validVerificationEmail(s.toString()));
                                }
                            }
                        });

                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mAddEmailEditText.getLayoutParams();
                        mlp.leftMargin -= mAddEmailEditText.getPaddingLeft();
                        mlp.rightMargin -= mAddEmailEditText.getPaddingRight();
                        customView.setLayoutParams(mlp);
                        mAddEmailEditText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        mAddEmailEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        mAddEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                boolean handled = true;
                                // Done submits only a valid email; otherwise the action is
                                // consumed and the dialog stays open.
                                if (actionId == EditorInfo.IME_ACTION_DONE) {
                                    if (validVerificationEmail(mAddEmailEditText.getText().toString())) {
                                        mCurrentAlertDialog.dismiss();
                                        handled = false;
                                        addNewEmail();
                                    }
                                }
                                return handled;
                            }
                        });

                        builder.setTitle("Enter Your Email");
                        builder.setView(customView);
                        builder.setNegativeButton("Cancel", null);
                        builder.setPositiveButton("Add Email", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mCurrentAlertDialog.dismiss();
                                addNewEmail();
                            }
                        });

                        mAddEmailDialog = builder.create();
                    }

                    StringBuilder message = new StringBuilder();
                    message.append(emailVerifyExplainerForOrg(mOrganization.getName(), mOrganization.getSelectedAffiliation()));

                    message.append("\n\nPlease enter your ");
                    message.append(mOrganization.getName());
                    message.append(" email address below");
                    // An existing secondary email is replaced by the new one; without one the new
                    // address is added as secondary and the primary is kept.
                    if (User.get(getActivity()).getSecondaryEmail() != null && User.get(getActivity()).getSecondaryEmail().length() > 0) {
                        message.append(", which will replace your ");
                        message.append(User.get(getActivity()).getSecondaryEmail());
                        message.append(" email address.");
                    } else {
                        message.append(". This will be added as a secondary email and will not replace your ");
                        message.append(User.get(getActivity()).getPrimaryEmail());
                        message.append(" email.");
                    }
                    mAddEmailDialog.setMessage(message.toString());
                    mCurrentAlertDialog = mAddEmailDialog;
                    mCurrentAlertDialog.show();
                    // getButton gives null before the dialog is shown, so the button is disabled
                    // after show() until the watcher enables it.
                    mCurrentAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showKeyboard(mCurrentAlertDialog);
                        }
                    }, Globals.DELAY_IN_MILLISECONDS_TO_LOAD_KEYBOARD_FOR_FORM);
                } else {
                    saveProfile();
                }
            } else {
                saveProfile();
            }
        } else {
            saveProfile();
        }
    }

    /**
     * Save Profile goes ahead with saving and Cancel stops; the notice only explains that
     * verification follows by email.
     */
    private void showVerifyEmailNotice(String email){
        AlertDialog.Builder verifyDialog = new AlertDialog.Builder(getActivity());
        verifyDialog.setTitle("Verify Your Email");
        verifyDialog.setMessage("When you save your profile, we'll send an email to " + email +
                " with a link that you must click on to verify your affiliation with " + mOrganization.getName() +
                ".\n\nYOUR AFFILIATION WITH " + mOrganization.getName().toUpperCase() + " WILL NOT BE COMPLETE UNTIL YOU VERIFY YOUR EMAIL.");
        verifyDialog.setNegativeButton("Cancel", null);
        verifyDialog.setPositiveButton("Save Profile", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveProfile();
            }
        });
        mCurrentAlertDialog = verifyDialog.create();
        mCurrentAlertDialog.show();
    }

    /**
     * Copies every contact field from User, replaces the secondary email with the entered one, and
     * sends the change. onChangedUserContactInfoMessage or onFailedToChangeUserContactInfoMessage
     * continues.
     */
    private void addNewEmail() {
        ContactInfo contactInfo = new ContactInfo();
        contactInfo.setPrimaryEmail(User.get(getActivity()).getPrimaryEmail());
        contactInfo.setSecondaryEmail(User.get(getActivity()).getSecondaryEmail());
        contactInfo.setMailingName(User.get(getActivity()).getMailingName());
        contactInfo.setMailingAddress(User.get(getActivity()).getMailingAddress());
        contactInfo.setPhone(User.get(getActivity()).getPhone());
        contactInfo.setPhone2(User.get(getActivity()).getPhone2());
        contactInfo.setPhoneText(User.get(getActivity()).isPhoneText());
        contactInfo.setPhoneCall(User.get(getActivity()).isPhoneCall());
        contactInfo.setPhoneOnly(User.get(getActivity()).isPhoneOnly());

        // overpower the secondary email address with new one
        mEnteredSecondaryEmail = mAddEmailEditText.getText().toString();
        contactInfo.setSecondaryEmail(mEnteredSecondaryEmail);

        mSystemActivityDialog.showSaving(true);
        User.get(getActivity()).changeContactInfo(getActivity(), contactInfo, null);
    }

    /**
     * Hides the activity dialog and tells the user to check their email for the verification link.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResendVerifyEmailDoneMessage(User.ResendVerifyEmailDoneMessage message) {
        mSystemActivityDialog.hide();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Email In Use");
        builder.setMessage("Please check your email and click the link to verify your account.");
        builder.setPositiveButton(android.R.string.ok, null);
        mCurrentAlertDialog = builder.create();
        mCurrentAlertDialog.show();
    }

    /**
     * Hides the activity dialog and reports that the verification email could not be re-sent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResendVerifyEmailFailedMessage(User.ResendVerifyEmailFailedMessage message) {
        mSystemActivityDialog.hide();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Oops");
        builder.setMessage("\uD83D\uDE15  Sorry, we couldn't re-send your verification email. Please check your Internet connection and try again.");
        builder.setPositiveButton(android.R.string.ok, null);
        mCurrentAlertDialog = builder.create();
        mCurrentAlertDialog.show();
    }

    /**
     * Once the contact info has changed, the verification check runs again against User's data
     * before saving.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangedUserContactInfoMessage(User.ChangedUserContactInfoMessage message) {
        mSystemActivityDialog.hide();
        checkOrgEmailVerify();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToChangeUserContactInfoMessage(User.FailedToChangeUserContactInfoMessage message) {
        mSystemActivityDialog.hide();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setNegativeButton("Close", null);

        // Code 505 means the email is already taken, and Change Email reopens the verification
        // check; any other code gets a generic message with only Close.
        switch (User.get(getActivity()).getErrorChangingContactInfo().getErrorCode())
        {
            case 505:
                builder.setTitle("Email In Use");
                builder.setMessage("The email " + mEnteredSecondaryEmail + " is already being used by another account. You can change your email or contact us if you think there is an error.");
                builder.setPositiveButton("Change Email", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        checkOrgEmailVerify();
                    }
                });
                break;

            default:
                builder.setTitle("Error Saving Email");
                builder.setMessage("Sorry, we're unable to add your new email address " + mEnteredSecondaryEmail + ".  Please check your Internet connection and try again.");
                break;
        }

        mCurrentAlertDialog = builder.create();
        mCurrentAlertDialog.show();
    }

    /**
     * Builds a Profile from the working fields and sends it. When the baseline isn't set up its
     * days and mode are read, which checkToSave has required. The reply arrives as
     * ChangedProfileMessage or FailedToChangeProfileMessage.
     */
    private void saveProfile() {
        mSystemActivityDialog.showSaving(true);

        Profile profile = new Profile();
        profile.setUserName(mUsername);
        profile.setFirstName(mFirstName);
        profile.setLastName(mLastName);
        profile.setGender(mGender);
        profile.setSmokes(mSmokes);
        profile.setTimeZoneId(mTimeZone.getTimeZoneId());

        profile.setBaselineSetup(User.get(getActivity()).isBaselineSetup());
        if (!profile.isBaselineSetup()) {
            profile.setBaselineDays(mBaselineCommuteDays.getValue());
            profile.setBaselineMode(mBaselineCommuteMode.getValue());
        }

        // The edited home is sent only when its coordinates differ; otherwise a Location built
        // from the saved home is sent.
        if (homeLocationChanged()) {
            profile.setHome(new Location(mHome));
        }
        else {
            profile.setHome(new Location(User.get(getActivity()).getHome()));
        }

        // A changed organization is sent as edited. A new named one with id 0 gets id -1 before
        // sending. When unchanged, the saved organization is sent with the edited location,
        // subgroup and affiliation laid over it.
        if (orgChanged()) {
            profile.setOrganization(new Organization(mOrganization));
            if ((profile.getOrganization().getOrganizationId() == 0) &&
                    (profile.getOrganization().getName() != null) &&
                    (profile.getOrganization().getName().length() > 0)) {
                profile.getOrganization().setOrganizationId(-1);
            }
        }
        else {
            profile.setOrganization(new Organization(User.get(getActivity()).getOrganization()));

            if (mOrganization != null) {
                if (mOrganization.getSelectedLocation() != null) {
                    profile.getOrganization().setSelectedLocation(new Location(mOrganization.getSelectedLocation()));
                }
                if (mOrganization.getSelectedSubgroup() != null) {
                    profile.getOrganization().setSelectedSubgroup(mOrganization.getSelectedSubgroup());
                }
                if (mOrganization.getSelectedAffiliation() != null) {
                    profile.getOrganization().setSelectedAffiliation(mOrganization.getSelectedAffiliation());
                }
            }
        }

        profile.setCommuteDays(mCommuteDays);
        profile.setDepartTime(mLeaveTime.getTime());
        profile.setReturnTime(mReturnTime.getTime());
        profile.getTravelCriteria().setBike(mBike);
        profile.getTravelCriteria().setRideshare(mRideshare);
        profile.getTravelCriteria().setTransit(mTransit);
        profile.getTravelCriteria().setWalk(mWalk);
        profile.getTravelCriteria().setGender(mMatchPreferenceGender);
        profile.getTravelCriteria().setSmoke(mMatchPreferenceSmoking);
        profile.getTravelCriteria().setCarpoolingRole(mCarpoolingRole.getValue());
        profile.getTravelCriteria().setCarpoolingVehicle(mCarpoolingVehicle);
        profile.setAboutMe(mAboutMe);

        // Languages are sent as their ids, and an empty list is sent when none were chosen.
        List<String> languages = new ArrayList<>();
        if (mLanguages != null) {
            for (Language language : mLanguages) {
                languages.add(language.getLanguageId());
            }
        }
        profile.setLanguages(languages);

        User.get(getActivity()).changeProfile(getActivity(), profile);
    }

    /**
     * After a successful save, contact info, messages, cobranding and locations are refreshed, and
     * the dialog's OK closes the fragment. The contact info reply also reaches
     * onGotUserContactInfoMessage here and starts a profile reload.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangedProfileMessage(User.ChangedProfileMessage message) {
        mSystemActivityDialog.hide();

        User.get(getActivity()).fetchContactInfo(getActivity());
        Messages.get().refreshMessages(getActivity());
        Cobranding.get().refreshCobranding(getActivity());
        Locations.get().refreshLocations(getActivity());

        if (getActivity() != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDC4D  Changes Saved");
            builder.setMessage("Thanks for updating your profile!");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) {
                    dismissFragment();
                }
            });
            mCurrentAlertDialog = builder.create();
            mCurrentAlertDialog.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToChangeProfileMessage(User.FailedToChangeProfileMessage message) {
        mSystemActivityDialog.hide();

        if (getActivity() != null) {

            String message2;
            DialogInterface.OnClickListener buttonListener;

            int errorCode;
            // The error code is read inside a try, so anything thrown while reading it gives -1
            // and the generic message.
            try {
                errorCode = User.get(getActivity()).getErrorChangingProfile().getErrorCode();
            }
            catch (Exception ex) {
                errorCode = -1;
            }

            // Codes 8001 to 8006 each point at one field: about me (row 8), organization name
            // (14), username (2) for three codes, and organization location (19). Pressing OK
            // scrolls to that row and shows a callout. Any other code offers only OK, which closes
            // the fragment.
            switch (errorCode) {
                case 8001:
                    message2 = "There's inappropriate language in your 'about me.' Please change it and try again.";
                    buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final int errorPosition = positionForListItem(8);

                            if (positionCompletelyVisible(errorPosition)) {
                                showAboutMeDirtyError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);
                                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
                                            if (positionCompletelyVisible(errorPosition)) {
                                                mRecyclerView.removeOnScrollListener(this);
                                                showAboutMeDirtyError();
                                            }
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;

                case 8002:
                    message2 = "Your organization name is inappropriate. Please change it and try again.";
                    buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final int errorPosition = positionForListItem(14);

                            if (positionCompletelyVisible(errorPosition)) {
                                showOrgNameDirtyError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);
                                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
                                            if (positionCompletelyVisible(errorPosition)) {
                                                mRecyclerView.removeOnScrollListener(this);
                                                showOrgNameDirtyError();
                                            }
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;

                case 8003:
                    message2 = "Your username name is invalid. Please change it and try again.";
                    buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final int errorPosition = positionForListItem(2);

                            if (positionCompletelyVisible(errorPosition)) {
                                showUserNameServerInvalidError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);
                                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
                                            if (positionCompletelyVisible(errorPosition)) {
                                                mRecyclerView.removeOnScrollListener(this);
                                                showUserNameServerInvalidError();
                                            }
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;

                case 8004:
                    message2 = "Your organization location is invalid. Please change it and try again.";
                    buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final int errorPosition = positionForListItem(19);

                            if (positionCompletelyVisible(errorPosition)) {
                                showOrgAddressServerError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);
                                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
                                            if (positionCompletelyVisible(errorPosition)) {
                                                mRecyclerView.removeOnScrollListener(this);
                                                showOrgAddressServerError();
                                            }
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;

                case 8005:
                    message2 = "Your username name is inappropriate. Please change it and try again.";
                    buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final int errorPosition = positionForListItem(2);

                            if (positionCompletelyVisible(errorPosition)) {
                                showUserNameDirtyError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);
                                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
                                            if (positionCompletelyVisible(errorPosition)) {
                                                mRecyclerView.removeOnScrollListener(this);
                                                showUserNameDirtyError();
                                            }
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;

                case 8006:
                    message2 = "Please try entering a different username.";
                    buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final int errorPosition = positionForListItem(2);

                            if (positionCompletelyVisible(errorPosition)) {
                                showUserNameTakenError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);
                                        if ((errorPosition >= 0) && (newState == RecyclerView.SCROLL_STATE_IDLE)) {
                                            if (positionCompletelyVisible(errorPosition)) {
                                                mRecyclerView.removeOnScrollListener(this);
                                                showUserNameTakenError();
                                            }
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    };
                    break;

                default:
                    message2 = "Sorry, we couldn't save your profile. Please check your Internet connection and try again.";
                    buttonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissFragment();
                        }
                    };
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15  Error Saving Profile");
            builder.setMessage(message2);
            builder.setPositiveButton(android.R.string.ok, buttonListener);
            mCurrentAlertDialog = builder.create();
            mCurrentAlertDialog.show();
        }
    }

    /**
     * Focuses the field and opens the keyboard first, then skips rebuilding if the same callout is
     * already showing. The notch points near the field's left padding and 15 scaled units below
     * its top margin.
     */
    private void showUserNameBlankError() {
        BaseEditText editText = mUsernameView.getEditText();

        if (!editText.hasFocus()) {
            mUsernameView.focusOnEditText();
        }

        if (mCalloutError.isVisible() && (mCalloutError.getCalloutTag() == 1)) {
            return;
        }

        // point the error callout's notch at the top of the username field
        mCalloutError.setText("Enter your username");
        mCalloutError.setTextAlignment(2);
        mCalloutError.setNotchPosition(11);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
        mCalloutError.pointNotchTo(editText.getPaddingLeft() + (int) Device.scaledDimension(4f),
                layoutParams.topMargin + (int) Device.scaledDimension(15f));
        mCalloutError.setCalloutTag(1);
        // The literal side arguments 6, 3 and 4 have the same values as ConstraintSet.START, TOP
        // and BOTTOM, which the later methods pass by name.
        mCalloutError.constrainView(editText, 6, mUsernameView.getConstraintLayout(), 3, null, 2, null, 4);
        mCalloutError.show(mUsernameView.getConstraintLayout());
    }

    /**
     * Same as the username blank callout, but for the first name field with tag 3.
     */
    private void showFirstNameBlankError() {
        BaseEditText editText = mFirstNameView.getEditText();

        if (!editText.hasFocus()) {
            mFirstNameView.focusOnEditText();
        }

        if (mCalloutError.isVisible() && (mCalloutError.getCalloutTag() == 3)) {
            return;
        }

        // point the error callout's notch at the top of the first name field
        mCalloutError.setText("Enter your first name");
        mCalloutError.setTextAlignment(2);
        mCalloutError.setNotchPosition(11);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
        mCalloutError.pointNotchTo(editText.getPaddingLeft() + (int) Device.scaledDimension(4f),
                layoutParams.topMargin + (int) Device.scaledDimension(15f));
        mCalloutError.setCalloutTag(3);
        mCalloutError.constrainView(editText, 6, mFirstNameView.getConstraintLayout(), 3, null, 2, null, 4);
        mCalloutError.show(mFirstNameView.getConstraintLayout());
    }

    /**
     * Same as the username blank callout, but for the last name field with tag 5.
     */
    private void showLastNameBlankError() {
        BaseEditText editText = mLastNameView.getEditText();

        if (!editText.hasFocus()) {
            mLastNameView.focusOnEditText();
        }

        if (mCalloutError.isVisible() && (mCalloutError.getCalloutTag() == 5)) {
            return;
        }

        // point the error callout's notch at the top of the last name field
        mCalloutError.setText("Enter your last name");
        mCalloutError.setTextAlignment(2);
        mCalloutError.setNotchPosition(11);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
        mCalloutError.pointNotchTo(editText.getPaddingLeft() + (int) Device.scaledDimension(4f),
                layoutParams.topMargin + (int) Device.scaledDimension(15f));
        mCalloutError.setCalloutTag(5);
        mCalloutError.constrainView(editText, 6, mLastNameView.getConstraintLayout(), 3, null, 2, null, 4);
        mCalloutError.show(mLastNameView.getConstraintLayout());
    }

    /**
     * Places the callout beside the field, constrained to its start, with the notch 22 scaled
     * units below the top margin.
     */
    private void showUserNameInvalidError() {
        BaseEditText editText = mUsernameView.getEditText();

        if (!editText.hasFocus()) {
            mUsernameView.focusOnEditText();
        }

        if (mCalloutError.isVisible() && (mCalloutError.getCalloutTag() == 2)) {
            return;
        }

        // place the error callout beside the username field
        mCalloutError.setText("Username must\nbe 6-16 char.");
        mCalloutError.setTextAlignment(3);
        mCalloutError.setNotchPosition(5);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
        mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22f));
        mCalloutError.setCalloutTag(2);
        mCalloutError.constrainView(null, 6, mUsernameView.getConstraintLayout(), 3, editText, 6, null, 4);
        mCalloutError.show(mUsernameView.getConstraintLayout());
    }

  /**
   * Uses tag 2 like the local invalid and other username callouts, so while any tag-2 callout is
   * visible this one leaves it in place.
   */
  private void showUserNameServerInvalidError() {
    final BaseEditText editText = mUsernameView.getEditText();

    if (!editText.hasFocus()) {
      mUsernameView.focusOnEditText();
    }

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 2) {
      mCalloutError.setText("Invalid name");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) editText.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(2);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mUsernameView.getConstraintLayout(),
          ConstraintSet.TOP,
          editText,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mUsernameView.getConstraintLayout());
    }
  }

  /**
   * Shown for server code 8005; also uses tag 2.
   */
  private void showUserNameDirtyError() {
    final BaseEditText editText = mUsernameView.getEditText();

    if (!editText.hasFocus()) {
      mUsernameView.focusOnEditText();
    }

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 2) {
      mCalloutError.setText("Use approriate\nlanguage");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) editText.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(2);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mUsernameView.getConstraintLayout(),
          ConstraintSet.TOP,
          editText,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mUsernameView.getConstraintLayout());
    }
  }

  /**
   * Shown for server code 8006; also uses tag 2.
   */
  private void showUserNameTakenError() {
    final BaseEditText editText = mUsernameView.getEditText();

    if (!editText.hasFocus()) {
      mUsernameView.focusOnEditText();
    }

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 2) {
      mCalloutError.setText("Try different\nusername");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) editText.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(2);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mUsernameView.getConstraintLayout(),
          ConstraintSet.TOP,
          editText,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mUsernameView.getConstraintLayout());
    }
  }

  /**
   * Tag 4; the text states the 1 to 32 character rule checkToSave applies.
   */
  private void showFirstNameInvalidError() {
    final BaseEditText editText = mFirstNameView.getEditText();

    if (!editText.hasFocus()) {
      mFirstNameView.focusOnEditText();
    }

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 4) {
      mCalloutError.setText("First name is\n1-32 char.");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) editText.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(4);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mFirstNameView.getConstraintLayout(),
          ConstraintSet.TOP,
          editText,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mFirstNameView.getConstraintLayout());
    }
  }

  /**
   * Tag 6; same rule for the last name.
   */
  private void showLastNameInvalidError() {
    final BaseEditText editText = mLastNameView.getEditText();

    if (!editText.hasFocus()) {
      mLastNameView.focusOnEditText();
    }

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 6) {
      mCalloutError.setText("Last name is\n1-32 char.");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) editText.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(6);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mLastNameView.getConstraintLayout(),
          ConstraintSet.TOP,
          editText,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mLastNameView.getConstraintLayout());
    }
  }

  /**
   * Clears focus and closes the keyboard before pointing at the gender spinner with tag 7.
   */
  private void showGenderNotSelectedError() {
    final BaseSpinner spinner = mGenderView.getSpinner();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 7) {
      mCalloutError.setText("Select gender");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) spinner.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(7);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mGenderView.getConstraintLayout(),
          ConstraintSet.TOP,
          spinner,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mGenderView.getConstraintLayout());
    }
  }

  /**
   * Points at the smoker radio group with tag 8.
   */
  private void showSmokesNotSelectedError() {
    final RadioGroup radioGroup = mSmokerView.getRadioGroup();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 8) {
      mCalloutError.setText("Select smoker");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) radioGroup.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(8);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mSmokerView.getConstraintLayout(),
          ConstraintSet.TOP,
          radioGroup,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mSmokerView.getConstraintLayout());
    }
  }

  /**
   * Shown for server code 8001 beside the about me button, tag 19.
   */
  private void showAboutMeDirtyError() {
    final TextView textView = mAboutMeView.getTextViewButton();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 19) {
      mCalloutError.setText("Use approriate\nlanguage");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) textView.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(19);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mAboutMeView.getConstraintLayout(),
          ConstraintSet.TOP,
          textView,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mAboutMeView.getConstraintLayout());
    }
  }

  /**
   * Points at the home address button with tag 9.
   */
  private void showHomeAddressError() {
    final TextView textView = mHomeAddressView.getTextViewButton();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 9) {
      mCalloutError.setText("Home\naddress");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) textView.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(9);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mHomeAddressView.getConstraintLayout(),
          ConstraintSet.TOP,
          textView,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mHomeAddressView.getConstraintLayout());
    }
  }

  /**
   * Points at the mode spinner in the baseline row with tag 10.
   */
  private void showBaselineModeNotSelectedError() {
    final BaseSpinner spinner = mBaselineView.getSpinner();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 10) {
      mCalloutError.setText("Select commute");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) spinner.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(10);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mBaselineView.getConstraintLayout(),
          ConstraintSet.TOP,
          spinner,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mBaselineView.getConstraintLayout());
    }
  }

  /**
   * Same row as the mode callout, but the notch sits 66 scaled units down instead of 22, further
   * down the row that holds both spinners.
   */
  private void showBaselineDaysNotSelectedError() {
    final BaseSpinner spinner = mBaselineView.getSpinner();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 11) {
      mCalloutError.setText("Select days");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) spinner.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(66.0f));
      mCalloutError.setCalloutTag(11);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mBaselineView.getConstraintLayout(),
          ConstraintSet.TOP,
          spinner,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mBaselineView.getConstraintLayout());
    }
  }

  /**
   * Points at the leave time spinner with tag 12.
   */
  private void showLeaveTimeNotSelectedError() {
    final BaseSpinner spinner = mLeaveTimeView.getSpinner();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 12) {
      mCalloutError.setText("Select time");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) spinner.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(12);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mLeaveTimeView.getConstraintLayout(),
          ConstraintSet.TOP,
          spinner,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mLeaveTimeView.getConstraintLayout());
    }
  }

  /**
   * Points at the return time spinner with tag 13.
   */
  private void showReturnTimeNotSelectedError() {
    final BaseSpinner spinner = mReturnTimeView.getSpinner();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 13) {
      mCalloutError.setText("Select time");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) spinner.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(13);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mReturnTimeView.getConstraintLayout(),
          ConstraintSet.TOP,
          spinner,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mReturnTimeView.getConstraintLayout());
    }
  }

  /**
   * Shown for server code 8002 beside the organization name; it uses tag 18, like the website
   * callout.
   */
  private void showOrgNameDirtyError() {
    final TextView textView = mOrgNameView.getTextViewButton();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 18) {
      mCalloutError.setText("Use approp.\nlanguage");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) textView.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(18);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mOrgNameView.getConstraintLayout(),
          ConstraintSet.TOP,
          textView,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mOrgNameView.getConstraintLayout());
    }
  }

  /**
   * Shown when a new organization has no website; tag 18 is shared with the organization name
   * callout.
   */
  private void showOrgWebsiteError() {
    final TextView textView = mOrgWebsiteView.getTextViewButton();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 18) {
      mCalloutError.setText("Org.\nwebsite");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) textView.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(18);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mOrgWebsiteView.getConstraintLayout(),
          ConstraintSet.TOP,
          textView,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mOrgWebsiteView.getConstraintLayout());
    }
  }

  /**
   * Used both for a missing address (from gotoOrgAddressError) and by the server error variant
   * below with tag 14.
   */
  private void showOrgAddressError() {
    final TextView textView = mOrgAddressView.getTextViewButton();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 14) {
      mCalloutError.setText("Enter valid\naddress");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) textView.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(14);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mOrgAddressView.getConstraintLayout(),
          ConstraintSet.TOP,
          textView,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mOrgAddressView.getConstraintLayout());
    }
  }

  private void showOrgSubgroupError() {
    final Spinner spinner = mOrgSubgroupView.getSpinner();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 15) {
      // The label reads "Select" plus the organization's subgroup descriptor on a second line.
      mCalloutError.setText("Select\n" + mOrganization.getSubgroupDescriptor());
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) spinner.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(15);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mOrgSubgroupView.getConstraintLayout(),
          ConstraintSet.TOP,
          spinner,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mOrgSubgroupView.getConstraintLayout());
    }
  }

  /**
   * Points at the affiliation spinner with tag 16.
   */
  private void showOrgAffiliationError() {
    final Spinner spinner = mOrgAffiliationView.getSpinner();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 16) {
      mCalloutError.setText("Select\naffiliation");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) spinner.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(16);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mOrgAffiliationView.getConstraintLayout(),
          ConstraintSet.TOP,
          spinner,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mOrgAffiliationView.getConstraintLayout());
    }
  }

  /**
   * Shown for server code 8004; it uses tag 14, like the local address callout.
   */
  private void showOrgAddressServerError() {
    final TextView textView = mOrgAddressView.getTextViewButton();

    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 14) {
      mCalloutError.setText("Invalid\nlocation");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(5);

      final ConstraintLayout.LayoutParams layoutParams =
          (ConstraintLayout.LayoutParams) textView.getLayoutParams();
      mCalloutError.pointNotchTo(0, layoutParams.topMargin + (int) Device.scaledDimension(22.0f));
      mCalloutError.setCalloutTag(14);
      mCalloutError.constrainView(
          null,
          ConstraintSet.START,
          mOrgAddressView.getConstraintLayout(),
          ConstraintSet.TOP,
          textView,
          ConstraintSet.START,
          null,
          ConstraintSet.BOTTOM);
      mCalloutError.show(mOrgAddressView.getConstraintLayout());
    }
  }

  /**
   * The four mode callouts attach to their own radio groups, with notch heights of 47, 87, 127 and
   * 167 scaled units, 40 apart, one per group; tags 20 to 23.
   */
  private void showModeRideshareNotSelectedError() {
    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 20) {
      mCalloutError.setText("Select car/vanpool");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(7);
      mCalloutError.pointNotchTo((int) Device.scaledDimension(8.0f), (int) Device.scaledDimension(47.0f));
      mCalloutError.setCalloutTag(20);
      mCalloutError.constrainView(
          mModesView.getRideshareRadioGroup(),
          ConstraintSet.START,
          mModesView.getConstraintLayout(),
          ConstraintSet.TOP,
          null,
          0,
          null,
          0);
      mCalloutError.show(mModesView.getConstraintLayout());
    }
  }

  private void showModeBikeNotSelectedError() {
    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 21) {
      mCalloutError.setText("Select bike");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(7);
      mCalloutError.pointNotchTo((int) Device.scaledDimension(8.0f), (int) Device.scaledDimension(87.0f));
      mCalloutError.setCalloutTag(21);
      mCalloutError.constrainView(
          mModesView.getBikeRadioGroup(),
          ConstraintSet.START,
          mModesView.getConstraintLayout(),
          ConstraintSet.TOP,
          null,
          0,
          null,
          0);
      mCalloutError.show(mModesView.getConstraintLayout());
    }
  }

  private void showModeWalkNotSelectedError() {
    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 22) {
      mCalloutError.setText("Select walk");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(7);
      mCalloutError.pointNotchTo((int) Device.scaledDimension(8.0f), (int) Device.scaledDimension(127.0f));
      mCalloutError.setCalloutTag(22);
      mCalloutError.constrainView(
          mModesView.getWalkRadioGroup(),
          ConstraintSet.START,
          mModesView.getConstraintLayout(),
          ConstraintSet.TOP,
          null,
          0,
          null,
          0);
      mCalloutError.show(mModesView.getConstraintLayout());
    }
  }

  private void showModeTransitNotSelectedError() {
    clearFormFocus();
    closeKeyboard();

    if (!mCalloutError.isVisible() ||
        mCalloutError.getCalloutTag() != 23) {
      mCalloutError.setText("Select transit");
      mCalloutError.setTextAlignment(3);
      mCalloutError.setNotchPosition(7);
      mCalloutError.pointNotchTo((int) Device.scaledDimension(8.0f), (int) Device.scaledDimension(167.0f));
      mCalloutError.setCalloutTag(23);
      mCalloutError.constrainView(
          mModesView.getTransitRadioGroup(),
          ConstraintSet.START,
          mModesView.getConstraintLayout(),
          ConstraintSet.TOP,
          null,
          0,
          null,
          0);
      mCalloutError.show(mModesView.getConstraintLayout());
    }
  }

    @Override
    public String getTAG() {
        // Same string as the TAG constant.
        return "QM_ProfileFragment";
    }

    @Override
    public int getFragmentContainerType() {
        // Same value as FRAGMENT_CONTAINER_TYPE.
        return 2;
    }

    /**
     * When a BaseEditText reports that the keyboard was dismissed, focus leaves the form.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed event) {
        clearFormFocus();
    }

    /**
     * Clears focus and the dialog's keyboard before dismissing, so the keyboard doesn't stay open
     * over the list.
     */
    private void closeDialog(AlertDialog dialog) {
        clearFormFocus();
        closeKeyboard(dialog);
        dialog.dismiss();
    }

    private void clearFormFocus() {
        // Moves focus onto the empty-list text view so no form field keeps it.
        mEmptyListTextView.requestFocus();
    }

    public boolean isChangingHomeLocation() {
        return mChangingHomeLocation;
    }

    public boolean isChangingOrgLocation() {
        return mChangingOrgLocation;
    }

    /**
     * Retrieve the logical position from the backing list, based on just an item Id.
     * @param listItem - the list id number (not position)
     * @return - the item's position in the list
     */
    private int positionForListItem(int listItem) {
        // Linear search over the current id list. A missing id returns 0, the same as the first
        // row. With the time zone row hidden, id 11 is at index 9, after 1 to 8 and 10; with it
        // shown, id 11 is at 10.
        int position = 0;
        for (int i = 0; i < mListItems.size(); i++) {
            if (mListItems.get(i) == listItem) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Determine whether a list item is completely visible.
     * @param position - the position of the item to check
     * @return - whether the item is fully visible within the recycler view
     */
    private boolean positionCompletelyVisible(int position) {
        // True only for rows between the first and last completely visible positions, so a row cut
        // off at either edge counts as not visible.
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        boolean completelyVisible;
        if (position >= layoutManager.findFirstCompletelyVisibleItemPosition() && position <= layoutManager.findLastCompletelyVisibleItemPosition()) {
            completelyVisible = true;
        } else {
            completelyVisible = false;
        }
        return completelyVisible;
    }

    /**
     * Serves the id list that it shares with the fragment. Holders come from the fragment's cached
     * fields, not from new instances, so binding updates the same views the update* methods reach.
     */
    private class ProfileAdapter extends RecyclerView.Adapter<ProfileViewHolder> {

        List<Integer> mListItems;

        private ProfileAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflates with the activity's context; the holder constructors choose their own
            // layouts.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // Returns the cached holder for the type, creating it on first request.
            switch (viewType) {
                case GENERAL_HEADER_HOLDER:
                    if (mHeaderGeneralView == null) {
                        mHeaderGeneralView = new HeaderViewHolder(inflater, parent, HeaderViewHolder.GENERAL_HEADER_VIEW);
                    }
                    return mHeaderGeneralView;
                case USERNAME_HOLDER:
                    if (mUsernameView == null) {
                        // The list item id passed to a holder constructor selects that row's
                        // labels, adapters and listeners.
                        mUsernameView = new TitleTextInputViewHolder(inflater, parent, 2);
                    }
                    return mUsernameView;
                case FIRST_NAME_HOLDER:
                    if (mFirstNameView == null) {
                        mFirstNameView = new TitleTextInputViewHolder(inflater, parent, 3);
                    }
                    return mFirstNameView;
                case LAST_NAME_HOLDER:
                    if (mLastNameView == null) {
                        mLastNameView = new TitleTextInputViewHolder(inflater, parent, 4);
                    }
                    return mLastNameView;
                case GENDER_HOLDER:
                    if (mGenderView == null) {
                        mGenderView = new TitleSpinnerViewHolder(inflater, parent, 5);
                    }
                    return mGenderView;
                case SMOKER_HOLDER:
                    if (mSmokerView == null) {
                        mSmokerView = new TitleRadioGroupViewHolder(inflater, parent, 6);
                    }
                    return mSmokerView;
                case LANGUAGES_HOLDER:
                    if (mLanguagesView == null) {
                        mLanguagesView = new TitleTextButtonViewHolder(inflater, parent, 7);
                    }
                    return mLanguagesView;
                case ABOUT_ME_HOLDER:
                    if (mAboutMeView == null) {
                        mAboutMeView = new TitleTextButtonViewHolder(inflater, parent, 8);
                    }
                    return mAboutMeView;
                case TIMEZONE_HOLDER:
                    if (mTimeZoneView == null) {
                        mTimeZoneView = new TitleSpinnerViewHolder(inflater, parent, 9);
                    }
                    return mTimeZoneView;
                case HOME_HEADER_HOLDER:
                    if (mHeaderHomeView == null) {
                        mHeaderHomeView = new HeaderViewHolder(inflater, parent, HeaderViewHolder.HOME_HEADER_VIEW);
                    }
                    return mHeaderHomeView;
                case HOME_ADDRESS_HOLDER:
                    if (mHomeAddressView == null) {
                        mHomeAddressView = new TitleTextButtonViewHolder(inflater, parent, 11);
                    }
                    return mHomeAddressView;
                case HOME_MAP_HOLDER:
                    if (mHomeMapViewHolder == null) {
                        mHomeMapViewHolder = new MapViewHolder(inflater, parent, 12);
                    }
                    return mHomeMapViewHolder;
                case ORG_HEADER_HOLDER:
                    if (mHeaderOrgView == null) {
                        mHeaderOrgView = new HeaderViewHolder(inflater, parent, HeaderViewHolder.ORG_HEADER_VIEW);
                    }
                    return mHeaderOrgView;
                case ORG_NAME_HOLDER:
                    if (mOrgNameView == null) {
                        mOrgNameView = new TitleTextButtonImageViewHolder(inflater, parent, 14);
                    }
                    return mOrgNameView;
                case ORG_WEBSITE_HOLDER:
                    if (mOrgWebsiteView == null) {
                        mOrgWebsiteView = new TitleTextButtonViewHolder(inflater, parent, 15);
                    }
                    return mOrgWebsiteView;
                case ORG_SUBGROUP_HOLDER:
                    if (mOrgSubgroupView == null) {
                        mOrgSubgroupView = new TitleSpinnerViewHolder(inflater, parent, 16);
                    }
                    return mOrgSubgroupView;
                case ORG_AFFILIATION_HOLDER:
                    if (mOrgAffiliationView == null) {
                        mOrgAffiliationView = new TitleSpinnerViewHolder(inflater, parent, 17);
                    }
                    return mOrgAffiliationView;
                case ORG_VERIFY_STATUS_HOLDER:
                    if (mOrgVerifyStatusView == null) {
                        mOrgVerifyStatusView = new TitleTextButtonViewHolder(inflater, parent, 18);
                    }
                    return mOrgVerifyStatusView;
                case ORG_ADDRESS_HOLDER:
                    if (mOrgAddressView == null) {
                        mOrgAddressView = new TitleTextButtonViewHolder(inflater, parent, 19);
                    }
                    return mOrgAddressView;
                case ORG_MAP_HOLDER:
                    if (mOrgMapViewHolder == null) {
                        mOrgMapViewHolder = new MapViewHolder(inflater, parent, 20);
                    }
                    return mOrgMapViewHolder;
                case COMMUTE_HEADER_HOLDER:
                    if (mHeaderCommuteView == null) {
                        mHeaderCommuteView = new HeaderViewHolder(inflater, parent, HeaderViewHolder.COMMUTE_HEADER_VIEW);
                    }
                    return mHeaderCommuteView;
                case BASELINE_HOLDER:
                    if (mBaselineView == null) {
                        mBaselineView = new TitleSpinnerSpinnerViewHolder(inflater, parent, 22);
                    }
                    return mBaselineView;
                case COMMUTE_DAYS_HOLDER:
                    if (mCommuteDaysView == null) {
                        mCommuteDaysView = new TitleTextButtonViewHolder(inflater, parent, 23);
                    }
                    return mCommuteDaysView;
                case LEAVE_TIME_HOLDER:
                    if (mLeaveTimeView == null) {
                        mLeaveTimeView = new TitleSpinnerImageViewHolder(inflater, parent, 24);
                    }
                    return mLeaveTimeView;
                case RETURN_TIME_HOLDER:
                    if (mReturnTimeView == null) {
                        mReturnTimeView = new TitleSpinnerImageViewHolder(inflater, parent, 25);
                    }
                    return mReturnTimeView;
                case MATCH_PREFERENCE_HOLDER:
                    if (mMatchPreferenceView == null) {
                        mMatchPreferenceView = new TitleSpinnerViewHolder(inflater, parent, 26);
                    }
                    return mMatchPreferenceView;
                case MODES_HOLDER:
                    if (mModesView == null) {
                        mModesView = new ModesViewHolder(inflater, parent, 27);
                    }
                    return mModesView;
                case CARPOOLING_ROLE_HOLDER:
                    if (mCarpoolingRoleView == null) {
                        mCarpoolingRoleView = new TitleSpinnerViewHolder(inflater, parent, 28);
                    }
                    return mCarpoolingRoleView;
                case CARPOOLING_VEHICLE_HOLDER:
                    if (mCarpoolingVehicleView == null) {
                        mCarpoolingVehicleView = new TitleRadioGroupViewHolder(inflater, parent, 29);
                    }
                    return mCarpoolingVehicleView;
                case SAVE_HEADER_HOLDER:
                    if (mHeaderSaveView == null) {
                        mHeaderSaveView = new HeaderViewHolder(inflater, parent, HeaderViewHolder.SAVE_HEADER_VIEW);
                    }
                    return mHeaderSaveView;
                case SAVE_HOLDER:
                    if (mSaveView == null) {
                        mSaveView = new ButtonViewHolder(inflater, parent, ButtonViewHolder.SAVE_BUTTON_VIEW);
                    }
                    return mSaveView;
                // Any other type, including FOOTER_HOLDER, gets the footer.
                default:
                    if (mFooterView == null) {
                        mFooterView = new FooterViewHolder(inflater, parent);
                    }
                    return mFooterView;
            }
        }

        /**
         * The binding is based on the item's returned viewtype above.
         * @param holder - one of the view holders above
         * @param position - the position in the backing list to bind/rebind
         */
        @Override
        public void onBindViewHolder(ProfileViewHolder holder, int position) {

            // Binding goes through the cached field for the row id, which is the same object
            // passed in as holder, because onCreateViewHolder returned that field.
            int listItem = mListItems.get(position);
            switch (listItem) {

                case HeaderViewHolder.GENERAL_HEADER_VIEW:
                    mHeaderGeneralView.bind(listItem);
                    break;
                case 2:
                    mUsernameView.bind(listItem);
                    break;
                case 3:
                    mFirstNameView.bind(listItem);
                    break;
                case 4:
                    mLastNameView.bind(listItem);
                    break;
                case 5:
                    mGenderView.bind(listItem);
                    break;
                case 6:
                    mSmokerView.bind(listItem);
                    break;
                case 7:
                    mLanguagesView.bind(listItem);
                    break;
                case 8:
                    mAboutMeView.bind(listItem);
                    break;
                case 9:
                    mTimeZoneView.bind(listItem);
                    break;

                case HeaderViewHolder.HOME_HEADER_VIEW:
                    mHeaderHomeView.bind(listItem);
                    break;
                case 11:
                    mHomeAddressView.bind(listItem);
                    break;
                case 12:
                    mHomeMapViewHolder.bind(listItem);
                    break;

                case HeaderViewHolder.ORG_HEADER_VIEW:
                    mHeaderOrgView.bind(listItem);
                    break;
                case 14:
                    mOrgNameView.bind(listItem);
                    break;
                case 15:
                    mOrgWebsiteView.bind(listItem);
                    break;
                case 16:
                    mOrgSubgroupView.bind(listItem);
                    break;
                case 17:
                    mOrgAffiliationView.bind(listItem);
                    break;
                case 18:
                    mOrgVerifyStatusView.bind(listItem);
                    break;
                case 19:
                    mOrgAddressView.bind(listItem);
                    break;
                case 20:
                    mOrgMapViewHolder.bind(listItem);
                    break;

                case HeaderViewHolder.COMMUTE_HEADER_VIEW:
                    mHeaderCommuteView.bind(listItem);
                    break;
                case 22:
                    mBaselineView.bind(listItem);
                    break;
                case 23:
                    mCommuteDaysView.bind(listItem);
                    break;
                case 24:
                    mLeaveTimeView.bind(listItem);
                    break;
                case 25:
                    mReturnTimeView.bind(listItem);
                    break;
                case 26:
                    mMatchPreferenceView.bind(listItem);
                    break;
                case 27:
                    mModesView.bind(listItem);
                    break;
                case 28:
                    mCarpoolingRoleView.bind(listItem);
                    break;
                case 29:
                    mCarpoolingVehicleView.bind(listItem);
                    break;

                case HeaderViewHolder.SAVE_HEADER_VIEW:
                    mHeaderSaveView.bind(listItem);
                    break;
                case ButtonViewHolder.SAVE_BUTTON_VIEW_ITEM:
                    mSaveView.bind(listItem);
                    break;
                case FooterViewHolder.FOOTER_VIEW:
                    mFooterView.bind(listItem);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        /**
         * The viewtype is based on the list items, which correspond to the views in onCreateViewHolder().
         * It needs to be unique between every other viewtype.
         * @param position - position of the list item in the backing list
         * @return - the logical item id in the backing list, converted to a viewtype
         */
        @Override
        public int getItemViewType(int position) {
            // Each row id maps to its holder type, and unknown ids fall to the footer type.
            int listItem = mListItems.get(position);
            switch (listItem) {

                case HeaderViewHolder.GENERAL_HEADER_VIEW:
                    return GENERAL_HEADER_HOLDER;
                case 2:
                    return USERNAME_HOLDER;
                case 3:
                    return FIRST_NAME_HOLDER;
                case 4:
                    return LAST_NAME_HOLDER;
                case 5:
                    return GENDER_HOLDER;
                case 6:
                    return SMOKER_HOLDER;
                case 7:
                    return LANGUAGES_HOLDER;
                case 8:
                    return ABOUT_ME_HOLDER;
                case 9:
                    return TIMEZONE_HOLDER;

                case HeaderViewHolder.HOME_HEADER_VIEW:
                    return HOME_HEADER_HOLDER;
                case 11:
                    return HOME_ADDRESS_HOLDER;
                case 12:
                    return HOME_MAP_HOLDER;

                case HeaderViewHolder.ORG_HEADER_VIEW:
                    return ORG_HEADER_HOLDER;
                case 14:
                    return ORG_NAME_HOLDER;
                case 15:
                    return ORG_WEBSITE_HOLDER;
                case 16:
                    return ORG_SUBGROUP_HOLDER;
                case 17:
                    return ORG_AFFILIATION_HOLDER;
                case 18:
                    return ORG_VERIFY_STATUS_HOLDER;
                case 19:
                    return ORG_ADDRESS_HOLDER;
                case 20:
                    return ORG_MAP_HOLDER;

                case HeaderViewHolder.COMMUTE_HEADER_VIEW:
                    return COMMUTE_HEADER_HOLDER;
                case 22:
                    return BASELINE_HOLDER;
                case 23:
                    return COMMUTE_DAYS_HOLDER;
                case 24:
                    return LEAVE_TIME_HOLDER;
                case 25:
                    return RETURN_TIME_HOLDER;
                case 26:
                    return MATCH_PREFERENCE_HOLDER;
                case 27:
                    return MODES_HOLDER;
                case 28:
                    return CARPOOLING_ROLE_HOLDER;
                case 29:
                    return CARPOOLING_VEHICLE_HOLDER;

                case HeaderViewHolder.SAVE_HEADER_VIEW:
                    return SAVE_HEADER_HOLDER;
                case ButtonViewHolder.SAVE_BUTTON_VIEW_ITEM:
                    return SAVE_HOLDER;

                default:
                    return FOOTER_HOLDER;
            }
        }

        public void setListItems(List<Integer> listItems) {
            // Replaces the list reference; updateAdapter passes the fragment's own list, so both
            // keep sharing one list.
            mListItems = listItems;
        }
    }

    /**
     * Base for every row holder: inflates the given layout without attaching it, listens for item
     * clicks, and does nothing with them.
     */
    private abstract class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ProfileViewHolder(LayoutInflater inflater, ViewGroup parent, int layoutId) {
            super(inflater.inflate(layoutId, parent, false));
            itemView.setOnClickListener(this);
        }

        // The view type is kept as the item view's tag
        private void bind(int viewType) {
            // Stores the row id as the item view's tag.
            itemView.setTag(Integer.valueOf(viewType));
        }

        @Override
        public void onClick(View view) {
        }
    }

    /**
     * --------------------- HeaderViewHolder ---------------------
     */
    private class HeaderViewHolder extends ProfileViewHolder {

        /**
         * Equal to the header list ids 1, 10, 13, 21 and 30, so the adapter switches can use them
         * as cases.
         */
        private static final int GENERAL_HEADER_VIEW = 1;
        private static final int HOME_HEADER_VIEW = 10;
        private static final int ORG_HEADER_VIEW = 13;
        private static final int COMMUTE_HEADER_VIEW = 21;
        private static final int SAVE_HEADER_VIEW = 30;

        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater inflater, ViewGroup parent, int whichTypeView) {
            super(inflater, parent, R.layout.list_item_header);

            itemView.setClickable(false);

            mTitleTextView = (TextView) itemView.findViewById(R.id.list_header_textview);

            mTitleTextView.setClickable(false);

            switch (whichTypeView) {
                case GENERAL_HEADER_VIEW:
                    mTitleTextView.setText("General");
                    break;
                case HOME_HEADER_VIEW:
                    mTitleTextView.setText("Home");
                    break;
                case ORG_HEADER_VIEW:
                    mTitleTextView.setText("Organization");
                    break;
                case COMMUTE_HEADER_VIEW:
                    mTitleTextView.setText("Commute");
                    break;
                case SAVE_HEADER_VIEW:
                    mTitleTextView.setText("");
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * --------------------- ButtonViewHolder ---------------------
     */
    private class ButtonViewHolder extends ProfileViewHolder {

        // list item id of the save button
        private static final int SAVE_BUTTON_VIEW = 31;
        /**
         * Equal to the save list id 31; the adapter switches use this name.
         */
        private static final int SAVE_BUTTON_VIEW_ITEM = SAVE_BUTTON_VIEW;

        private Button mButton;

        private ButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int whichTypeView) {
            super(inflater, parent, R.layout.list_item_button);

            itemView.setClickable(false);

            mButton = (Button) itemView.findViewById(R.id.button);

            mButton.setClickable(true);

            switch (whichTypeView) {
                case SAVE_BUTTON_VIEW:
                    mButton.setText("Save");

                    if (getActivity() != null) {
                        Resources resources = getActivity().getResources();
                        mButton.setBackgroundColor(resources.getColor(R.color.colorSecondary));
                    }

                    // The Save button runs the same checkToSave as the Save menu item.
                    mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            checkToSave();
                        }
                    });
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * --------------------- FooterViewHolder ---------------------
     */
    private class FooterViewHolder extends ProfileViewHolder {

        /**
         * Equal to the footer list id 32.
         */
        private static final int FOOTER_VIEW = 32;

        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_footer);

            itemView.setClickable(false);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Position 0 is the select label and position p shows days entry p-1, so a list of 3 day
     * options gives 4 rows. A non-null item from BaseSpinnerAdapter.getItem is returned instead.
     */
    private class BaselineDaysSpinnerAdapter extends BaseSpinnerAdapter {

        @Override
        public int getCount() {
            return mBaselineCommute.getDays().size() + 1;
        }

        @Override
        public Object getItem(int position) {
            Object superItem = super.getItem(position);
            if (superItem != null) {
                return superItem;
            }

            if (position == 0) {
                return mSelectLabel;
            } else {
                BaselineCommuteDays baselineCommuteDays = mBaselineCommute.getDays().get(position - 1);
                return baselineCommuteDays.getName();
            }
        }

        private BaselineDaysSpinnerAdapter() {
            super(getActivity(), mSelectLabel, 0);
            // Creates mBaselineCommute when missing, so getCount has lists to read.
            if (mBaselineCommute == null) {
                mBaselineCommute = new BaselineCommute();
            }
        }
    }

    /**
     * Same layout as the days adapter, over the baseline modes.
     */
    private class BaselineModesSpinnerAdapter extends BaseSpinnerAdapter {

        @Override
        public int getCount() {
            return mBaselineCommute.getModes().size() + 1;
        }

        @Override
        public Object getItem(int position) {
            Object superItem = super.getItem(position);
            if (superItem != null) {
                return superItem;
            }

            if (position == 0) {
                return mSelectLabel;
            } else {
                BaselineCommuteMode baselineCommuteMode = mBaselineCommute.getModes().get(position - 1);
                return baselineCommuteMode.getName();
            }
        }

        private BaselineModesSpinnerAdapter() {
            super(getActivity(), mSelectLabel, 0);
            if (mBaselineCommute == null) {
                mBaselineCommute = new BaselineCommute();
            }
        }
    }

    /**
     * With gender unset (1) there are 5 rows, the select label followed by the four genders;
     * otherwise 4 rows and position equals index. The count is read from mGender each time it is
     * asked.
     */
    private class GenderSpinnerAdapter extends BaseSpinnerAdapter {
        @Override
        public int getCount() {
            if (mGender == 1) {
                return mGenders.size() + 1;
            } else {
                return mGenders.size();
            }
        }

        @Override
        public Object getItem(int position) {
            if (mGender == 1) {
                if (position == 0) {
                    return mSelectLabel;
                } else {
                    Gender gender = mGenders.get(position - 1);
                    return gender.getName();
                }
            } else {
                Gender gender = mGenders.get(position);
                return gender.getName();
            }
        }

        private GenderSpinnerAdapter() {
            super(getActivity(), mGender == 1 ? mSelectLabel : null, 0);
        }
    }

    /**
     * Holds four yes/no radio groups. Rideshare changes rebuild the list because rows 28 and 29
     * depend on it; the other three only update their fields.
     */
    private class ModesViewHolder extends ProfileViewHolder {
        private RadioGroup mRideshareRadioGroup;
        private RadioGroup mBikeRadioGroup;
        private RadioGroup mWalkRadioGroup;
        private RadioGroup mTransitRadioGroup;

        private RadioButton mRideshareYesButton;
        private RadioButton mRideshareNoButton;
        private RadioButton mBikeYesButton;
        private RadioButton mBikeNoButton;
        private RadioButton mWalkYesButton;
        private RadioButton mWalkNoButton;
        private RadioButton mTransitYesButton;
        private RadioButton mTransitNoButton;

        private TextView mTitleTextView;
        private TextView mRideshareTextView;
        private TextView mBikeTextView;
        private TextView mWalkTextView;
        private TextView mTransitTextView;

        private boolean mSettingInitialState;
        private ConstraintLayout mConstraintLayout;

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        public RadioGroup getRideshareRadioGroup() {
            return mRideshareRadioGroup;
        }

        public RadioGroup getBikeRadioGroup() {
            return mBikeRadioGroup;
        }

        public RadioGroup getWalkRadioGroup() {
            return mWalkRadioGroup;
        }

        public RadioGroup getTransitRadioGroup() {
            return mTransitRadioGroup;
        }

        public RadioButton getRideshareYesButton() {
            return mRideshareYesButton;
        }

        public RadioButton getRideshareNoButton() {
            return mRideshareNoButton;
        }

        public RadioButton getBikeYesButton() {
            return mBikeYesButton;
        }

        public RadioButton getBikeNoButton() {
            return mBikeNoButton;
        }

        public RadioButton getWalkYesButton() {
            return mWalkYesButton;
        }

        public RadioButton getWalkNoButton() {
            return mWalkNoButton;
        }

        public RadioButton getTransitYesButton() {
            return mTransitYesButton;
        }

        public RadioButton getTransitNoButton() {
            return mTransitNoButton;
        }

        /**
         * mSettingInitialState stops the rideshare listener from rebuilding the list while bind
         * checks buttons. A profile never updated gets every Yes checked unless branding forces a
         * choice. An expired profile that requires mode selection is left as it is, so the user
         * must answer.
         */
        private void bind(int position) {
            super.bind(position);

            mSettingInitialState = true;

            if (User.get(getActivity()).getProfileUpdatedDate() == null) {
                if (!Branding.get(getActivity()).isForceModeSelection()) {
                    mRideshareYesButton.setChecked(true);
                    mBikeYesButton.setChecked(true);
                    mWalkYesButton.setChecked(true);
                    mTransitYesButton.setChecked(true);
                }
            } else {
                if (!User.get(getActivity()).isProfileExpired() || (User.get(getActivity()).isProfileExpired() && !User.get(getActivity()).isProfileModeSelectRequired())) {
                    if (mRideshare) {
                        mRideshareYesButton.setChecked(true);
                    } else {
                        mRideshareNoButton.setChecked(true);
                    }

                    if (mBike) {
                        mBikeYesButton.setChecked(true);
                    } else {
                        mBikeNoButton.setChecked(true);
                    }

                    if (mWalk) {
                        mWalkYesButton.setChecked(true);
                    } else {
                        mWalkNoButton.setChecked(true);
                    }

                    if (mTransit) {
                        mTransitYesButton.setChecked(true);
                    } else {
                        mTransitNoButton.setChecked(true);
                    }
                }
            }

            mSettingInitialState = false;
        }

        private ModesViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_profile_modes);

            itemView.setClickable(false);

            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.modes_constraint_layout);
            mTitleTextView = (TextView) itemView.findViewById(R.id.title_textView);
            mRideshareTextView = (TextView) itemView.findViewById(R.id.rideshare_textView);
            mBikeTextView = (TextView) itemView.findViewById(R.id.bike_textView);
            mWalkTextView = (TextView) itemView.findViewById(R.id.walk_textView);
            mTransitTextView = (TextView) itemView.findViewById(R.id.transit_textView);

            mRideshareRadioGroup = (RadioGroup) itemView.findViewById(R.id.carvanpool_radio_group);
            mBikeRadioGroup = (RadioGroup) itemView.findViewById(R.id.bike_radio_group);
            mWalkRadioGroup = (RadioGroup) itemView.findViewById(R.id.walk_radio_group);
            mTransitRadioGroup = (RadioGroup) itemView.findViewById(R.id.transit_radio_group);

            mRideshareYesButton = (RadioButton) itemView.findViewById(R.id.carvanpool_yes_button);
            mRideshareNoButton = (RadioButton) itemView.findViewById(R.id.carvanpool_no_button);
            mBikeYesButton = (RadioButton) itemView.findViewById(R.id.bike_yes_button);
            mBikeNoButton = (RadioButton) itemView.findViewById(R.id.bike_no_button);
            mWalkYesButton = (RadioButton) itemView.findViewById(R.id.walk_yes_button);
            mWalkNoButton = (RadioButton) itemView.findViewById(R.id.walk_no_button);
            mTransitYesButton = (RadioButton) itemView.findViewById(R.id.transit_yes_button);
            mTransitNoButton = (RadioButton) itemView.findViewById(R.id.transit_no_button);

            mTitleTextView.setClickable(false);
            mRideshareTextView.setClickable(false);
            mBikeTextView.setClickable(false);
            mWalkTextView.setClickable(false);
            mTransitTextView.setClickable(false);

            mRideshareYesButton.setClickable(true);
            mRideshareNoButton.setClickable(true);

            mBikeYesButton.setClickable(true);
            mBikeNoButton.setClickable(true);

            mWalkYesButton.setClickable(true);
            mWalkNoButton.setClickable(true);

            mTransitYesButton.setClickable(true);
            mTransitNoButton.setClickable(true);

            mTitleTextView.setText("who want to ...");
            configureCommuteTitle(mTitleTextView);

            mRideshareTextView.setText("car/vanpool:");
            configureCommuteTitle(mRideshareTextView);

            mBikeTextView.setText("bike:");
            configureCommuteTitle(mBikeTextView);

            mWalkTextView.setText("walk:");
            configureCommuteTitle(mWalkTextView);

            mTransitTextView.setText("transit:");
            configureCommuteTitle(mTransitTextView);

            // Hides the callout on every change; a change made by the user also rebuilds the rows
            // and rebinds.
            mRideshareRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    mCalloutError.hide();

                    if (checkedId == mRideshareYesButton.getId()) {
                        mRideshare = true;
                    } else if (checkedId == mRideshareNoButton.getId()) {
                        mRideshare = false;
                    }

                    if (!mSettingInitialState) {
                        updateSectionsAndTitle();
                        updateUI();
                    }
                }
            });

            mBikeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    mCalloutError.hide();

                    if (checkedId == mBikeYesButton.getId()) {
                        mBike = true;
                    } else if (checkedId == mBikeNoButton.getId()) {
                        mBike = false;
                    }
                }
            });

            mWalkRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    mCalloutError.hide();

                    if (checkedId == mWalkYesButton.getId()) {
                        mWalk = true;
                    } else if (checkedId == mWalkNoButton.getId()) {
                        mWalk = false;
                    }
                }
            });

            mTransitRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    mCalloutError.hide();

                    if (checkedId == mTransitYesButton.getId()) {
                        mTransit = true;
                    } else if (checkedId == mTransitNoButton.getId()) {
                        mTransit = false;
                    }
                }
            });
        }
    }

    /**
     * One class serves both maps: id 12 ties it to mHomeMapView and id 20 to mOrgMapView. Each
     * MapView is created with the saved state and loaded asynchronously.
     */
    private class MapViewHolder extends ProfileViewHolder implements OnMapReadyCallback {
        private GoogleMap mMap;

        private int mListItem;

        public GoogleMap getMap() {
            return mMap;
        }

        private MapViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_map);

            itemView.setClickable(false);

            // 12: home map, 20: organization map
            if (listItem == 12) {
                mListItem = listItem;

                mHomeMapView = (MapView) itemView.findViewById(R.id.mapView);
                // Stays invisible until onMapReady has placed the location.
                mHomeMapView.setVisibility(View.INVISIBLE);
                mHomeMapView.onCreate(mSavedInstanceState);

                mHomeMapView.getMapAsync(this);
            } else if (listItem == 20) {
                mListItem = listItem;

                mOrgMapView = (MapView) itemView.findViewById(R.id.mapView);
                mOrgMapView.setVisibility(View.INVISIBLE);
                mOrgMapView.onCreate(mSavedInstanceState);

                mOrgMapView.getMapAsync(this);
            }
        }

        /**
         * Binding before the map is ready leaves the update* methods doing nothing, and onMapReady
         * then runs them itself.
         */
        private void bind(int position) {
            super.bind(position);

            if (position == 12) {
                mListItem = position;
                updateHomeMap();
            } else if (position == 20) {
                mListItem = position;
                updateOrgMap();
            } else {
                showDefaultMap(mMap);
            }
        }

        /**
         * Turns off toolbar, indoor picker, my-location button, compass, tilt and rotate. A tap on
         * the map closes the keyboard, and the device location layer turns on when location
         * services are enabled.
         */
        @Override
        public void onMapReady(GoogleMap googleMap) {
            mMap = googleMap;

            if (mMap != null) {
                mMap.getUiSettings().setMapToolbarEnabled(false);
                mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.getUiSettings().setCompassEnabled(false);
                mMap.getUiSettings().setTiltGesturesEnabled(false);
                mMap.getUiSettings().setRotateGesturesEnabled(false);

                mMap.setOnMapClickListener(
                        new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                                closeKeyboard();
                                clearFormFocus();
                            }
                        }
                );

                if (LocationServices.servicesEnabled(getActivity())) {
                    mMap.setMyLocationEnabled(true);
                }

                // The row id saved by the constructor decides which location to draw and which
                // MapView to reveal.
                if (mListItem == 12) {
                    updateHomeMap();

                    mHomeMapView.setVisibility(View.VISIBLE);
                } else if (mListItem == 20) {
                    updateOrgMap();

                    mOrgMapView.setVisibility(View.VISIBLE);
                } else {
                    showDefaultMap(mMap);
                }
            }
        }
    }

    /**
     * Row with a title and two spinners; only id 22, the baseline commute row, gets adapters and
     * listeners.
     */
    private class TitleSpinnerSpinnerViewHolder extends ProfileViewHolder {
        private BaseSpinner mSpinner;
        private BaseSpinner mSpinner2;
        private TextView mTextView;

        public BaseSpinner getSpinner() {
            return mSpinner;
        }

        public BaseSpinner getSpinner2() {
            return mSpinner2;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private ConstraintLayout mConstraintLayout;

        private void bind(int position) {
            super.bind(position);
        }

        private TitleSpinnerSpinnerViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {

            super(inflater, parent, R.layout.list_item_profile_baseline);

            itemView.setClickable(false);

            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);
            mTextView = (TextView) itemView.findViewById(R.id.title_textview);
            mSpinner = (BaseSpinner) itemView.findViewById(R.id.spinner);
            mSpinner2 = (BaseSpinner) itemView.findViewById(R.id.spinner2);

            mTextView.setClickable(false);
            mSpinner.setClickable(true);
            mSpinner2.setClickable(true);

            // Touching either spinner hides the error callout and lets the touch through by
            // returning false.
            mSpinner.setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            mSpinner.performClick();
                            mCalloutError.hide();
                            return false;
                        }
                    }
            );

            mSpinner2.setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            mSpinner2.performClick();
                            mCalloutError.hide();
                            return false;
                        }
                    }
            );

            // 22: baseline commute item
            if (listItem == 22) {

                mTextView.setText("I commute by:");
                configureCommuteTitle(mTextView);

                mSpinner.setAdapter(new BaselineModesSpinnerAdapter());
                // This replaces the earlier touch listener on the first spinner. On the first
                // finger lift it shows the typical-commute explanation once, then returns false so
                // the spinner still opens.
                mSpinner.setOnTouchListener(
                        new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    if (!mShowedBaselineClarification) {
                                        mShowedBaselineClarification = true;

                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle("Your Typical Commute");
                                        builder.setMessage("Please specify how you typically commuted, prior to joining " + Branding.get(getActivity()).getAppName() + ", and outside of any unusual circumstances.");
                                        builder.setPositiveButton("Close", null);
                                        mCurrentAlertDialog = builder.create();
                                        mCurrentAlertDialog.show();
                                    }
                                }

                                // Need to return false here so spinner opens.
                                return false;
                            }
                        }
                );
                mSpinner.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Only choices the user made count; position 0, the label row,
                                // clears the mode, and position p takes mode p-1.
                                if (mSpinner.userMadeSelection()) {
                                    if (position == 0) {
                                        mBaselineCommuteMode = null;
                                    } else {
                                        mBaselineCommuteMode = mBaselineCommute.getModes().get(position - 1);
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        }
                );

                mSpinner2.setAdapter(new BaselineDaysSpinnerAdapter());
                mSpinner2.setOnItemSelectedListener(
                        new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Same rule for the days spinner: 0 clears, p takes days entry
                                // p-1.
                                if (mSpinner2.userMadeSelection()) {
                                    if (position == 0) {
                                        mBaselineCommuteDays = null;
                                    } else {
                                        mBaselineCommuteDays = mBaselineCommute.getDays().get(position - 1);
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        }
                );
            }

        }
    }

  /**
   * Row with a title, a time spinner and an info icon, used for leave time (24) and return time
   * (25).
   */
  private class TitleSpinnerImageViewHolder extends ProfileViewHolder {
    private ImageView mImageView;
    private TextView mTextView;
    private BaseSpinner mSpinner;
    private ConstraintLayout mConstraintLayout;

    public ConstraintLayout getConstraintLayout() {
      return mConstraintLayout;
    }

    public BaseSpinner getSpinner() {
      return mSpinner;
    }

    private TitleSpinnerImageViewHolder(LayoutInflater inflater, ViewGroup parent, int position) {
      super(inflater, parent, R.layout.list_item_title_spinner_image);

      mConstraintLayout = (ConstraintLayout)itemView.findViewById(R.id.constraint_layout);
      mTextView = (TextView)itemView.findViewById(R.id.title_textview);
      mSpinner = (BaseSpinner)itemView.findViewById(R.id.spinner);
      mImageView = (ImageView)itemView.findViewById((R.id.image_view));

      mImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGrayLight, null), PorterDuff.Mode.SRC_IN);

      itemView.setClickable(false);
      mTextView.setClickable(false);
      mSpinner.setClickable(true);
      mImageView.setClickable(true);

      mSpinner.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          mSpinner.performClick();
          mCalloutError.hide();
          return false;
        }
      });

      switch (position) {
        case 24: // leave time row
          mTextView.setText("Leave at:");
          configureCommuteTitle(mTextView);

          BaseSpinnerAdapter leaveTimeSpinnerAdapter = new LeaveTimeSpinnerAdapter();
          mSpinner.setAdapter(leaveTimeSpinnerAdapter);
          mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view , int position, long id) {
              if (!mSpinner.userMadeSelection())
                return;

              // Spinner positions index mCommuteTimes directly, so position 0 is its first entry.
              mLeaveTime = mCommuteTimes.get(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
          });

          mImageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
              // The info dialog is built on first tap and reused afterwards.
              if (mLeaveTimeInfoDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("\ud83d\udd56  Leave time");
                builder.setMessage("This is the time you leave your house and start your commute.");
                builder.setPositiveButton(android.R.string.ok, null);
                mLeaveTimeInfoDialog = builder.create();
              }

              mCurrentAlertDialog = mLeaveTimeInfoDialog;
              mCurrentAlertDialog.show();
            }
          });
          break;
        case 25: // return time row
          mTextView.setText("Return at:");
          configureCommuteTitle(mTextView);

          BaseSpinnerAdapter returnTimeSpinnerAdapter = new ReturnTimeSpinnerAdapter();
          mSpinner.setAdapter(returnTimeSpinnerAdapter);
          mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view , int position, long id) {
              if (!mSpinner.userMadeSelection())
                return;

              mReturnTime = mCommuteTimes.get(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
          });

          mImageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
              if (mReturnTimeInfoDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("\ud83d\udd54  Return time");
                builder.setMessage("This is the time you start your commute home.");
                builder.setPositiveButton(android.R.string.ok, null);
                mReturnTimeInfoDialog = builder.create();
              }

              mCurrentAlertDialog = mReturnTimeInfoDialog;
              mCurrentAlertDialog.show();
            }
          });
          break;
      }
    }

    /**
     * Selects the spinner entry whose time equals the stored one; a null time leaves the spinner
     * untouched.
     */
    private void bind(int position) {
      super.bind(position);

      switch (position) {
        case 24: // leave time row
          if (null == mLeaveTime || null == mLeaveTimeView)
            break;

          for (int i = 0; i < mCommuteTimes.size(); i++) {
            if (mCommuteTimes.get(i).getTime() == mLeaveTime.getTime()) {
              mLeaveTimeView.getSpinner().setSelection(i);
              break;
            }
          }
          break;
        case 25: // return time row
          if (null == mReturnTime || null == mReturnTimeView)
            break;

          for (int i = 0; i < mCommuteTimes.size(); i++) {
            if (mCommuteTimes.get(i).getTime() == mReturnTime.getTime()) {
              mReturnTimeView.getSpinner().setSelection(i);
              break;
            }
          }
          break;
      }
    }
  }

  /**
   * Without a chosen affiliation, "- Select -" comes first and position p is affiliation p-1; with
   * one chosen, positions equal indices. For affiliations A and B, that gives [- Select -, A, B]
   * or [A, B]. With no organization, count is 0.
   */
  private class OrgAffiliationSpinnerAdapter extends BaseSpinnerAdapter {
    private OrgAffiliationSpinnerAdapter() {
      super(ProfileFragment.this.getActivity(), null, 0);
    }

    public int getCount() {
      if (mOrganization == null || mOrganization.getAffiliations() == null)
        return 0;

      if (mOrganization.getSelectedAffiliation() != null && mOrganization.getSelectedAffiliation().getAffiliationId() > 0)
        return mOrganization.getAffiliations().size();

      return mOrganization.getAffiliations().size() + 1;
    }

    public Object getItem(int position) {
      if (mOrganization == null || mOrganization.getAffiliations() == null)
        return 0;

      if (mOrganization.getSelectedAffiliation() != null && mOrganization.getSelectedAffiliation().getAffiliationId() > 0)
        return mOrganization.getAffiliations().get(position).getName();

      if (position == 0)
        return "- Select -";

      return mOrganization.getAffiliations().get(position - 1).getName();
    }
  }

  /**
   * Subgroups always end with "Other". With a chosen subgroup (id other than 0) the rows are the
   * subgroups then Other; without one, "- Select -" comes first. For two subgroups: [s1, s2,
   * Other] or [- Select -, s1, s2, Other].
   */
  private class OrgSubgroupSpinnerAdapter extends BaseSpinnerAdapter {
    private OrgSubgroupSpinnerAdapter() {
      super(ProfileFragment.this.getActivity(), null, 0);
    }

    public int getCount() {
      if (mOrganization == null || mOrganization.getSubgroups() == null)
        return 0;

      if (mOrganization.getSelectedSubgroup() != null && mOrganization.getSelectedSubgroup().getSubgroupId() != 0)
        return mOrganization.getSubgroups().size() + 1;

      return mOrganization.getSubgroups().size() + 2;
    }

    public Object getItem(int position) {
      if (mOrganization == null || mOrganization.getSubgroups() == null)
        return 0;

      if (mOrganization.getSelectedSubgroup() != null && mOrganization.getSelectedSubgroup().getSubgroupId() != 0) {
        if (position < mOrganization.getSubgroups().size())
          return mOrganization.getSubgroups().get(position).getName();
        return "Other";
      }

      if (position == 0)
        return "- Select -";

      if (position <= mOrganization.getSubgroups().size())
        return mOrganization.getSubgroups().get(position - 1).getName();

      return "Other";
    }
  }

    /**
     * Positions index the TimeZones list directly.
     */
    private class TimeZoneSpinnerAdapter extends BaseSpinnerAdapter {
        private TimeZoneSpinnerAdapter() {
            super(ProfileFragment.this.getActivity(), null, 0);
        }

        public Object getItem(int i) {
            return TimeZones.get().getTimeZones().get(i).getName();
        }

        public int getCount() {
            return TimeZones.get().getTimeZones().size();
        }
    }

    /**
     * Rows are the commute time names, in list order.
     */
    private class ReturnTimeSpinnerAdapter extends BaseSpinnerAdapter {
        private ReturnTimeSpinnerAdapter() {
            super(ProfileFragment.this.getActivity(), "No preference", 0);
        }

        public Object getItem(int i) {
            return ProfileFragment.this.mCommuteTimes.get(i).getName();
        }

        public int getCount() {
            return ProfileFragment.this.mCommuteTimes.size();
        }
    }

    /**
     * Same rows as the return time adapter.
     */
    private class LeaveTimeSpinnerAdapter extends BaseSpinnerAdapter {
        private LeaveTimeSpinnerAdapter() {
            super(ProfileFragment.this.getActivity(), "No preference", 0);
        }

        public Object getItem(int i) {
            return ProfileFragment.this.mCommuteTimes.get(i).getName();
        }

        public int getCount() {
            return ProfileFragment.this.mCommuteTimes.size();
        }
    }

    /**
     * Row with a title and one spinner. The id picks the role: gender 5, time zone 9, subgroup 16,
     * affiliation 17, match preference 26, carpooling role 28.
     */
    private class TitleSpinnerViewHolder extends ProfileViewHolder {
        private ConstraintLayout mConstraintLayout;
        private BaseSpinner mSpinner;
        private TextView mTextView;

        public TextView getTextView() {
            return this.mTextView;
        }

        public BaseSpinner getSpinner() {
            return this.mSpinner;
        }

        public ConstraintLayout getConstraintLayout() {
            return this.mConstraintLayout;
        }

        private TitleSpinnerViewHolder(LayoutInflater inflater, ViewGroup parent, int tag) {
            super(inflater, parent, R.layout.list_item_title_spinner);
            this.mConstraintLayout = (ConstraintLayout) this.itemView.findViewById(R.id.constraint_layout);
            this.mTextView = (TextView) this.itemView.findViewById(R.id.title_textview);
            this.mSpinner = (BaseSpinner) this.itemView.findViewById(R.id.spinner);
            this.itemView.setClickable(false);
            this.mTextView.setClickable(false);
            this.mSpinner.setClickable(true);
            this.mSpinner.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    TitleSpinnerViewHolder.this.mSpinner.performClick();
                    ProfileFragment.this.mCalloutError.hide();
                    return false;
                }
            });
            switch (tag) {
                case 5:
                    this.mTextView.setText("Gender:");
                    ProfileFragment.this.configureGeneralTitle(this.mTextView);
                    this.mSpinner.setAdapter(new GenderSpinnerAdapter());
                    this.mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        // Maps position to a gender under the current layout: with mGender 1,
                        // position 2 picks index 1 (value 2), and position 0 keeps 1. Otherwise
                        // position equals index. No match sets mGender back to 1.
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (TitleSpinnerViewHolder.this.mSpinner.userMadeSelection()) {
                                Gender gender = null;
                                if (ProfileFragment.this.mGender == 1) {
                                    if (position > 0) {
                                        int preferenceIndex = position - 1;
                                        if (preferenceIndex < ProfileFragment.this.mGenders.size()) {
                                            gender = ProfileFragment.this.mGenders.get(preferenceIndex);
                                        }
                                    }
                                } else if (position < ProfileFragment.this.mGenders.size()) {
                                    gender = ProfileFragment.this.mGenders.get(position);
                                }
                                if (gender != null) {
                                    ProfileFragment.this.mGender = gender.getValue();
                                } else {
                                    ProfileFragment.this.mGender = 1;
                                }
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    return;
                case 9:
                    this.mTextView.setText("Time zone:");
                    ProfileFragment.this.configureGeneralTitle(this.mTextView);
                    this.mSpinner.setAdapter(new TimeZoneSpinnerAdapter());
                    this.mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (TitleSpinnerViewHolder.this.mSpinner.userMadeSelection()) {
                                // The position is a direct index into TimeZones.
                                ProfileFragment.this.mTimeZone = TimeZones.get().getTimeZones().get(position);
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    return;
                case 16:
                    this.mTextView.setText(ProfileFragment.this.orgSubgroupsLabel());
                    ProfileFragment.this.configureOrgTitle(this.mTextView);
                    this.mSpinner.setAdapter(new OrgSubgroupSpinnerAdapter());
                    this.mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (TitleSpinnerViewHolder.this.mSpinner.userMadeSelection()) {
                                // A position past the last subgroup stands for "Other" (id -1).
                                if (ProfileFragment.this.mOrganization.getSelectedSubgroup() == null || ProfileFragment.this.mOrganization.getSelectedSubgroup().getSubgroupId() == 0) {
                                    if (ProfileFragment.this.mOrganization.getSelectedSubgroup() == null) {
                                        ProfileFragment.this.mOrganization.setSelectedSubgroup(new OrganizationSubgroup());
                                    }
                                    if (position == 0) {
                                        ProfileFragment.this.mOrganization.getSelectedSubgroup().setSubgroupId(0);
                                        ProfileFragment.this.mOrganization.getSelectedSubgroup().setName("");
                                    } else if (position <= ProfileFragment.this.mOrganization.getSubgroups().size()) {
                                        ProfileFragment.this.mOrganization.setSelectedSubgroup(ProfileFragment.this.mOrganization.getSubgroups().get(position - 1));
                                    } else {
                                        ProfileFragment.this.mOrganization.getSelectedSubgroup().setSubgroupId(-1);
                                        ProfileFragment.this.mOrganization.getSelectedSubgroup().setName("Other");
                                    }
                                } else if (position < ProfileFragment.this.mOrganization.getSubgroups().size()) {
                                    ProfileFragment.this.mOrganization.setSelectedSubgroup(ProfileFragment.this.mOrganization.getSubgroups().get(position));
                                } else {
                                    ProfileFragment.this.mOrganization.setSelectedSubgroup(new OrganizationSubgroup());
                                    ProfileFragment.this.mOrganization.getSelectedSubgroup().setSubgroupId(-1);
                                    ProfileFragment.this.mOrganization.getSelectedSubgroup().setName("Other");
                                }
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    return;
                case 17:
                    this.mTextView.setText("Affiliation:");
                    ProfileFragment.this.configureOrgTitle(this.mTextView);
                    this.mSpinner.setAdapter(new OrgAffiliationSpinnerAdapter());
                    this.mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (TitleSpinnerViewHolder.this.mSpinner.userMadeSelection()) {
                                // Uses the same two layouts as the adapter. Every user selection
                                // rebuilds the rows, since the verify status row depends on the
                                // affiliation.
                                if (ProfileFragment.this.mOrganization.getSelectedAffiliation() == null || ProfileFragment.this.mOrganization.getSelectedAffiliation().getAffiliationId() <= 0) {
                                    if (ProfileFragment.this.mOrganization.getSelectedAffiliation() == null) {
                                        ProfileFragment.this.mOrganization.setSelectedAffiliation(new OrganizationAffiliation());
                                    }
                                    if (position == 0) {
                                        ProfileFragment.this.mOrganization.getSelectedAffiliation().setAffiliationId(0);
                                        ProfileFragment.this.mOrganization.getSelectedAffiliation().setName("");
                                    } else if (position <= ProfileFragment.this.mOrganization.getAffiliations().size()) {
                                        ProfileFragment.this.mOrganization.setSelectedAffiliation(ProfileFragment.this.mOrganization.getAffiliations().get(position - 1));
                                    }
                                } else if (position < ProfileFragment.this.mOrganization.getAffiliations().size()) {
                                    ProfileFragment.this.mOrganization.setSelectedAffiliation(ProfileFragment.this.mOrganization.getAffiliations().get(position));
                                }
                                ProfileFragment.this.updateSectionsAndTitle();
                                ProfileFragment.this.updateUI();
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    return;
                case 26:
                    this.mTextView.setText("I'll respond to:");
                    ProfileFragment.this.configureCommuteTitle(this.mTextView);
                    this.mSpinner.setAdapter(new MembersSpinnerAdapter());
                    this.mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (TitleSpinnerViewHolder.this.mSpinner.userMadeSelection()) {
                                // MatchPreference turns one position into both a gender and a
                                // smoking option.
                                ProfileFragment.this.mMatchPreferenceGender = ProfileFragment.this.mMatchPreference.genderForPosition(position);
                                ProfileFragment.this.mMatchPreferenceSmoking = ProfileFragment.this.mMatchPreference.smokingOptionForPosition(position);
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    return;
                case 28:
                    this.mTextView.setText("Carpooling:");
                    ProfileFragment.this.configureGeneralTitle(this.mTextView);
                    this.mSpinner.setAdapter(new CarpoolingRoleSpinnerAdapter());
                    this.mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            if (TitleSpinnerViewHolder.this.mSpinner.userMadeSelection()) {
                                // The position is a direct index into mCarpoolingRoles.
                                ProfileFragment.this.mCarpoolingRole = ProfileFragment.this.mCarpoolingRoles.get(position);
                            }
                        }

                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    return;
                default:
                    return;
            }
        }

        private void bind(int tag) {
            super.bind(tag);
            int i;
            switch (tag) {
                // Selects the index of the stored gender value; with mGender 1 nothing matches and
                // the spinner is left alone.
                case 5:
                    if (ProfileFragment.this.mGenders != null && ProfileFragment.this.mGenderView != null) {
                        for (i = 0; i < ProfileFragment.this.mGenders.size(); i++) {
                            if (ProfileFragment.this.mGenders.get(i).getValue() == ProfileFragment.this.mGender) {
                                ProfileFragment.this.mGenderView.getSpinner().setSelection(i);
                                return;
                            }
                        }
                        return;
                    }
                    return;
                case 9:
                    if (ProfileFragment.this.mTimeZone != null && ProfileFragment.this.mTimeZoneView != null) {
                        for (i = 0; i < TimeZones.get().getTimeZones().size(); i++) {
                            if (TimeZones.get().getTimeZones().get(i).getTimeZoneId() == ProfileFragment.this.mTimeZone.getTimeZoneId()) {
                                ProfileFragment.this.mTimeZoneView.getSpinner().setSelection(i);
                                return;
                            }
                        }
                        return;
                    }
                    return;
                case 16:
                    if (ProfileFragment.this.mOrganization != null && ProfileFragment.this.mOrganization.getSubgroups() != null && ProfileFragment.this.mOrganization.getSubgroups().size() > 0 && ProfileFragment.this.mOrgSubgroupView != null && ProfileFragment.this.mOrganization.getSelectedSubgroup() != null) {
                        // "Other" (-1) selects position n, which is Other in the chosen-subgroup
                        // layout. A positive id selects its index, and id 0 leaves the spinner
                        // alone.
                        if (ProfileFragment.this.mOrganization.getSelectedSubgroup().getSubgroupId() == -1) {
                            ProfileFragment.this.mOrgSubgroupView.getSpinner().setSelection(ProfileFragment.this.mOrganization.getSubgroups().size());
                            return;
                        } else if (ProfileFragment.this.mOrganization.getSelectedSubgroup().getSubgroupId() > 0) {
                            for (i = 0; i < ProfileFragment.this.mOrganization.getSubgroups().size(); i++) {
                                if (ProfileFragment.this.mOrganization.getSubgroups().get(i).getSubgroupId() == ProfileFragment.this.mOrganization.getSelectedSubgroup().getSubgroupId()) {
                                    ProfileFragment.this.mOrgSubgroupView.getSpinner().setSelection(i);
                                    return;
                                }
                            }
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                case 17:
                    // Selects the stored affiliation only when its id is positive; positions equal
                    // indices in that layout.
                    if (ProfileFragment.this.mOrganization != null && ProfileFragment.this.mOrganization.getAffiliations() != null && ProfileFragment.this.mOrganization.getAffiliations().size() > 0 && ProfileFragment.this.mOrgAffiliationView != null && ProfileFragment.this.mOrganization.getSelectedAffiliation() != null && ProfileFragment.this.mOrganization.getSelectedAffiliation().getAffiliationId() > 0) {
                        for (i = 0; i < ProfileFragment.this.mOrganization.getAffiliations().size(); i++) {
                            if (ProfileFragment.this.mOrganization.getAffiliations().get(i).getAffiliationId() == ProfileFragment.this.mOrganization.getSelectedAffiliation().getAffiliationId()) {
                                ProfileFragment.this.mOrgAffiliationView.getSpinner().setSelection(i);
                                return;
                            }
                        }
                        return;
                    }
                    return;
                case 26:
                    if (ProfileFragment.this.mMatchPreference != null && ProfileFragment.this.mMatchPreferenceView != null) {
                        // A negative position from MatchPreference leaves the spinner unchanged.
                        int position = ProfileFragment.this.mMatchPreference.positionForGenderAndSmokingOption(ProfileFragment.this.mMatchPreferenceGender, ProfileFragment.this.mMatchPreferenceSmoking);
                        if (position >= 0) {
                            ProfileFragment.this.mMatchPreferenceView.getSpinner().setSelection(position);
                            return;
                        }
                        return;
                    }
                    return;
                case 28:
                    if (ProfileFragment.this.mCarpoolingRole != null && ProfileFragment.this.mCarpoolingRoleView != null) {
                        for (i = 0; i < ProfileFragment.this.mCarpoolingRoles.size(); i++) {
                            if (ProfileFragment.this.mCarpoolingRoles.get(i).getValue() == ProfileFragment.this.mCarpoolingRole.getValue()) {
                                ProfileFragment.this.mCarpoolingRoleView.getSpinner().setSelection(i);
                            }
                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Rows are the three role names, in list order.
     */
    private class CarpoolingRoleSpinnerAdapter extends BaseSpinnerAdapter {
        private CarpoolingRoleSpinnerAdapter() {
            super(ProfileFragment.this.getActivity(), ProfileFragment.this.mSelectLabel, 0);
        }

        public int getCount() {
            return ProfileFragment.this.mCarpoolingRoles.size();
        }

        public Object getItem(int i) {
            return ProfileFragment.this.mCarpoolingRoles.get(i).getName();
        }
    }

    /**
     * One row per pairing of gender and smoking option, so 3 genders and 2 options give 6 rows;
     * MatchPreference supplies the titles.
     */
    private class MembersSpinnerAdapter extends BaseSpinnerAdapter {
        private MembersSpinnerAdapter() {
            super(ProfileFragment.this.getActivity(), ProfileFragment.this.mSelectLabel, 0);
        }

        public int getCount() {
            return ProfileFragment.this.mMatchPreference.getGenders().size() * ProfileFragment.this.mMatchPreference.getSmokingOptions().size();
        }

        public Object getItem(int position) {
            return ProfileFragment.this.mMatchPreference.titleForPosition(position);
        }
    }

    /**
     * Row with a label and a text field for the username (2), first name (3) or last name (4).
     * Every keystroke is copied into the matching fragment field, so checkToSave reads the latest
     * text.
     */
    private class TitleTextInputViewHolder extends ProfileViewHolder {
        private ConstraintLayout mConstraintLayout;
        private TextView mTextView;
        private BaseEditText mEditText;

        private boolean mForceChangeText;

        ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        BaseEditText getEditText() {
            return mEditText;
        }

        private TitleTextInputViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {

            super(inflater, parent, R.layout.list_item_title_edit_text);

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            mTextView = itemView.findViewById(R.id.title_textview);
            mEditText = itemView.findViewById(R.id.edit_text);


            // Make sure click events go to layout and individual views instead of the view holder
            itemView.setClickable(false);
            mTextView.setClickable(false);
            mEditText.setClickable(true);


            // Touching the edit text hides the error callout
            mEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Passes the touch on by returning false after hiding the callout.
                    mEditText.performClick();
                    mCalloutError.hide();

                    return false;
                }
            });


            switch (viewType) {

                case 2:
                    mTextView.setText("Username:");
                    configureGeneralTitle(mTextView);

                    // The 16 character cap matches the upper bound checkToSave enforces; the names
                    // use 32.
                    mEditText.setHint("6 - 16 characters");
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    mEditText.setMaxLength(16);
                    mEditText.setText("");

                    mEditText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // A user edit hides the callout; a programmatic edit from
                            // updateEditText consumes the one-shot flag and keeps it.
                            mUsername = s.toString();
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            }
                            else {
                                mForceChangeText = false;
                            }
                        }
                    });

                    break;

                case 3:
                    mTextView.setText("First name:");
                    configureGeneralTitle(mTextView);

                    mEditText.setHint("your first name");
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    mEditText.setMaxLength(32);
                    mEditText.setText("");

                    mEditText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            mFirstName = s.toString();
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            }
                            else {
                                mForceChangeText = false;
                            }
                        }
                    });

                    break;

                case 4:
                    mTextView.setText("Last name:");
                    configureGeneralTitle(mTextView);

                    mEditText.setHint("your last name");
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    mEditText.setMaxLength(32);
                    mEditText.setText("");

                    mEditText.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            mLastName = s.toString();
                            if (!mForceChangeText) {
                                mCalloutError.hide();
                            }
                            else {
                                mForceChangeText = false;
                            }
                        }
                    });

                    // Done on the last name clears focus and closes the keyboard, because it is
                    // the last text field in the form.
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                            boolean isHandled = true;
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                clearFormFocus();
                                closeKeyboard();
                            }

                            return isHandled;
                        }
                    });

                    break;
            }
        }

        /**
         * Binding fills the field from the fragment's value, or empty text when that value is
         * null.
         */
        private void bind(int viewType) {

            super.bind(viewType);

            String defaultText = "";

            switch (viewType) {

                case 2:
                    mEditText.setText((mUsername != null) ? mUsername : defaultText);
                    break;

                case 3:
                    mEditText.setText((mFirstName != null) ? mFirstName : defaultText);
                    break;

                case 4:
                    mEditText.setText((mLastName != null) ? mLastName : defaultText);
                    break;
            }
        }

        // Text set programmatically doesn't hide the error callout
        void updateEditText(String text) {
            // Sets the one-shot flag before setText, because the watcher runs during setText and
            // checks the flag.
            mForceChangeText = true;
            mEditText.setText(text);
        }

        /**
         * Requests focus and opens the keyboard only when the field doesn't already have focus.
         */
        void focusOnEditText() {

            if (!mEditText.hasFocus()) {
                mEditText.requestFocus();
                showKeyboard();
            }
        }
    }

    /**
     * Row with a label and a tappable text, used for languages, about me, home address, days,
     * organization name, status, website and organization address. The id picks the tap action,
     * and bind picks the update method that writes the text.
     */
    private class TitleTextButtonViewHolder extends ProfileViewHolder {
        private ConstraintLayout mConstraintLayout;
        private TextView mTitleTextView;
        private BaseTextViewButton mTextViewButton;

        public BaseTextViewButton getTextViewButton() {
            return mTextViewButton;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }


        private TitleTextButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {

            super(inflater, parent, R.layout.list_item_title_textbutton);

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mTextViewButton = itemView.findViewById(R.id.text_textview);

            // Make sure click events go to layout and individual views instead of the view holder
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mTextViewButton.setClickable(true);

            switch (viewType) {

                case 7:
                    mTitleTextView.setText("Languages:");
                    configureGeneralTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectLanguages();
                        }
                    });
                    mTextViewButton.setText("");

                    break;

                case 8:
                    mTitleTextView.setText("About me:");
                    configureGeneralTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            enterAboutMe();
                        }
                    });
                    mTextViewButton.setText("");

                    break;

                case 11:
                    mTitleTextView.setText("Address:");
                    configureHomeTitle(mTitleTextView);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectHomeLocation();
                        }
                    });
                    mTextViewButton.setText("");

                    break;

                case 23:
                    mTitleTextView.setText("Days:");
                    configureGeneralTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectCommuteDays();
                        }
                    });
                    mTextViewButton.setText("");

                    break;

                case 14:
                    mTitleTextView.setText("Name:");
                    configureOrgTitle(mTitleTextView);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showOrganizationOptions();
                        }
                    });
                    mTextViewButton.setText("");
                    break;

                case 18:
                    mTitleTextView.setText("Status:");
                    configureOrgTitle(mTitleTextView);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Only tag 1 (verification required) opens the re-send dialog; tag 0
                            // (verified) does nothing.
                            if (mTextViewButton.getTag() != null && mTextViewButton.getTag() instanceof Integer) {

                                int verifyStatus = (int) mTextViewButton.getTag();
                                if (verifyStatus == 1) {
                                    // Chance to re-send email
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Verify Your Account");

                                    StringBuilder sb = new StringBuilder();
                                    sb.append(emailVerifyExplainerForOrg(
                                            User.get(getActivity()).getOrganization().getName(),
                                            User.get(getActivity()).getOrganization().getSelectedAffiliation()));
                                    sb.append("\n\n");
                                    sb.append("We recently sent an email to ");

                                    // Get unverified email
                                    if (User.get(getActivity()).getPrimaryEmailVerify() == 3
                                            || User.get(getActivity()).getPrimaryEmailVerify() == 2) {
                                        sb.append(User.get(getActivity()).getPrimaryEmail());
                                    }
                                    else if ((User.get(getActivity()).getSecondaryEmailVerify() == 3
                                            || User.get(getActivity()).getSecondaryEmailVerify() == 2)) {
                                        sb.append(User.get(getActivity()).getSecondaryEmail());
                                    }
                                    sb.append(" with a link that you must click on in order to verify your account.");
                                    sb.append("\n\n");
                                    sb.append("Please check your email and click the link to verify your account.");
                                    builder.setMessage(sb.toString());

                                    builder.setNegativeButton("Close", null);
                                    builder.setPositiveButton("Re-send Email", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The re-send result arrives in
                                            // onResendVerifyEmailDoneMessage or
                                            // onResendVerifyEmailFailedMessage.
                                            mSystemActivityDialog.showSending(true);
                                            User.get(getActivity()).resendVerifyEmail(getActivity());
                                        }
                                    });

                                    mCurrentAlertDialog = builder.create();
                                    mCurrentAlertDialog.show();
                                }
                            }
                        }
                    });
                    mTextViewButton.setText("");
                    break;


                case 15:
                    mTitleTextView.setText("Website:");
                    configureOrgTitle(mTitleTextView);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectOrgWebsite();
                        }
                    });
                    mTextViewButton.setText("");

                    break;

                case 19:
                    mTitleTextView.setText("Address:");
                    configureOrgTitle(mTitleTextView);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            selectOrgLocation();
                        }
                    });
                    mTextViewButton.setText("");
                    break;
            }
        }

        /**
         * Each id calls its update method, which reads the current fragment fields.
         */
        private void bind(int viewType) {

            super.bind(viewType);

            switch (viewType) {

                case 7:
                    updateLanguagesButton();
                    break;

                case 8:
                    updateAboutMeButton();
                    break;

                case 11:
                    updateHomeLocation();
                    break;

                case 23:
                    updateCommuteDaysButton();
                    break;

                case 14:
                    updateOrgNameButton();
                    break;

                case 18:
                    updateVerifyStatusButton();
                    break;

                case 15:
                    updateOrgWebsiteButton();
                    break;

                case 19:
                    updateOrgLocation();
                    break;
            }
        }


        void updateText(String text) {
            mTextViewButton.setText(text);
        }
    }

    /**
     * Organization name row with an info icon, built for id 14 by onCreateViewHolder.
     */
    private class TitleTextButtonImageViewHolder extends ProfileViewHolder {
        private ConstraintLayout mConstraintLayout;
        private TextView mTitleTextView;
        private BaseTextViewButton mTextViewButton;
        private ImageView mImageView;

        public BaseTextViewButton getTextViewButton() {
            return mTextViewButton;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private TitleTextButtonImageViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {

            super(inflater, parent, R.layout.list_item_title_textbutton_image);

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mTextViewButton = itemView.findViewById(R.id.text_textview);
            mImageView = itemView.findViewById(R.id.image_view);

            mImageView.setColorFilter(ResourcesCompat.getColor(
                    getResources(), R.color.colorGrayLight, null), PorterDuff.Mode.SRC_IN);

            // Make sure click events go to layout and individual views instead of the view holder
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mTextViewButton.setClickable(true);
            mImageView.setClickable(true);

            switch (viewType) {

                case 14:
                    mTitleTextView.setText("Name:");
                    configureOrgTitle(mTitleTextView);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showOrganizationOptions();
                        }
                    });
                    mTextViewButton.setText("");

                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // The info dialog is built on first tap and then reused.
                            if (mOrgInfoDialog == null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("\uD83C\uDFE2  Organization");
                                builder.setMessage("Your organization is your employer. " +
                                        "Or, if you're a student, it's where you go to school.");
                                builder.setPositiveButton(android.R.string.ok, null);

                                mOrgInfoDialog = builder.create();
                            }
                            mCurrentAlertDialog = mOrgInfoDialog;
                            mCurrentAlertDialog.show();
                        }
                    });
                    break;
            }
        }

        private void bind(int viewType) {

            super.bind(viewType);

            switch (viewType) {

                case 14:
                    updateOrgNameButton();
                    break;
            }
        }

        void updateText(String text) {
            mTextViewButton.setText(text);
        }
    }

    /**
     * Yes/no row for smoker (6) and vehicle (29). Checked state is set in the constructor before
     * the listener is attached, so it doesn't fire a change; bind only tags the row.
     */
    private class TitleRadioGroupViewHolder extends ProfileViewHolder {

        private ConstraintLayout mConstraintLayout;
        private TextView mTextView;
        private RadioGroup mRadioGroup;
        private RadioButton mRadioButton1;
        private RadioButton mRadioButton2;
        private ImageView mImageView;

        public RadioGroup getRadioGroup() {
            return mRadioGroup;
        }

        public RadioButton getRadioButton1() {
            return mRadioButton1;
        }

        public RadioButton getRadioButton2() {
            return mRadioButton2;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        private TitleRadioGroupViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {

            super(inflater, parent, R.layout.list_item_title_radiogroup_image);

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            mTextView = itemView.findViewById(R.id.title_textview);
            mRadioGroup = itemView.findViewById(R.id.radio_group);
            mRadioButton1 = itemView.findViewById(R.id.radio_button1);
            mRadioButton2 = itemView.findViewById(R.id.radio_button2);
            mImageView = itemView.findViewById(R.id.image_view);

            mImageView.setColorFilter(ResourcesCompat.getColor(
                    getResources(), R.color.colorGrayLight, null), PorterDuff.Mode.SRC_IN);


            // Make sure click events go to layout and individual views instead of the view holder
            itemView.setClickable(false);
            mRadioGroup.setClickable(false);
            mRadioButton1.setClickable(true);
            mRadioButton2.setClickable(true);
            mImageView.setClickable(true);

            switch (viewType) {

                case 6:
                    mTextView.setText("Smoker:");
                    configureGeneralTitle(mTextView);

                    mRadioButton1.setText("Yes");
                    mRadioButton2.setText("No");

                    // The smoker row has no info icon.
                    mImageView.setVisibility(View.GONE);

                    // 3 = smoker, 2 = non-smoker
                    switch (mSmokes) {
                        case 3:
                            mRadioButton1.setChecked(true);
                            break;

                        case 2:
                            mRadioButton2.setChecked(true);
                            break;
                    }

                    mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {

                            mCalloutError.hide();
                            if (checkedId == mRadioButton1.getId()) {
                                mSmokes = 3;
                            }
                            else if (checkedId == mRadioButton2.getId()) {
                                mSmokes = 2;
                            }
                        }
                    });

                    break;

                case 29:
                    mTextView.setText("I have vehicle:");
                    configureGeneralTitle(mTextView);

                    mRadioButton1.setText("Yes");
                    mRadioButton2.setText("No");

                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (mVehicleInfoDialog == null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("\uD83D\uDE97  Your Vehicle");
                                builder.setMessage("Indicate if you have a vehicle you can drive." +
                                        "\n\nThen, go to the vehicles section of your account " +
                                        "and enter your exact vehicle, so we can show you " +
                                        "how much you save when you don't drive.");
                                builder.setPositiveButton(android.R.string.ok, null);

                                mVehicleInfoDialog = builder.create();
                            }
                            mCurrentAlertDialog = mVehicleInfoDialog;
                            mCurrentAlertDialog.show();
                        }
                    });

                    // No stored vehicle answer counts as false, so No is checked.
                    if (mCarpoolingVehicle) {
                        mRadioButton1.setChecked(true);
                    }
                    else {
                        mRadioButton2.setChecked(true);
                    }

                    mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {

                            mCalloutError.hide();
                            if (checkedId == mRadioButton1.getId()) {
                                mCarpoolingVehicle = true;
                            }
                            else if (checkedId == mRadioButton2.getId()) {
                                mCarpoolingVehicle = false;
                            }
                        }
                    });
            }
        }

        /**
         * Only the tag is updated; the radio buttons keep the state they were given at
         * construction or by the user.
         */
        private void bind(int viewType) {

            super.bind(viewType);
        }
    }
}
