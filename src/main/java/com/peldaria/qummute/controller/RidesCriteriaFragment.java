/*
 * Lets the user edit ride-search criteria in one scrolling list of switches, radio buttons,
 * spinners and buttons. It works on a copy of the criteria held by Matches and stores that copy
 * back only when Save is tapped and something changed. updateSectionsAndTitle decides which rows
 * appear, as an ordered list of LIST_ITEM ids, and updateAdapter hands that list to
 * CriteriaOptionAdapter. The adapter maps each id to a view type and to one holder cached in a
 * field per row kind. Each holder's listeners write user changes straight into mCriteria, and
 * depart, return and organization changes also rebuild the row list. On resume the fragment
 * refreshes user info over EventBus, then organization details, and rebuilds the subgroup and
 * affiliation choices when the replies arrive.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.CarpoolingRole;
import com.peldaria.qummute.model.CommuteTime;
import com.peldaria.qummute.model.CommuteTimes;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Gender;
import com.peldaria.qummute.model.Language;
import com.peldaria.qummute.model.Languages;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.MatchesCriteria;
import com.peldaria.qummute.model.Organization;
import com.peldaria.qummute.model.OrganizationAffiliation;
import com.peldaria.qummute.model.OrganizationSubgroup;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.BaseTextViewButton;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Expects to be hosted by a BottomNavActivity: selectCommuteDays, showProfile and resetCriteria
 * all cast the host activity to that type before navigating.
 */
public class RidesCriteriaFragment extends BaseFragment {

    private static final String TAG = "QM_RidesCriteriaFrag";
    /**
     * Returned by getFragmentContainerType; being public and static, it can be read without an
     * instance.
     */
    public static final int FRAGMENT_CONTAINER_TYPE = 2;

    /**
     * Item id given to the Save entry added in onPrepareOptionsMenu and matched again in
     * onOptionsItemSelected; it must not collide with ids of items the host adds to the same menu.
     */
    private static final int MENU_ITEM_SAVE                         = 409;

    // This is the order of the views from top to bottom.
    private static final int LIST_ITEM_HEADER_MODE                  = 1;
    private static final int LIST_ITEM_CARPOOL                      = 2;
    private static final int LIST_ITEM_VANPOOL                      = 3;
    private static final int LIST_ITEM_BIKING                       = 4;
    private static final int LIST_ITEM_WALKING                      = 5;
    private static final int LIST_ITEM_TRANSIT                      = 6;
    private static final int LIST_ITEM_HEADER_CONNECTION            = 7;
    /**
     * The numbering skips 8. The ids are only compared by value in switch statements and stored in
     * mListItems, never used as indexes, so only distinctness and the listed order matter.
     */
    private static final int LIST_ITEM_ORGANIZATION                 = 9;
    private static final int LIST_ITEM_ORG_SUBGROUP                 = 10;
    private static final int LIST_ITEM_ORG_AFFILIATION              = 11;
    private static final int LIST_ITEM_ON_THE_WAY                   = 12;
    private static final int LIST_ITEM_HEADER_PREFERENCE            = 13;
    private static final int LIST_ITEM_SMOKERS                      = 14;
    private static final int LIST_ITEM_CARPOOLING_ROLE              = 15;
    private static final int LIST_ITEM_GENDER                       = 16;
    private static final int LIST_ITEM_LANGUAGE                     = 17;
    private static final int LIST_ITEM_JOIN_AFTER                   = 18;
    private static final int LIST_ITEM_ACTIVE                       = 19;
    private static final int LIST_ITEM_DEPART_TIME                  = 20;
    private static final int LIST_ITEM_RETURN_TIME                  = 21;
    private static final int LIST_ITEM_TIME_FLEXIBILITY             = 22;
    private static final int LIST_ITEM_COMMUTE_DAYS                 = 23;
    private static final int LIST_ITEM_HEADER_OTHER                 = 24;
    private static final int LIST_ITEM_RESET_SEARCH                 = 25;
    private static final int LIST_ITEM_FOOTER                       = 26;

    /**
     * View types handed to RecyclerView. getItemViewType maps each LIST_ITEM id to one of these,
     * and any unmapped id falls back to RECYCLER_VIEW_TYPE_FOOTER. Each value must stay distinct,
     * because onCreateViewHolder picks the holder by it.
     */
    private static final int RECYCLER_VIEW_TYPE_HEADER_MODE         = 51;
    private static final int RECYCLER_VIEW_TYPE_CARPOOL             = 52;
    private static final int RECYCLER_VIEW_TYPE_VANPOOL             = 53;
    private static final int RECYCLER_VIEW_TYPE_BIKING              = 54;
    private static final int RECYCLER_VIEW_TYPE_WALKING             = 55;
    private static final int RECYCLER_VIEW_TYPE_TRANSIT             = 56;
    private static final int RECYCLER_VIEW_TYPE_HEADER_CONNECTION   = 57;
    private static final int RECYCLER_VIEW_TYPE_ORGANIZATION        = 59;
    private static final int RECYCLER_VIEW_TYPE_ORG_SUBGROUP        = 60;
    private static final int RECYCLER_VIEW_TYPE_ORG_AFFILIATION     = 61;
    private static final int RECYCLER_VIEW_TYPE_ON_THE_WAY          = 62;
    private static final int RECYCLER_VIEW_TYPE_HEADER_PREFERENCE   = 63;
    private static final int RECYCLER_VIEW_TYPE_SMOKERS             = 64;
    private static final int RECYCLER_VIEW_TYPE_CARPOOLING_ROLE     = 65;
    private static final int RECYCLER_VIEW_TYPE_GENDER              = 66;
    private static final int RECYCLER_VIEW_TYPE_LANGUAGE            = 67;
    private static final int RECYCLER_VIEW_TYPE_JOIN_AFTER          = 68;
    private static final int RECYCLER_VIEW_TYPE_ACTIVE              = 69;
    private static final int RECYCLER_VIEW_TYPE_DEPART_TIME         = 70;
    private static final int RECYCLER_VIEW_TYPE_RETURN_TIME         = 71;
    private static final int RECYCLER_VIEW_TYPE_TIME_FLEXIBILITY    = 72;
    private static final int RECYCLER_VIEW_TYPE_COMMUTE_DAYS        = 73;
    private static final int RECYCLER_VIEW_TYPE_HEADER_OTHER        = 74;
    private static final int RECYCLER_VIEW_TYPE_RESET_SEARCH        = 75;
    private static final int RECYCLER_VIEW_TYPE_FOOTER              = 76;

    /**
     * One holder per row kind, created on first request in onCreateViewHolder and returned again
     * on every later request. Each row id appears at most once in mListItems, so a single holder
     * per kind covers the whole list. onDestroyView clears them all.
     */
    private HeaderViewHolder mHeaderModeView;
    private TitleIconInfoSwitchViewHolder mCarpoolView;
    private TitleIconInfoSwitchViewHolder mVanpoolView;
    private TitleIconInfoSwitchViewHolder mBikingView;
    private TitleIconInfoSwitchViewHolder mWalkingView;
    private TitleIconInfoSwitchViewHolder mTransitView;
    private HeaderViewHolder mHeaderConnectionView;
    private TitleInfoSwitchViewHolder mOrganizationView;
    private TitleSpinnerViewHolder mOrgSubgroupView;
    private TitleSpinnerViewHolder mOrgAffiliationView;
    private TitleInfoSwitchViewHolder mOnTheWayView;
    private HeaderViewHolder mHeaderPreferenceView;
    private TitleRadioGroup3ViewHolder mSmokersView;
    private TitleSpinnerViewHolder mCarpoolingRoleView;
    private TitleSpinnerViewHolder mGenderView;
    private TitleSpinnerViewHolder mLanguageView;
    private TitleSpinnerViewHolder mJoinAfterView;
    private TitleSpinnerViewHolder mActiveView;
    private TitleSpinnerViewHolder mDepartTimeView;
    private TitleSpinnerViewHolder mReturnTimeView;
    private TitleSpinnerViewHolder mTimeFlexibilityView;
    private TitleTextButtonViewHolder mCommuteDaysView;
    private HeaderViewHolder mHeaderOtherView;
    private ButtonViewHolder mResetSearchView;
    private FooterViewHolder mFooterView;

    private RecyclerView mRecyclerView;
    private CriteriaOptionAdapter mAdapter;
    /**
     * Created for each view in onCreateView, hidden in onPause and dismissed in onDestroyView.
     */
    private SystemActivityDialog mSystemActivityDialog;

    /**
     * Info and warning dialogs, built lazily by the holders' listeners on first use and then kept,
     * so each is created at most once per fragment instance and shown again on later taps.
     */
    private AlertDialog mCarpoolInfoDialog;
    private AlertDialog mVanpoolInfoDialog;
    private AlertDialog mBikingInfoDialog;
    private AlertDialog mWalkingInfoDialog;
    private AlertDialog mTransitInfoDialog;
    private AlertDialog mOnTheWayInfoDialog;
    private AlertDialog mOnTheWayAlertDialog;
    private AlertDialog mOrganizationInfoDialog;
    private AlertDialog mNoOrganizationDialog;

    /**
     * The working copy that every row edits. It replaces the criteria in Matches only in
     * saveCriteria, and only when it differs from them.
     */
    private MatchesCriteria mCriteria;

    /**
     * Ordered row ids currently shown. The adapter is given this same list object, so
     * updateSectionsAndTitle refills it in place instead of replacing it.
     */
    private List<Integer> mListItems;
    /**
     * Spinner choices. The two organization lists are rebuilt whenever organization details
     * arrive; the others are fixed in onCreate. The spinner adapters read these fields on every
     * call, so a rebuilt list is seen the next time a spinner asks for its count or labels.
     */
    private List<OrganizationSubgroup> mOrgSubgroups;
    private List<OrganizationAffiliation> mOrgAffiliations;
    private List<Gender> mGenders;
    private List<CarpoolingRole> mCarpoolingRoles;
    private List<LastActive> mActivity;
    private List<JoinDate> mJoinDates;
    private List<CommuteTime> mCommuteTimes;
    private List<TimeFlexibility> mTimeFlexibilities;

    /**
     * mFragmentAnimating is true while an enter or exit animation runs. mRefreshAdapter records
     * that updateAdapter skipped creating the adapter during that time, so onAnimationEnd can run
     * it afterwards.
     */
    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;

    public static RidesCriteriaFragment newInstance() {

        return new RidesCriteriaFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Edit a copy of the criteria; it only replaces the current criteria on save
        mCriteria = new MatchesCriteria(Matches.get().getCriteria());

        // Left empty here; updateSectionsAndTitle fills it on every resume. Until then
        // updateAdapter does nothing, because it requires at least one row id.
        mListItems = new ArrayList<>();

        // Seeds the subgroup and affiliation choices from whatever organization the user object
        // holds now; they are rebuilt when fresh details arrive over EventBus.
        updateOrgSubgroups();
        updateOrgAffiliations();

        // Spinner position and stored value differ here: Female is second but stores 3, and Male
        // is third but stores 2. Picking position 1 therefore writes gender 3. The Gender row
        // finds its initial selection by value, not by position.
        mGenders = new ArrayList<>();
        mGenders.add(new Gender("No preference", 1));
        mGenders.add(new Gender("Female", 3));
        mGenders.add(new Gender("Male", 2));
        mGenders.add(new Gender("Non-binary", 4));

        // Values 1 to 3 are written by the Carpooling spinner. The initial selection is the entry
        // whose value equals the criteria's role.
        mCarpoolingRoles = new ArrayList<>();
        mCarpoolingRoles.add(new CarpoolingRole("I'll drive or ride", 1));
        mCarpoolingRoles.add(new CarpoolingRole("I need a ride", 2));
        mCarpoolingRoles.add(new CarpoolingRole("I'll only drive", 3));

        // Days back for the Active filter, where 0 means no preference. For example, picking
        // position 2 writes 180 through setLastActiveDays, and a stored 90 preselects position 3.
        mActivity = new ArrayList<>();
        mActivity.add(new LastActive("No preference", 0));
        mActivity.add(new LastActive("in last 12 months", 365));
        mActivity.add(new LastActive("in last 6 months", 180));
        mActivity.add(new LastActive("in last 3 months", 90));
        mActivity.add(new LastActive("in last month", 30));

        // Join-after choices: index 0 is No preference with a null date, and index 1 is today.
        // Index i, for i from 2 to 366, is i − 1 days before today, which gives 367 entries in
        // all. Picking index 8, for example, stores the date seven days before today.
        mJoinDates = new ArrayList<>();
        mJoinDates.add(new JoinDate("No preference", null));
        // Read once, so every label and date in the list is counted from the same day.
        Date todayDate = Calendar.get().today();
        // Add today
        mJoinDates.add(new JoinDate(Format.get().dateWithTimeZoneId(todayDate, -1), todayDate));
        // Add 1 year's worth of yesterdays
        for (int i = 1; i <= 365; i++) {

            // Each date is both the source of its label and the value stored on selection. The
            // Join after row later finds a saved date by Calendar.compareDates returning 0.
            Date date = Calendar.get().dateDaysBefore(i, todayDate);
            mJoinDates.add(new JoinDate(Format.get().dateWithTimeZoneId(date, -1), date));
        }

        // One list shared by both the Depart time and Return time spinners, so matching a stored
        // time works the same way for both.
        mCommuteTimes = CommuteTimes.commuteTimes();

        // Flexibility choices in minutes. The Flexibility row preselects the entry whose minutes
        // equal getTimeFlex, and makes no selection call when none of them match.
        mTimeFlexibilities = new ArrayList<>();
        mTimeFlexibilities.add(new TimeFlexibility("15 minutes", 15));
        mTimeFlexibilities.add(new TimeFlexibility("30 minutes", 30));
        mTimeFlexibilities.add(new TimeFlexibility("45 minutes", 45));
        mTimeFlexibilities.add(new TimeFlexibility("1 hour", 60));
        mTimeFlexibilities.add(new TimeFlexibility("2 hours", 120));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Registered for each view and unregistered in onDestroyView, so user and organization
        // replies are handled only while a view and its holders can exist.
        EventBus.getDefault().register(this);

        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        matchActivityBackgroundColor(view);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipe_container);
        // Pull-to-refresh stays switched off; the layout includes the container, but this screen
        // has no refresh action.
        swipeRefreshLayout.setEnabled(false);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Without this, onPrepareOptionsMenu would not run for this fragment and the Save item
        // would never be added.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // A positive animation resource means a transition is about to run. Its listener brackets
        // it with mFragmentAnimating, so updateAdapter can defer attaching the adapter until the
        // animation ends.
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
                    // Runs the adapter setup that updateAdapter postponed while the animation was
                    // playing.
                    if (mRefreshAdapter) updateAdapter();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            return animation;
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Hides every item the host already put in the menu, so only Save shows on this screen.
        if (menu.size() > 0) {

            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                menuItem.setVisible(false);
            }
        }

        // Added with MENU_ITEM_SAVE, the id onOptionsItemSelected checks for; it is shown in the
        // action bar when there is room.
        MenuItem menuItem = menu.add(0, MENU_ITEM_SAVE, 0, "Save");
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        // Returns true only for Save, leaving every other item for the host to handle.
        boolean isSelected = false;

        switch(item.getItemId()) {

            case MENU_ITEM_SAVE:
                saveCriteria();
                isSelected = true;
                break;
            default:
                break;
        }
        return isSelected;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Order matters. The row list must be built before updateUI, which creates, reattaches or
        // refreshes the adapter from it. fetchUsersInfo then starts the EventBus chain that
        // refreshes the organization choices.
        setTitle();
        updateSectionsAndTitle();
        updateUI();

        fetchUsersInfo();
    }

    @Override
    public void onPause() {

        super.onPause();
        // Hides the activity dialog while the fragment is out of the foreground; it is dismissed
        // for good in onDestroyView.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // When saveCriteria stored this object into Matches, the two references are identical and
        // nothing is unregistered. Otherwise the edited copy is taken off the event bus as the
        // fragment goes away.
        if (mCriteria != Matches.get().getCriteria()) EventBus.getDefault().unregister(mCriteria);  // the copy, unsaved
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
        // Clearing every holder makes onCreateViewHolder inflate fresh rows for the next view's
        // RecyclerView. Without this it would hand back holders whose views belong to the
        // destroyed view.
        mHeaderModeView = null;
        mCarpoolView = null;
        mVanpoolView = null;
        mBikingView = null;
        mWalkingView = null;
        mTransitView = null;
        mHeaderConnectionView = null;
        mOrganizationView = null;
        mOrgSubgroupView = null;
        mOrgAffiliationView = null;
        mOnTheWayView = null;
        mHeaderPreferenceView = null;
        mSmokersView = null;
        mCarpoolingRoleView = null;
        mGenderView = null;
        mLanguageView = null;
        mJoinAfterView = null;
        mActiveView = null;
        mDepartTimeView = null;
        mReturnTimeView = null;
        mTimeFlexibilityView = null;
        mCommuteDaysView = null;
        mHeaderOtherView = null;
        mResetSearchView = null;
        mFooterView = null;
        mSystemActivityDialog.dismiss();

        // Pairs with the registration in onCreateView.
        EventBus.getDefault().unregister(this);
    }

    private void fetchUsersInfo() {

        // The reply arrives as either GotUserInfoMessage or FailedToGetUserInfoMessage, both
        // handled below on the main thread.
        User.get(getActivity()).refreshInfo(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserInfoMessage(User.GotUserInfoMessage message) {

        // With a known organization (id above 0), its details are fetched and the reply comes back
        // as an org-details message. Otherwise the org-details handler runs at once, so every path
        // ends in onGotOrgDetailsMessage.
        if (User.get(getActivity()).getOrganization() != null && User.get(getActivity()).getOrganization().getOrganizationId() > 0) {
            User.get(getActivity()).getOrganization().fetchDetails(getActivity());
        }
        else {
            onGotOrgDetailsMessage(null);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserInfoMessage(User.FailedToGetUserInfoMessage message) {

        // A failed user refresh takes the same path as a success and works from whatever user data
        // is already held.
        onGotUserInfoMessage(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotOrgDetailsMessage(Organization.GotOrgDetailsMessage message) {

        // Rebuilds both choice lists from the current organization; the spinner adapters pick them
        // up on their next query. The row list itself is not rebuilt here.
        updateOrgSubgroups();
        updateOrgAffiliations();
        // The Organization switch starts disabled while the user info date is null, and is enabled
        // here once that date is set. The holder may not exist yet, hence the null check.
        if (User.get(getActivity()).getInfoUpdatedDate() != null) {

            if (mOrganizationView != null) mOrganizationView.getSwitch().setEnabled(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetOrgDetailsMessage(Organization.FailedToGetOrgDetailsMessage message) {

        onGotOrgDetailsMessage(null);
    }

    private void updateOrgSubgroups() {

        // Ordered as Any, then the organization's subgroups, then Other. Any and Other both carry
        // id -1, so a criteria id of -1 preselects Any, the first match, and picking either one
        // writes -1.
        mOrgSubgroups = new ArrayList<>();
        mOrgSubgroups.add(new OrganizationSubgroup("Any", -1));
        if (User.get(getActivity()).getOrganization() != null && User.get(getActivity()).getOrganization().getSubgroups() != null) {

            mOrgSubgroups.addAll(User.get(getActivity()).getOrganization().getSubgroups());
        }
        mOrgSubgroups.add(new OrganizationSubgroup("Other", -1));
    }

    private void updateOrgAffiliations() {

        // Any (id -1) comes first, then the organization's affiliations. Unlike the subgroups,
        // there is no trailing Other entry.
        mOrgAffiliations = new ArrayList<>();
        mOrgAffiliations.add(new OrganizationAffiliation("Any", -1));
        if (User.get(getActivity()).getOrganization() != null && User.get(getActivity()).getOrganization().getAffiliations() != null) {

            mOrgAffiliations.addAll(User.get(getActivity()).getOrganization().getAffiliations());
        }
    }

    /**
     * Public entry point for a new commute-day selection. A null list leaves the criteria
     * unchanged. The button text is refreshed only when its holder exists; otherwise bind fills it
     * in when the row is next drawn.
     */
    public void changedCommuteDays(List<Integer> commuteDays) {

        if (commuteDays != null) {

            mCriteria.changeCommuteDays(commuteDays);
            if (mCommuteDaysView != null) updateCommuteDaysButton();
        }
    }

    private void selectCommuteDays() {

        // Passes the current days so the days screen opens showing them.
        CommuteDaysFragment fragment = CommuteDaysFragment.newInstance(mCriteria.getCommuteDays());

        // The cast assumes the host is a BottomNavActivity. A null activity, as after detaching,
        // skips navigation.
        BottomNavActivity activity = (BottomNavActivity) getActivity();

        if (activity != null) {

            activity.changeFragment(fragment);
        }
    }

    private void updateCommuteDaysButton() {

        // Formats the criteria's day list through Calendar.daysOfWeek. Callers must make sure
        // mCommuteDaysView is not null first.
        mCommuteDaysView.getTextViewButton().setText(Calendar.get().daysOfWeek(mCriteria.getCommuteDays()));
    }

    private void configurePreferencesTitle(TextView textView) {

        // All preference rows share a title width of 90 device-scaled units, so their controls
        // start at the same horizontal position.
        configureTitle((int) Device.scaledDimension(90.0f), textView);
    }

    private void configureButtonPadding(TextView textView) {

        // Left padding of 6 device-scaled units; top, right and bottom are set to 0.
        textView.setPadding((int) Device.scaledDimension(6.0f), 0, 0, 0);
    }

    private void configureTitle(int width, TextView textView) {

        // The title's layout params are changed in place and then set back so the new width takes
        // effect; the text is aligned to the view's start edge.
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        layoutParams.width = width;
        textView.setLayoutParams(layoutParams);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
    }

    private void updateSectionsAndTitle() {

        // Built in a separate list and then copied into mListItems in place, so the list object
        // shared with the adapter keeps its identity.
        List<Integer> changedList = new ArrayList<>();
        changedList.add(LIST_ITEM_HEADER_MODE);
        changedList.add(LIST_ITEM_CARPOOL);
        changedList.add(LIST_ITEM_VANPOOL);
        changedList.add(LIST_ITEM_BIKING);
        changedList.add(LIST_ITEM_WALKING);
        changedList.add(LIST_ITEM_TRANSIT);
        changedList.add(LIST_ITEM_HEADER_CONNECTION);
        changedList.add(LIST_ITEM_ORGANIZATION);

        // Subgroup and affiliation rows appear only when the organization filter is on and the
        // user has an organization with id above 0. Each also needs that organization to have at
        // least one subgroup or affiliation respectively.
        if (mCriteria.isOrg() && User.get(getActivity()).getOrganization() != null && User.get(getActivity()).getOrganization().getOrganizationId() > 0) {

            if (User.get(getActivity()).getOrganization().getSubgroups() != null && User.get(getActivity()).getOrganization().getSubgroups().size() > 0) {

                changedList.add(LIST_ITEM_ORG_SUBGROUP);
            }
            if (User.get(getActivity()).getOrganization().getAffiliations() != null && User.get(getActivity()).getOrganization().getAffiliations().size() > 0) {

                changedList.add(LIST_ITEM_ORG_AFFILIATION);
            }
        }

        changedList.add(LIST_ITEM_ON_THE_WAY);
        changedList.add(LIST_ITEM_HEADER_PREFERENCE);
        changedList.add(LIST_ITEM_SMOKERS);
        changedList.add(LIST_ITEM_CARPOOLING_ROLE);
        changedList.add(LIST_ITEM_GENDER);
        changedList.add(LIST_ITEM_LANGUAGE);
        changedList.add(LIST_ITEM_JOIN_AFTER);
        changedList.add(LIST_ITEM_ACTIVE);
        changedList.add(LIST_ITEM_DEPART_TIME);
        changedList.add(LIST_ITEM_RETURN_TIME);

        // Flexibility is shown only when at least one of depart or return time is set (above -1).
        // With both unset and no organization rows, the list has 22 rows; with both organization
        // rows and flexibility present, it has 25.
        if (mCriteria.getDepartTime() > -1 || mCriteria.getReturnTime() > -1) changedList.add(LIST_ITEM_TIME_FLEXIBILITY);

        changedList.add(LIST_ITEM_COMMUTE_DAYS);
        changedList.add(LIST_ITEM_HEADER_OTHER);
        changedList.add(LIST_ITEM_RESET_SEARCH);
        changedList.add(LIST_ITEM_FOOTER);

        mListItems.clear();
        mListItems.addAll(changedList);
    }

    private void setTitle() {

        if (getActivity() != null) getActivity().setTitle("Criteria");
    }

    private void updateUI() {

        updateAdapter();
    }

    private void updateAdapter() {

        // Does nothing before the fragment is attached or while the row list is empty.
        if (isAdded()) {

            if (mListItems != null && mListItems.size() > 0) {

                // Three cases. With no adapter yet, it is created and attached, unless an
                // animation is running; then mRefreshAdapter defers the work to onAnimationEnd. An
                // adapter kept from an earlier view but not attached to this RecyclerView is
                // reattached. Otherwise every row is refreshed.
                if (mAdapter == null) {

                    if (!mFragmentAnimating) {

                        mAdapter = new CriteriaOptionAdapter(mListItems);
                        mAdapter.setHasStableIds(true);
                        mRecyclerView.setAdapter(mAdapter);
                    }
                    else {

                        mRefreshAdapter = true;
                    }
                }
                else if (mRecyclerView.getAdapter() == null) {

                    mAdapter.setListItems(mListItems);
                    mRecyclerView.setAdapter(mAdapter);
                }
                else {

                    mAdapter.setListItems(mListItems);
                    // Rebinds every row. This is the path taken after depart, return and
                    // organization changes add or remove rows.
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void saveCriteria() {

        // Normalizes the unused flexibility to 30 before the comparison below.
        if (mCriteria.getDepartTime() == -1 && mCriteria.getReturnTime() == -1) mCriteria.setTimeFlex(30);  // Flexibility is unused without depart and return times.

        // Matches gets the copy only when isEqualToMatchesCriteria reports a difference; the
        // screen closes either way.
        if (!mCriteria.isEqualToMatchesCriteria(Matches.get().getCriteria())) Matches.get().setCriteria(mCriteria);
        dismissFragment();
    }

    private void showProfile() {

        // Acts only when the rides tab is selected and its current fragment is a RidesFragment. It
        // then sets the go-to-profile flag there and closes this screen. In any other state
        // nothing happens and the screen stays open.
        if (getActivity() != null) {

            BottomNavActivity activity = (BottomNavActivity) getActivity();

            if (activity != null) {

                if (activity.ridesTabSelected()) {

                    BaseFragment fragment = activity.currentRidesFragment();

                    if (fragment instanceof RidesFragment) {

                        ((RidesFragment) fragment).setGotoProfile(true);
                        // Closes without calling saveCriteria, so unsaved edits are not stored
                        // into Matches.
                        dismissFragment();
                    }
                }
            }
        }
    }

    /**
     * Resetting is delegated: the flag is set on the RidesFragment and this screen closes without
     * saving, so the edited copy is not stored. Nothing happens unless the rides tab currently
     * holds a RidesFragment.
     */
    private void resetCriteria() {

        if (getActivity() != null) {

            BottomNavActivity activity = (BottomNavActivity) getActivity();

            if (activity != null) {

                if (activity.ridesTabSelected()) {

                    BaseFragment fragment = activity.currentRidesFragment();

                    if (fragment instanceof RidesFragment) {

                        ((RidesFragment) fragment).setResetSearch(true);
                        dismissFragment();
                    }
                }
            }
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

    /**
     * Maps the row-id list to view types and binds rows through the fragment's cached holders. Its
     * list is the same object as the fragment's mListItems.
     */
    private class CriteriaOptionAdapter extends RecyclerView.Adapter<CriteriaOptionHolder> {

        List<Integer> mListItems;

        private CriteriaOptionAdapter(List<Integer> listItems) {

            mListItems = listItems;
        }

        @Override
        public CriteriaOptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Each view type returns its cached holder, creating it on first request with its
            // LIST_ITEM id so the constructor can configure that row. An unknown type falls
            // through to the footer.
            CriteriaOptionHolder criteriaOptionHolder = null;
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            switch (viewType) {

                case RECYCLER_VIEW_TYPE_HEADER_MODE:
                    if (mHeaderModeView == null) mHeaderModeView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER_MODE);
                    criteriaOptionHolder = mHeaderModeView;
                    break;
                case RECYCLER_VIEW_TYPE_CARPOOL:
                    if (mCarpoolView == null) mCarpoolView = new TitleIconInfoSwitchViewHolder(layoutInflater, parent, LIST_ITEM_CARPOOL);
                    criteriaOptionHolder = mCarpoolView;
                    break;
                case RECYCLER_VIEW_TYPE_VANPOOL:
                    if (mVanpoolView == null) mVanpoolView = new TitleIconInfoSwitchViewHolder(layoutInflater, parent, LIST_ITEM_VANPOOL);
                    criteriaOptionHolder = mVanpoolView;
                    break;
                case RECYCLER_VIEW_TYPE_BIKING:
                    if (mBikingView == null) mBikingView = new TitleIconInfoSwitchViewHolder(layoutInflater, parent, LIST_ITEM_BIKING);
                    criteriaOptionHolder = mBikingView;
                    break;
                case RECYCLER_VIEW_TYPE_WALKING:
                    if (mWalkingView == null) mWalkingView = new TitleIconInfoSwitchViewHolder(layoutInflater, parent, LIST_ITEM_WALKING);
                    criteriaOptionHolder = mWalkingView;
                    break;
                case RECYCLER_VIEW_TYPE_TRANSIT:
                    if (mTransitView == null) mTransitView = new TitleIconInfoSwitchViewHolder(layoutInflater, parent, LIST_ITEM_TRANSIT);
                    criteriaOptionHolder = mTransitView;
                    break;
                case RECYCLER_VIEW_TYPE_HEADER_CONNECTION:
                    if (mHeaderConnectionView == null) mHeaderConnectionView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER_CONNECTION);
                    criteriaOptionHolder = mHeaderConnectionView;
                    break;
                case RECYCLER_VIEW_TYPE_ORGANIZATION:
                    if (mOrganizationView == null) mOrganizationView = new TitleInfoSwitchViewHolder(layoutInflater, parent, LIST_ITEM_ORGANIZATION);
                    criteriaOptionHolder = mOrganizationView;
                    break;
                case RECYCLER_VIEW_TYPE_ORG_SUBGROUP:
                    if (mOrgSubgroupView == null) mOrgSubgroupView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_ORG_SUBGROUP);
                    criteriaOptionHolder = mOrgSubgroupView;
                    break;
                case RECYCLER_VIEW_TYPE_ORG_AFFILIATION:
                    if (mOrgAffiliationView == null) mOrgAffiliationView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_ORG_AFFILIATION);
                    criteriaOptionHolder = mOrgAffiliationView;
                    break;
                case RECYCLER_VIEW_TYPE_ON_THE_WAY:
                    if (mOnTheWayView == null) mOnTheWayView = new TitleInfoSwitchViewHolder(layoutInflater, parent, LIST_ITEM_ON_THE_WAY);
                    criteriaOptionHolder = mOnTheWayView;
                    break;
                case RECYCLER_VIEW_TYPE_HEADER_PREFERENCE:
                    if (mHeaderPreferenceView == null) mHeaderPreferenceView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER_PREFERENCE);
                    criteriaOptionHolder = mHeaderPreferenceView;
                    break;
                case RECYCLER_VIEW_TYPE_SMOKERS:
                    if (mSmokersView == null) mSmokersView = new TitleRadioGroup3ViewHolder(layoutInflater, parent, LIST_ITEM_SMOKERS);
                    criteriaOptionHolder = mSmokersView;
                    break;
                case RECYCLER_VIEW_TYPE_CARPOOLING_ROLE:
                    if (mCarpoolingRoleView == null) mCarpoolingRoleView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_CARPOOLING_ROLE);
                    criteriaOptionHolder = mCarpoolingRoleView;
                    break;
                case RECYCLER_VIEW_TYPE_GENDER:
                    if (mGenderView == null) mGenderView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_GENDER);
                    criteriaOptionHolder = mGenderView;
                    break;
                case RECYCLER_VIEW_TYPE_LANGUAGE:
                    if (mLanguageView == null) mLanguageView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_LANGUAGE);
                    criteriaOptionHolder = mLanguageView;
                    break;
                case RECYCLER_VIEW_TYPE_JOIN_AFTER:
                    if (mJoinAfterView == null) mJoinAfterView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_JOIN_AFTER);
                    criteriaOptionHolder = mJoinAfterView;
                    break;
                case RECYCLER_VIEW_TYPE_ACTIVE:
                    if (mActiveView == null) mActiveView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_ACTIVE);
                    criteriaOptionHolder = mActiveView;
                    break;
                case RECYCLER_VIEW_TYPE_DEPART_TIME:
                    if (mDepartTimeView == null) mDepartTimeView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_DEPART_TIME);
                    criteriaOptionHolder = mDepartTimeView;
                    break;
                case RECYCLER_VIEW_TYPE_RETURN_TIME:
                    if (mReturnTimeView == null) mReturnTimeView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_RETURN_TIME);
                    criteriaOptionHolder = mReturnTimeView;
                    break;
                case RECYCLER_VIEW_TYPE_TIME_FLEXIBILITY:
                    if (mTimeFlexibilityView == null) mTimeFlexibilityView = new TitleSpinnerViewHolder(layoutInflater, parent, LIST_ITEM_TIME_FLEXIBILITY);
                    criteriaOptionHolder = mTimeFlexibilityView;
                    break;
                case RECYCLER_VIEW_TYPE_COMMUTE_DAYS:
                    if (mCommuteDaysView == null) mCommuteDaysView = new TitleTextButtonViewHolder(layoutInflater, parent, LIST_ITEM_COMMUTE_DAYS);
                    criteriaOptionHolder = mCommuteDaysView;
                    break;
                case RECYCLER_VIEW_TYPE_HEADER_OTHER:
                    if (mHeaderOtherView == null) mHeaderOtherView = new HeaderViewHolder(layoutInflater, parent, LIST_ITEM_HEADER_OTHER);
                    criteriaOptionHolder = mHeaderOtherView;
                    break;
                case RECYCLER_VIEW_TYPE_RESET_SEARCH:
                    if (mResetSearchView == null) mResetSearchView = new ButtonViewHolder(layoutInflater, parent, LIST_ITEM_RESET_SEARCH);
                    criteriaOptionHolder = mResetSearchView;
                    break;
                default:
                    if (mFooterView == null) mFooterView = new FooterViewHolder(layoutInflater, parent);
                    criteriaOptionHolder = mFooterView;
                    break;
            }
            return criteriaOptionHolder;
        }

        @Override
        public void onBindViewHolder(CriteriaOptionHolder holder, int position) {

            // The holder argument is not used. The row id at this position selects the cached
            // holder field, which is the same object onCreateViewHolder returned for that row's
            // view type.
            int item = mListItems.get(position);

            switch (item) {

                case LIST_ITEM_HEADER_MODE:
                    mHeaderModeView.bind(item);
                    break;
                case LIST_ITEM_CARPOOL:
                    mCarpoolView.bind(item);
                    break;
                case LIST_ITEM_VANPOOL:
                    mVanpoolView.bind(item);
                    break;
                case LIST_ITEM_BIKING:
                    mBikingView.bind(item);
                    break;
                case LIST_ITEM_WALKING:
                    mWalkingView.bind(item);
                    break;
                case LIST_ITEM_TRANSIT:
                    mTransitView.bind(item);
                    break;
                case LIST_ITEM_HEADER_CONNECTION:
                    mHeaderConnectionView.bind(item);
                    break;
                case LIST_ITEM_ORGANIZATION:
                    mOrganizationView.bind(item);
                    break;
                case LIST_ITEM_ORG_SUBGROUP:
                    mOrgSubgroupView.bind(item);
                    break;
                case LIST_ITEM_ORG_AFFILIATION:
                    mOrgAffiliationView.bind(item);
                    break;
                case LIST_ITEM_ON_THE_WAY:
                    mOnTheWayView.bind(item);
                    break;
                case LIST_ITEM_HEADER_PREFERENCE:
                    mHeaderPreferenceView.bind(item);
                    break;
                case LIST_ITEM_SMOKERS:
                    mSmokersView.bind(item);
                    break;
                case LIST_ITEM_CARPOOLING_ROLE:
                    mCarpoolingRoleView.bind(item);
                    break;
                case LIST_ITEM_GENDER:
                    mGenderView.bind(item);
                    break;
                case LIST_ITEM_LANGUAGE:
                    mLanguageView.bind(item);
                    break;
                case LIST_ITEM_JOIN_AFTER:
                    mJoinAfterView.bind(item);
                    break;
                case LIST_ITEM_ACTIVE:
                    mActiveView.bind(item);
                    break;
                case LIST_ITEM_DEPART_TIME:
                    mDepartTimeView.bind(item);
                    break;
                case LIST_ITEM_RETURN_TIME:
                    mReturnTimeView.bind(item);
                    break;
                case LIST_ITEM_TIME_FLEXIBILITY:
                    mTimeFlexibilityView.bind(item);
                    break;
                case LIST_ITEM_COMMUTE_DAYS:
                    mCommuteDaysView.bind(item);
                    break;
                case LIST_ITEM_HEADER_OTHER:
                    mHeaderOtherView.bind(item);
                    break;
                case LIST_ITEM_RESET_SEARCH:
                    mResetSearchView.bind(item);
                    break;
                case LIST_ITEM_FOOTER:
                    mFooterView.bind(item);
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // The row count is the size of the current id list, between 22 and 25.
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int position) {

            int item = mListItems.get(position);
            // Starts as the footer type, so LIST_ITEM_FOOTER and any unknown id both map to the
            // footer.
            int viewType = RECYCLER_VIEW_TYPE_FOOTER;

            switch (item) {

                case LIST_ITEM_HEADER_MODE:
                    viewType = RECYCLER_VIEW_TYPE_HEADER_MODE;
                    break;
                case LIST_ITEM_CARPOOL:
                    viewType = RECYCLER_VIEW_TYPE_CARPOOL;
                    break;
                case LIST_ITEM_VANPOOL:
                    viewType = RECYCLER_VIEW_TYPE_VANPOOL;
                    break;
                case LIST_ITEM_BIKING:
                    viewType = RECYCLER_VIEW_TYPE_BIKING;
                    break;
                case LIST_ITEM_WALKING:
                    viewType = RECYCLER_VIEW_TYPE_WALKING;
                    break;
                case LIST_ITEM_TRANSIT:
                    viewType = RECYCLER_VIEW_TYPE_TRANSIT;
                    break;
                case LIST_ITEM_HEADER_CONNECTION:
                    viewType = RECYCLER_VIEW_TYPE_HEADER_CONNECTION;
                    break;
                case LIST_ITEM_ORGANIZATION:
                    viewType = RECYCLER_VIEW_TYPE_ORGANIZATION;
                    break;
                case LIST_ITEM_ORG_SUBGROUP:
                    viewType = RECYCLER_VIEW_TYPE_ORG_SUBGROUP;
                    break;
                case LIST_ITEM_ORG_AFFILIATION:
                    viewType = RECYCLER_VIEW_TYPE_ORG_AFFILIATION;
                    break;
                case LIST_ITEM_ON_THE_WAY:
                    viewType = RECYCLER_VIEW_TYPE_ON_THE_WAY;
                    break;
                case LIST_ITEM_HEADER_PREFERENCE:
                    viewType = RECYCLER_VIEW_TYPE_HEADER_PREFERENCE;
                    break;
                case LIST_ITEM_SMOKERS:
                    viewType = RECYCLER_VIEW_TYPE_SMOKERS;
                    break;
                case LIST_ITEM_CARPOOLING_ROLE:
                    viewType = RECYCLER_VIEW_TYPE_CARPOOLING_ROLE;
                    break;
                case LIST_ITEM_GENDER:
                    viewType = RECYCLER_VIEW_TYPE_GENDER;
                    break;
                case LIST_ITEM_LANGUAGE:
                    viewType = RECYCLER_VIEW_TYPE_LANGUAGE;
                    break;
                case LIST_ITEM_JOIN_AFTER:
                    viewType = RECYCLER_VIEW_TYPE_JOIN_AFTER;
                    break;
                case LIST_ITEM_ACTIVE:
                    viewType = RECYCLER_VIEW_TYPE_ACTIVE;
                    break;
                case LIST_ITEM_DEPART_TIME:
                    viewType = RECYCLER_VIEW_TYPE_DEPART_TIME;
                    break;
                case LIST_ITEM_RETURN_TIME:
                    viewType = RECYCLER_VIEW_TYPE_RETURN_TIME;
                    break;
                case LIST_ITEM_TIME_FLEXIBILITY:
                    viewType = RECYCLER_VIEW_TYPE_TIME_FLEXIBILITY;
                    break;
                case LIST_ITEM_COMMUTE_DAYS:
                    viewType = RECYCLER_VIEW_TYPE_COMMUTE_DAYS;
                    break;
                case LIST_ITEM_HEADER_OTHER:
                    viewType = RECYCLER_VIEW_TYPE_HEADER_OTHER;
                    break;
                case LIST_ITEM_RESET_SEARCH:
                    viewType = RECYCLER_VIEW_TYPE_RESET_SEARCH;
                    break;
                case LIST_ITEM_FOOTER:
                default:
                    break;
            }
            return viewType;
        }

        /**
         * Replaces the backing list; callers follow it with setAdapter or notifyDataSetChanged so
         * the RecyclerView sees the change.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }

    }

    private class FooterViewHolder extends CriteriaOptionHolder {

        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {

            super(layoutInflater, parent, R.layout.list_item_footer);

            // The footer row does not respond to taps.
            itemView.setClickable(false);
        }

        private void bind(int listItem) {

            super.bind(listItem);
        }
    }

    private class ButtonViewHolder extends CriteriaOptionHolder {

        private int mListItem;
        private Button mButton;

        private ButtonViewHolder(final LayoutInflater layoutInflater, ViewGroup parent, int listItem) {

            super(layoutInflater, parent, R.layout.list_item_button);

            mListItem = listItem;

            mButton = (Button) itemView.findViewById(R.id.button);

            itemView.setClickable(false);
            mButton.setClickable(true);

            // Only the reset row is configured: its label is set and its button calls
            // resetCriteria.
            if (mListItem == LIST_ITEM_RESET_SEARCH) {

                mButton.setText("Reset Search");

                // Colors are applied only while attached to an activity, because the resources are
                // read from it.
                if (getActivity() != null) {

                    mButton.setBackgroundColor(RidesCriteriaFragment.this.getActivity().getResources().getColor(R.color.colorWhite));
                    mButton.setTextColor(RidesCriteriaFragment.this.getActivity().getResources().getColor(R.color.colorPrimary));
                }

                mButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        resetCriteria();
                    }
                });
            }
        }

        private void bind(int listItem) {

            super.bind(listItem);
            // Records the bound row id; the click handler was already fixed in the constructor.
            mListItem = listItem;
        }
    }

    private class TitleTextButtonViewHolder extends CriteriaOptionHolder {

        private TextView mTitleTextView;
        private BaseTextViewButton mTextViewButton;
        private ConstraintLayout mConstraintLayout;

        public BaseTextViewButton getTextViewButton() {

            return mTextViewButton;
        }

        public ConstraintLayout getConstraintLayout() {

            return mConstraintLayout;
        }

        private TitleTextButtonViewHolder(final LayoutInflater layoutInflater, ViewGroup parent, int listItem) {

            super(layoutInflater, parent, R.layout.list_item_title_textbutton);

            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);
            mTitleTextView = (TextView) itemView.findViewById(R.id.title_textview);
            mTextViewButton = (BaseTextViewButton) itemView.findViewById(R.id.text_textview);

            // Only the day text takes taps; the row and its title do not.
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mTextViewButton.setClickable(true);

            // The commute-days row is the only one this holder configures: it gets the Days title,
            // and the button opens the days screen. The text stays empty until bind formats the
            // current days.
            if (listItem == LIST_ITEM_COMMUTE_DAYS) {

                mTitleTextView.setText("Days");
                configurePreferencesTitle(mTitleTextView);
                configureButtonPadding(mTextViewButton);
                mTextViewButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        selectCommuteDays();
                    }
                });
                mTextViewButton.setText("");
            }
        }

        private void bind(int listItem) {

            super.bind(listItem);
            // Refreshes the days text on each bind, so a change made through changedCommuteDays
            // while the row was off screen shows when the row returns.
            if (listItem == LIST_ITEM_COMMUTE_DAYS) updateCommuteDaysButton();
        }

        /**
         * Sets the button text directly, without going through the criteria's day formatting.
         */
        void updateText(String text) {

            mTextViewButton.setText(text);
        }
    }

    private class TitleRadioGroup3ViewHolder extends CriteriaOptionHolder {

        private boolean mForceSelection;

        private int mListItem;

        private ConstraintLayout mConstraintLayout;
        private TextView mTextView;
        private RadioGroup mRadioGroup;
        private RadioButton mRadioButton1;
        private RadioButton mRadioButton2;
        private RadioButton mRadioButton3;

        public RadioGroup getRadioGroup() { return mRadioGroup; }
        public RadioButton getRadioButton1() { return mRadioButton1; }
        public RadioButton getRadioButton2() { return mRadioButton2; }
        public ConstraintLayout getConstraintLayout() { return mConstraintLayout; }

        private TitleRadioGroup3ViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int listItem) {

            super(layoutInflater, parent, R.layout.list_item_title_radiogroup3);

            mListItem = listItem;

            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);
            mTextView = (TextView) itemView.findViewById(R.id.title_textview);
            mRadioGroup = (RadioGroup) itemView.findViewById(R.id.radio_group);
            mRadioButton1 = (RadioButton) itemView.findViewById(R.id.radio_button1);
            mRadioButton2 = (RadioButton) itemView.findViewById(R.id.radio_button2);
            mRadioButton3 = (RadioButton) itemView.findViewById(R.id.radio_button3);

            // Only the three radio buttons take taps; the row and the group do not.
            itemView.setClickable(false);
            mRadioGroup.setClickable(false);
            mRadioButton1.setClickable(true);
            mRadioButton2.setClickable(true);
            mRadioButton3.setClickable(true);

            // The smokers row is the only one this holder configures. The stored value is checked
            // before the listener is attached, so the initial check does not write back into the
            // criteria.
            if (mListItem == LIST_ITEM_SMOKERS) {

                mTextView.setText("Smokers");
                configurePreferencesTitle(mTextView);
                mRadioButton1.setText("Any");
                mRadioButton2.setText("No");
                mRadioButton3.setText("Yes");

                // 1 = any, 2 = no, 3 = yes
                switch(mCriteria.getSmokers()) {
                    case 1:
                        mRadioButton1.setChecked(true);
                        break;
                    case 2:
                        mRadioButton2.setChecked(true);
                        break;
                    case 3:
                        mRadioButton3.setChecked(true);
                        break;
                }
                mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {

                        // Maps button ids back to the same 1, 2, 3 coding; any other id leaves the
                        // stored value alone.
                        switch (checkedId) {
                            case R.id.radio_button1:
                                mCriteria.setSmokers(1);
                                break;
                            case R.id.radio_button2:
                                mCriteria.setSmokers(2);
                                break;
                            case R.id.radio_button3:
                                mCriteria.setSmokers(3);
                                break;
                            default:
                                break;
                        }
                        mForceSelection = false;
                    }
                });
            }
        }

        private void bind(int listItem) {

            super.bind(listItem);
            mListItem = listItem;
        }
    }

    private class TitleSpinnerViewHolder extends CriteriaOptionHolder {

        private BaseSpinner mSpinner;
        private TextView mTextView;
        private ConstraintLayout mConstraintLayout;

        public BaseSpinner getSpinner() {

            return mSpinner;
        }

        ConstraintLayout getConstraintLayout() {

            return mConstraintLayout;
        }

        private TitleSpinnerViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int listItem) {

            super(layoutInflater, parent, R.layout.list_item_title_spinner);

            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);
            mTextView = (TextView) itemView.findViewById(R.id.title_textview);
            mSpinner = (BaseSpinner) itemView.findViewById(R.id.spinner);

            itemView.setClickable(false);
            mTextView.setClickable(false);
            mSpinner.setClickable(true);

            // Forces a click on every touch event, and returns false so the spinner still handles
            // the touch itself.
            mSpinner.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    mSpinner.performClick();
                    return false;
                }
            });

            // Each row gets its title, its choice adapter, an initial selection found by value,
            // and then a listener. Each listener writes only when userMadeSelection() is true, and
            // checks the index against the list size first.
            switch(listItem) {

                case LIST_ITEM_ORG_SUBGROUP:
                    // Uses the organization's subgroup descriptor as the title when it is
                    // non-empty; otherwise the title is Subgroup.
                    mTextView.setText(User.get(getActivity()).getOrganization() != null && User.get(getActivity()).getOrganization().getSubgroupDescriptor() != null && User.get(getActivity()).getOrganization().getSubgroupDescriptor().length() > 0 ? User.get(getActivity()).getOrganization().getSubgroupDescriptor() : "Subgroup");
                    configurePreferencesTitle(mTextView);
                    mSpinner.setAdapter(new OrgSubgroupsSpinnerAdapter());
                    // Selects the first entry whose id equals the criteria's. With no match, the
                    // spinner keeps its default position.
                    if (mOrgSubgroups != null) {
                        for (int i = 0; i < mOrgSubgroups.size(); i++) {
                            if (mOrgSubgroups.get(i).getSubgroupId() == mCriteria.getOrgSubgroupId()) {
                                mSpinner.setSelection(i);
                                break;
                            }
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {

                            if (mSpinner.userMadeSelection()) {

                                if (index < mOrgSubgroups.size()) {

                                    OrganizationSubgroup subgroup = mOrgSubgroups.get(index);
                                    // Writes the chosen subgroup's id; both Any and Other write
                                    // -1.
                                    mCriteria.setOrgSubgroupId(subgroup.getSubgroupId());
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    break;
                case LIST_ITEM_ORG_AFFILIATION:
                    mTextView.setText("Affiliation:");
                    configurePreferencesTitle(mTextView);
                    mSpinner.setAdapter(new OrgAffiliationsSpinnerAdapter());
                    if (mOrgAffiliations != null) {
                        for (int i = 0; i < mOrgAffiliations.size(); i++) {
                            // Same first-match rule as subgroups; a stored -1 selects Any.
                            if (mOrgAffiliations.get(i).getAffiliationId() == mCriteria.getOrgAffiliationId()) {

                                mSpinner.setSelection(i);
                                break;
                            }
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {

                            if (mSpinner.userMadeSelection()) {

                                if (index < mOrgAffiliations.size()) {

                                    OrganizationAffiliation affiliation = mOrgAffiliations.get(index);
                                    mCriteria.setOrgAffiliationId(affiliation.getAffiliationId());
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    break;
                case LIST_ITEM_CARPOOLING_ROLE:
                    mTextView.setText("Carpooling");
                    configurePreferencesTitle(mTextView);
                    mSpinner.setAdapter(new CarpoolingRoleSpinnerAdapter());
                    // Matched by role value; with no match, no selection call is made.
                    for (int i = 0; i < mCarpoolingRoles.size(); i++) {
                        if (mCarpoolingRoles.get(i).getValue() == mCriteria.getCarpoolingRole()) {

                            mSpinner.setSelection(i);
                            break;
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {

                            if (mSpinner.userMadeSelection()) {

                                if (index < mCarpoolingRoles.size()) {

                                    CarpoolingRole carpoolingRole = mCarpoolingRoles.get(index);
                                    // Stores the role's value, which here equals position + 1.
                                    mCriteria.setCarpoolingRole(carpoolingRole.getValue());
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    break;
                case LIST_ITEM_GENDER:
                    mTextView.setText("Gender");
                    configurePreferencesTitle(mTextView);
                    mSpinner.setAdapter(new GenderAdapter());
                    for (int i = 0; i < mGenders.size(); i++) {
                        // Matched by stored value, so a stored 2 selects Male at position 2, not
                        // position 1.
                        if (mGenders.get(i).getValue() == mCriteria.getGender()) {

                            mSpinner.setSelection(i);
                            break;
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {

                            if (mSpinner.userMadeSelection()) {

                                if (index < mGenders.size()) {

                                    Gender gender = mGenders.get(index);
                                    // Stores the value, not the position: position 1 stores 3.
                                    mCriteria.setGender(gender.getValue());
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    break;
                case LIST_ITEM_LANGUAGE:
                    mTextView.setText("Language");
                    configurePreferencesTitle(mTextView);
                    final LanguagesAdapter languagesAdapter = new LanguagesAdapter();
                    mSpinner.setAdapter(languagesAdapter);
                    // A null or empty language leaves the first entry, No preference, in place.
                    // Otherwise a match at language index i selects spinner position i + 1,
                    // because position 0 is the leading entry LanguagesAdapter adds.
                    if (mCriteria.getLanguage() != null && mCriteria.getLanguage().length() > 0) {
                        for (int i = 0; i < Languages.get().getLanguages().size(); i++) {
                            if (Languages.get().getLanguages().get(i).getLanguageId().equals(mCriteria.getLanguage())) {

                                languagesAdapter.setSelectionNotMade(false);
                                mSpinner.setSelection(i + 1);
                                break;
                            }
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {

                            if (mSpinner.userMadeSelection()) {

                                // Position 0 writes the string -1 as no preference, and position p
                                // writes language p − 1. With five languages, for example, the
                                // spinner has six positions, and position 3 stores the third
                                // language's id.
                                if (index == 0) {

                                    mCriteria.setLanguage("-1");
                                } else if (index - 1 < Languages.get().getLanguages().size()) {

                                    Language language = Languages.get().getLanguages().get(index - 1);
                                    mCriteria.setLanguage(language.getLanguageId());
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    break;
                case LIST_ITEM_JOIN_AFTER:
                    mTextView.setText("Join after");
                    configurePreferencesTitle(mTextView);
                    final JoinAfterAdapter joinAfterAdapter = new JoinAfterAdapter();
                    mSpinner.setAdapter(joinAfterAdapter);
                    // A null join-after date leaves the spinner at its default position. Otherwise
                    // the first date that compares equal to the stored one is selected.
                    if (mCriteria.getJoinAfterDate() != null) {

                        for (int i = 0; i < mJoinDates.size(); i++) {

                            JoinDate joinDate = mJoinDates.get(i);
                            if (Calendar.get().compareDates(joinDate.getDate(), mCriteria.getJoinAfterDate()) == 0) {

                                joinAfterAdapter.setSelectionNotMade(false);
                                mSpinner.setSelection(i);
                                break;
                            }
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {

                            if (mSpinner.userMadeSelection()) {

                                if (index < mJoinDates.size()) {

                                    JoinDate joinDate = mJoinDates.get(index);
                                    // Index 0 stores null, which clears the join-after filter.
                                    mCriteria.setJoinAfterDate(joinDate.getDate());
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    break;
                case LIST_ITEM_ACTIVE:
                    mTextView.setText("Active");
                    configurePreferencesTitle(mTextView);
                    final ActiveAdapter activeAdapter = new ActiveAdapter();
                    mSpinner.setAdapter(activeAdapter);
                    // Matched by day count; a stored 0 selects No preference at position 0.
                    for (int i = 0; i < mActivity.size(); i++) {

                        if (mActivity.get(i).getDays() == mCriteria.getLastActiveDays()) {

                            activeAdapter.setSelectionNotMade(false);
                            mSpinner.setSelection(i);
                            break;
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {

                            if (mSpinner.userMadeSelection()) {

                                if (index < mActivity.size()) {

                                    LastActive lastActive = mActivity.get(index);
                                    // Position 0 writes 0, which clears the activity filter.
                                    mCriteria.setLastActiveDays(lastActive.getDays());
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    break;
                case LIST_ITEM_DEPART_TIME:
                    mTextView.setText("Depart time");
                    configurePreferencesTitle(mTextView);
                    final DepartTimeAdapter departTimeAdapter = new DepartTimeAdapter();
                    mSpinner.setAdapter(departTimeAdapter);
                    // Matched by exact time value from the shared commute-time list.
                    for (int i = 0; i < mCommuteTimes.size(); i++) {

                        if (mCommuteTimes.get(i).getTime() == mCriteria.getDepartTime()) {

                            departTimeAdapter.setSelectionNotMade(false);
                            mSpinner.setSelection(i);
                            break;
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {

                            if (mSpinner.userMadeSelection()) {

                                if (index < mCommuteTimes.size()) {

                                    CommuteTime commuteTime = mCommuteTimes.get(index);
                                    mCriteria.setDepartTime(commuteTime.getTime());
                                }
                                // Rebuilds the rows after every user choice, so the Flexibility
                                // row appears once depart or return is set and disappears when
                                // both are -1.
                                updateSectionsAndTitle();
                                updateUI();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    break;
                case LIST_ITEM_RETURN_TIME:
                    mTextView.setText("Return time");
                    configurePreferencesTitle(mTextView);
                    final ReturnTimeAdapter returnTimeAdapter = new ReturnTimeAdapter();
                    mSpinner.setAdapter(returnTimeAdapter);
                    for (int i = 0; i < mCommuteTimes.size(); i++) {

                        if (mCommuteTimes.get(i).getTime() == mCriteria.getReturnTime()) {

                            returnTimeAdapter.setSelectionNotMade(false);
                            mSpinner.setSelection(i);
                            break;
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {

                            if (mSpinner.userMadeSelection()) {

                                if (index < mCommuteTimes.size()) {

                                    CommuteTime commuteTime = mCommuteTimes.get(index);
                                    mCriteria.setReturnTime(commuteTime.getTime());
                                }
                                // Same row rebuild as the depart spinner, because flexibility
                                // depends on either time.
                                updateSectionsAndTitle();
                                updateUI();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    break;
                case LIST_ITEM_TIME_FLEXIBILITY:
                    mTextView.setText("Flexibility");
                    configurePreferencesTitle(mTextView);
                    final TimeFlexibilityAdapter timeFlexibilityAdapter = new TimeFlexibilityAdapter();
                    mSpinner.setAdapter(timeFlexibilityAdapter);
                    // Matched by minutes; a stored value outside 15, 30, 45, 60 or 120 gets no
                    // selection call.
                    for (int i = 0; i < mTimeFlexibilities.size(); i++) {

                        if (mTimeFlexibilities.get(i).getMinutes() == mCriteria.getTimeFlex()) {

                            timeFlexibilityAdapter.setSelectionNotMade(false);
                            mSpinner.setSelection(i);
                            break;
                        }
                    }
                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {

                            if (mSpinner.userMadeSelection()) {

                                if (index < mTimeFlexibilities.size()) {

                                    TimeFlexibility timeFlexibility = mTimeFlexibilities.get(index);
                                    // Writes minutes; saveCriteria still overwrites this with 30
                                    // when both times are -1.
                                    mCriteria.setTimeFlex(timeFlexibility.getMinutes());
                                }
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    break;
            }
        }

        private void bind(int listItem) {

            super.bind(listItem);
        }
    }

    private class TimeFlexibilityAdapter extends BaseSpinnerAdapter {

        private TimeFlexibilityAdapter() {

            // No no-selection text is passed, unlike LanguagesAdapter; the count and labels come
            // from the overrides below.
            super(getActivity(), null, -1);
        }

        public int getCount() {
            return mTimeFlexibilities.size();
        }

        public Object getItem(int index) {
            return mTimeFlexibilities.get(index).getName();
        }
    }

    /**
     * Label shown in the Flexibility spinner, paired with the minutes it stores.
     */
    private class TimeFlexibility {

        private String mName;
        private int mMinutes;

        public String getName() { return mName; }
        public int getMinutes() { return mMinutes; }

        private TimeFlexibility(String name, int minutes) {

            mName = name;
            mMinutes = minutes;
        }
    }

    /**
     * Same contents as DepartTimeAdapter, over the shared mCommuteTimes, used by the Return time
     * row.
     */
    private class ReturnTimeAdapter extends BaseSpinnerAdapter {

        private ReturnTimeAdapter() {

            super(getActivity(), null, -1);
        }

        public int getCount() {
            return mCommuteTimes.size();
        }

        public Object getItem(int index) {
            return mCommuteTimes.get(index).getName();
        }
    }

    private class DepartTimeAdapter extends BaseSpinnerAdapter {

        private DepartTimeAdapter() {

            super(getActivity(), null, -1);
        }

        public int getCount() {
            return mCommuteTimes.size();
        }

        public Object getItem(int index) {
            return mCommuteTimes.get(index).getName();
        }
    }

    private class ActiveAdapter extends BaseSpinnerAdapter {

        private ActiveAdapter() {

            super(getActivity(), null, -1);
        }

        public int getCount() {
            return mActivity.size();
        }

        public Object getItem(int index) {
            return mActivity.get(index).getName();
        }
    }

    /**
     * Label shown in the Active spinner, paired with the day count it stores; 0 stands for no
     * preference.
     */
    private class LastActive {

        private String mName;
        private int mDays;

        public String getName() { return mName; }
        public int getDays() { return mDays; }

        private LastActive(String name, int days) {

            mName = name;
            mDays = days;
        }
    }

    private class JoinAfterAdapter extends BaseSpinnerAdapter {

        private JoinAfterAdapter() {

            super(getActivity(), null, -1);
        }

        public int getCount() {
            return mJoinDates.size();
        }

        public Object getItem(int index) {
            return mJoinDates.get(index).getName();
        }
    }

    /**
     * Label shown in the Join after spinner, paired with the date it stores. A null date marks the
     * No preference entry.
     */
    private class JoinDate {

        private String mName;
        private Date mDate;

        public String getName() { return mName; }
        public Date getDate() { return mDate; }

        private JoinDate(String name, Date date) {

            mName = name;
            mDate = date;
        }
    }

    /**
     * Adds one leading entry ahead of the languages, so the count is the language count + 1 and
     * every language sits one position later.
     */
    private class LanguagesAdapter extends BaseSpinnerAdapter {

        private LanguagesAdapter() {
            super(getActivity(), "No preference", -1);
        }

        public int getCount() {
            return Languages.get().getLanguages().size() + 1;
        }

        public Object getItem(int index) {

            // A non-null answer from the base adapter takes priority; only otherwise are index 0
            // and the language list consulted.
            Object item = super.getItem(index);
            if (item != null) {

                return item;
            }

            // Position 0 shows getNoSelectionText(), the entry ahead of the languages.
            if (index == 0) {

                item = getNoSelectionText();
            } else {

                // Position i maps to language i − 1.
                item = Languages.get().getLanguages().get(index - 1).getName();
            }
            return item;
        }
    }

    private class GenderAdapter extends BaseSpinnerAdapter {

        private GenderAdapter() {

            super(getActivity(), null, -1);
        }

        public int getCount() {
            return mGenders.size();
        }

        public Object getItem(int index) {
            return mGenders.get(index).getName();
        }
    }

    private class CarpoolingRoleSpinnerAdapter extends BaseSpinnerAdapter {

        private CarpoolingRoleSpinnerAdapter() {

            super(getActivity(), null, 0);
        }

        public int getCount() {

            return mCarpoolingRoles.size();
        }

        public Object getItem(int index) {

            return mCarpoolingRoles.get(index).getName();
        }
    }

    /**
     * Reads mOrgAffiliations on each call, so a list rebuilt by onGotOrgDetailsMessage is picked
     * up.
     */
    private class OrgAffiliationsSpinnerAdapter extends BaseSpinnerAdapter {

        private OrgAffiliationsSpinnerAdapter() {

            super(getActivity(), null, 0);
        }

        public int getCount() {

            return mOrgAffiliations.size();
        }

        public Object getItem(int index) {

            return mOrgAffiliations.get(index).getName();
        }
    }

    /**
     * Reads mOrgSubgroups on each call, so a list rebuilt by onGotOrgDetailsMessage is picked up.
     */
    private class OrgSubgroupsSpinnerAdapter extends BaseSpinnerAdapter {

        private OrgSubgroupsSpinnerAdapter() {

            super(getActivity(), null, 0);
        }

        public int getCount() {

            return mOrgSubgroups.size();
        }

        public Object getItem(int index) {

            return mOrgSubgroups.get(index).getName();
        }
    }

    private class TitleInfoSwitchViewHolder extends CriteriaOptionHolder {

        private boolean mForceUpdate;
        private TextView mTitleTextView;
        private ImageView mInfoImageView;
        private Switch mSwitch;

        Switch getSwitch() {

            return mSwitch;
        }

        private TitleInfoSwitchViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int listItem) {

            super(layoutInflater, parent, R.layout.list_item_title_info_switch);

            mTitleTextView = (TextView) itemView.findViewById(R.id.list_item_title_info_switch_textview);
            mInfoImageView = (ImageView) itemView.findViewById(R.id.list_item_title_info_switch_imageButton);
            // Tints the info icon light gray, filling its visible shape with that color (SRC_IN).
            mInfoImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGrayLight, null), PorterDuff.Mode.SRC_IN);
            mSwitch = (Switch) itemView.findViewById(R.id.list_item_title_info_switch_switch);

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mInfoImageView.setClickable(true);
            mSwitch.setClickable(true);

            // Two rows share this layout, Organization and On the way. Each gets an info dialog on
            // its icon and a switch preset from the criteria before its listener is attached.
            switch (listItem) {

                case LIST_ITEM_ORGANIZATION:
                    mTitleTextView.setText("Organization");
                    mInfoImageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            // Built on the first tap and reused afterwards.
                            if (mOrganizationInfoDialog == null && getActivity() != null) {

                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                dialogBuilder.setTitle("Organization");
                                dialogBuilder.setMessage("This will limit your search to only show members who work, or go to school, at the same place as you (i.e., share the same organization).");
                                dialogBuilder.setPositiveButton(android.R.string.ok, null);
                                mOrganizationInfoDialog = dialogBuilder.create();
                            }
                            mOrganizationInfoDialog.show();
                        }
                    });
                    // Preset before the listener is attached, so showing the row neither writes to
                    // the criteria nor raises the No Organization dialog.
                    mSwitch.setChecked(mCriteria.isOrg());
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            // The value is stored before any check, so turning the switch on
                            // without an organization still sets the flag. The dialog's Cancel
                            // then turns the switch off, which re-enters this listener with false.
                            mCriteria.setOrg(isChecked);
                            if (isChecked) {

                                if (User.get(getActivity()).getOrganization() == null || User.get(getActivity()).getOrganization().getOrganizationId() <= 0) {

                                    if (mNoOrganizationDialog == null && getActivity() != null) {

                                        // Built once; its Cancel and Enter Org handlers are fixed
                                        // at creation.
                                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                        dialogBuilder.setTitle("No Organization");
                                        dialogBuilder.setMessage("Enter your organization (i.e., where you work or go to school) and you'll be able to limit your search to members who share your organization.");
                                        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                // Unchecking goes through this same listener, which
                                                // stores false and rebuilds the rows.
                                                if (mOrganizationView != null) mOrganizationView.getSwitch().setChecked(false);
                                            }
                                        });
                                        dialogBuilder.setPositiveButton("Enter Org", new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                // Leaves for the profile through the rides fragment,
                                                // closing this screen without saving.
                                                showProfile();
                                            }
                                        });
                                        mNoOrganizationDialog = dialogBuilder.create();
                                    }
                                    mNoOrganizationDialog.show();
                                }
                            }
                            // Rebuilds the rows so the subgroup and affiliation rows follow the
                            // switch state.
                            updateSectionsAndTitle();
                            updateUI();
                        }
                    });
                    // Starts disabled until user info has a date; onGotOrgDetailsMessage enables
                    // it later.
                    if (User.get(getActivity()).getInfoUpdatedDate() == null) mSwitch.setEnabled(false);
                    break;
                case LIST_ITEM_ON_THE_WAY:
                    mTitleTextView.setText("On the way");
                    mInfoImageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            if (mOnTheWayInfoDialog == null && getActivity() != null) {

                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                dialogBuilder.setTitle("On The Way");
                                dialogBuilder.setMessage("This will expand your search and show members who are along your route.");
                                dialogBuilder.setPositiveButton(android.R.string.ok, null);
                                mOnTheWayInfoDialog = dialogBuilder.create();
                            }
                            mOnTheWayInfoDialog.show();
                        }
                    });
                    // Preset before the listener, so the warning appears only when the user
                    // toggles the switch.
                    mSwitch.setChecked(mCriteria.isOnTheWay());
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            // Stored even when locations are missing; the dialog only warns that
                            // the setting does not take effect yet.
                            mCriteria.setOnTheWay(isChecked);
                            if (isChecked) {

                                // Warns when the live or commute location is missing or lacks
                                // latitude and longitude.
                                if (mCriteria.getLiveLocation() == null ||
                                        mCriteria.getCommuteLocation() == null ||
                                        !mCriteria.getLiveLocation().haveLatitudeAndLongitude() ||
                                        !mCriteria.getCommuteLocation().haveLatitudeAndLongitude()) {

                                    if (mOnTheWayAlertDialog == null && getActivity() != null) {

                                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                        dialogBuilder.setTitle("On The Way");
                                        dialogBuilder.setMessage("This criteria will only apply when you enter your starting and ending address.");
                                        dialogBuilder.setPositiveButton(android.R.string.ok, null);
                                        mOnTheWayAlertDialog = dialogBuilder.create();
                                    }
                                    mOnTheWayAlertDialog.show();
                                }
                            }
                        }
                    });
                    break;
            }
        }

        private void bind(int listItem) {

            super.bind(listItem);
        }

        /**
         * Changes the switch only when its state differs. A change fires the listener attached in
         * the constructor, which writes into the criteria.
         */
        private void updateSwitch(boolean on) {

            if (on != mSwitch.isChecked()) {

                mForceUpdate = true;
                mSwitch.setChecked(on);
            }
        }
    }

    private class TitleIconInfoSwitchViewHolder extends CriteriaOptionHolder {

        private TextView mTitleTextView;
        private ImageView mIconImageView;
        private ImageView mInfoImageView;
        private Switch mSwitch;

        Switch getSwitch() {

            return mSwitch;
        }

        private TitleIconInfoSwitchViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int listItem) {

            super(layoutInflater, parent, R.layout.list_item_title_icon_info_switch);

            mTitleTextView = (TextView) itemView.findViewById(R.id.list_item_title_icon_info_switch_textview);
            mIconImageView = (ImageView) itemView.findViewById(R.id.icon_imageview);
            mInfoImageView = (ImageView) itemView.findViewById(R.id.list_item_title_icon_info_switch_imageView);
            // Same light gray tint as the info icon in TitleInfoSwitchViewHolder.
            mInfoImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGrayLight, null), PorterDuff.Mode.SRC_IN);
            mSwitch = (Switch) itemView.findViewById(R.id.switch_switch);

            // Only the info icon and the switch take taps.
            itemView.setClickable(false);
            mIconImageView.setClickable(false);
            mTitleTextView.setClickable(false);
            mInfoImageView.setClickable(true);
            mSwitch.setClickable(true);

            // Five travel modes share this layout. Each sets its icon, title and info dialog, and
            // a switch that writes its flag straight into the criteria copy without rebuilding
            // rows.
            switch (listItem) {

                case LIST_ITEM_CARPOOL:
                    mIconImageView.setImageResource(R.drawable.ic_trip_carpool);
                    mTitleTextView.setText("Carpool");
                    mInfoImageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            if (mCarpoolInfoDialog == null && getActivity() != null) {

                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                dialogBuilder.setTitle("Carpool");
                                dialogBuilder.setMessage("This will show members who are willing to carpool.");
                                dialogBuilder.setPositiveButton(android.R.string.ok, null);
                                mCarpoolInfoDialog = dialogBuilder.create();
                            }
                            mCarpoolInfoDialog.show();
                        }
                    });
                    // Preset before the listener is attached, so the initial state does not write
                    // back.
                    mSwitch.setChecked(mCriteria.isCarpool());
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            mCriteria.setCarpool(isChecked);
                        }
                    });
                    break;
                case LIST_ITEM_VANPOOL:
                    mIconImageView.setImageResource(R.drawable.ic_trip_vanpool);
                    mTitleTextView.setText("Vanpool");
                    mInfoImageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            if (mVanpoolInfoDialog == null && getActivity() != null) {

                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                dialogBuilder.setTitle("Vanpool");
                                dialogBuilder.setMessage("This will show vanpools.");
                                dialogBuilder.setPositiveButton(android.R.string.ok, null);
                                mVanpoolInfoDialog = dialogBuilder.create();
                            }
                            mVanpoolInfoDialog.show();
                        }
                    });
                    mSwitch.setChecked(mCriteria.isVanpool());
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            mCriteria.setVanpool(isChecked);
                        }
                    });
                    break;
                case LIST_ITEM_BIKING:
                    mIconImageView.setImageResource(R.drawable.ic_trip_bike);
                    mTitleTextView.setText("Biking");
                    mInfoImageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            if (mBikingInfoDialog == null && getActivity() != null) {

                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                dialogBuilder.setTitle("Biking");
                                dialogBuilder.setMessage("This will show members who are willing to bike together.");
                                dialogBuilder.setPositiveButton(android.R.string.ok, null);
                                mBikingInfoDialog = dialogBuilder.create();
                            }
                            mBikingInfoDialog.show();
                        }
                    });
                    mSwitch.setChecked(mCriteria.isBiking());
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            mCriteria.setBiking(isChecked);
                        }
                    });
                    break;
                case LIST_ITEM_WALKING:
                    mIconImageView.setImageResource(R.drawable.ic_trip_walk);
                    mTitleTextView.setText("Walking");
                    mInfoImageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            if (mWalkingInfoDialog == null && getActivity() != null) {

                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                dialogBuilder.setTitle("Walking");
                                dialogBuilder.setMessage("This will show members who are willing to walk together.");
                                dialogBuilder.setPositiveButton(android.R.string.ok, null);
                                mWalkingInfoDialog = dialogBuilder.create();
                            }
                            mWalkingInfoDialog.show();
                        }
                    });
                    mSwitch.setChecked(mCriteria.isWalking());
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            mCriteria.setWalking(isChecked);
                        }
                    });
                    break;
                case LIST_ITEM_TRANSIT:
                    mIconImageView.setImageResource(R.drawable.ic_trip_transit);
                    mTitleTextView.setText("Transit");
                    mInfoImageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            if (mTransitInfoDialog == null && getActivity() != null) {

                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                dialogBuilder.setTitle("Transit");
                                dialogBuilder.setMessage("This will show members who are willing to share transit trips.");
                                dialogBuilder.setPositiveButton(android.R.string.ok, null);
                                mTransitInfoDialog = dialogBuilder.create();
                            }
                            mTransitInfoDialog.show();
                        }
                    });
                    mSwitch.setChecked(mCriteria.isTransit());
                    mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            mCriteria.setTransit(isChecked);
                        }
                    });
                    break;
            }
        }

        private void bind(int listItem) {

            super.bind(listItem);
        }
    }

    private class HeaderViewHolder extends CriteriaOptionHolder {

        private TextView mTitleTextView;

        private HeaderViewHolder(LayoutInflater layoutInflater, ViewGroup parent, int listItem) {

            super(layoutInflater, parent, R.layout.list_item_header);

            mTitleTextView = (TextView) itemView.findViewById(R.id.list_header_textview);

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);

            // Sets the section title from the header id; any other id leaves the layout's text.
            switch (listItem) {

                case LIST_ITEM_HEADER_MODE:
                    mTitleTextView.setText("Mode");
                    break;
                case LIST_ITEM_HEADER_CONNECTION:
                    mTitleTextView.setText("Connection");
                    break;
                case LIST_ITEM_HEADER_PREFERENCE:
                    mTitleTextView.setText("Preference");
                    break;
                case LIST_ITEM_HEADER_OTHER:
                    mTitleTextView.setText("Other");
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }
    }

    /**
     * Base of every row holder. It inflates the given layout without attaching it, because
     * RecyclerView adds the view itself, and registers the holder as the row's click listener,
     * whose handler does nothing.
     */
    private abstract class CriteriaOptionHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private CriteriaOptionHolder(LayoutInflater layoutInflater, ViewGroup parent, int layoutResId) {

            super(layoutInflater.inflate(layoutResId, parent, false));
            itemView.setOnClickListener(this);
        }

        private void bind(int listItem) {

            // Tags the row view with its LIST_ITEM id; every subclass bind calls this first.
            itemView.setTag(listItem);
        }

        @Override
        public void onClick(View v) {
        }
    }
}
