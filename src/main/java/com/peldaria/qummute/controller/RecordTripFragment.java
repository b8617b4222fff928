package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.Directions;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripMode;
import com.peldaria.qummute.model.TripModes;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.model.TripTime;
import com.peldaria.qummute.model.TripTimes;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class RecordTripFragment extends BaseFragment {

    private static final String TAG = "QM_RecordTripFragment";

    public static final int FRAGMENT_CONTAINER_TYPE         = 2;

    private static final String ARGUMENT_TRIP               = "trip";
    private static final String ARGUMENT_TRIP_PROFILE       = "trip_profile";
    private static final String ARGUMENT_TRIP_DATE          = "date";
    private static final String ARGUMENT_CAN_EDIT           = "can_edit";

    private static final int LIST_ITEM_HEADER_TYPE          = 1;
    private static final int LIST_ITEM_SAVED_PROFILE        = 2;
    private static final int LIST_ITEM_MODE                 = 3;
    private static final int LIST_ITEM_MODES                = 4;
    private static final int LIST_ITEM_HEADER_ROUTE         = 5;
    private static final int LIST_ITEM_ADDRESS1             = 6;
    private static final int LIST_ITEM_ADDRESS2             = 7;
    private static final int LIST_ITEM_ADDRESS3             = 8;
    private static final int LIST_ITEM_ADDRESS4             = 9;
    private static final int LIST_ITEM_ADDRESS5             = 10;
    private static final int LIST_ITEM_MAP                  = 11;
    private static final int LIST_ITEM_MAP_FOOTER           = 12;
    private static final int LIST_ITEM_HEADER_DETAILS       = 13;
    private static final int LIST_ITEM_COMMUTING            = 14;
    private static final int LIST_ITEM_ROUND_TRIP           = 15;
    private static final int LIST_ITEM_DEPART_DATE          = 16;
    private static final int LIST_ITEM_DEPART_TIME          = 17;
    private static final int LIST_ITEM_RETURN_DATE          = 18;
    private static final int LIST_ITEM_RETURN_TIME          = 19;
    private static final int LIST_ITEM_TRAVELERS            = 20;
    private static final int LIST_ITEM_MEMBERS              = 21;
    private static final int LIST_ITEM_RECORD_WEEKLY        = 22;
    private static final int LIST_ITEM_DID_DRIVE            = 23;
    private static final int LIST_ITEM_SAVE_PROFILE         = 24;
    private static final int LIST_ITEM_STARTING_DATE        = 26;
    private static final int LIST_ITEM_DAYS_HOURS           = 28;
    private static final int LIST_ITEM_COMP_DAY             = 29;
    private static final int LIST_ITEM_DAYS_DRIVERS         = 30;
    private static final int LIST_ITEM_TRIP_NAME            = 31;
    private static final int LIST_ITEM_HEADER_RECORD        = 32;
    private static final int LIST_ITEM_RECORD               = 33;
    private static final int LIST_ITEM_EDIT                 = 34;
    private static final int LIST_ITEM_DELETE               = 35;
    private static final int LIST_ITEM_HEADER_BENEFITS      = 36;
    private static final int LIST_ITEM_POINTS               = 37;
    private static final int LIST_ITEM_MILES                = 38;
    private static final int LIST_ITEM_GAS                  = 39;
    private static final int LIST_ITEM_SAVINGS              = 40;
    private static final int LIST_ITEM_CALORIES             = 41;
    private static final int LIST_ITEM_EMISSIONS            = 42;
    private static final int LIST_ITEM_FOOTER               = 43;

    private static final int RADIO_UNSELECTED = 0;
    private static final int RADIO_SELECTED_NO = 1;
    private static final int RADIO_SELECTED_YES = 2;
    private static final int RADIO_SELECTED_440 = 3;
    private static final int RADIO_SELECTED_980 = 4;

    private static final int ERROR_ADDRESS1                 = 1;
    private static final int ERROR_ADDRESS2                 = 2;
    private static final int ERROR_ADDRESS3                 = 3;
    private static final int ERROR_ADDRESS4                 = 4;
    private static final int ERROR_ADDRESS5                 = 5;
    private static final int ERROR_DEPART_TIME              = 6;
    private static final int ERROR_RETURN_TIME              = 7;
    private static final int ERROR_DEPART_RETURN_TIME       = 8;
    private static final int ERROR_RECURRING_DAYS           = 9;
    private static final int ERROR_TRIP_NAME                = 10;

    private static final int RECYCLER_VIEW_TYPE_HEADER_TYPE         = 101;
    private static final int RECYCLER_VIEW_TYPE_SAVED_PROFILE       = 102;
    private static final int RECYCLER_VIEW_TYPE_MODE                = 103;
    private static final int RECYCLER_VIEW_TYPE_MODES               = 104;
    private static final int RECYCLER_VIEW_TYPE_HEADER_ROUTE        = 105;
    private static final int RECYCLER_VIEW_TYPE_ADDRESS1            = 106;
    private static final int RECYCLER_VIEW_TYPE_ADDRESS2            = 107;
    private static final int RECYCLER_VIEW_TYPE_ADDRESS3            = 108;
    private static final int RECYCLER_VIEW_TYPE_ADDRESS4            = 109;
    private static final int RECYCLER_VIEW_TYPE_ADDRESS5            = 110;
    private static final int RECYCLER_VIEW_TYPE_MAP                 = 111;
    private static final int RECYCLER_VIEW_TYPE_MAP_FOOTER          = 112;
    private static final int RECYCLER_VIEW_TYPE_HEADER_DETAILS      = 113;
    private static final int RECYCLER_VIEW_TYPE_COMMUTING           = 114;
    private static final int RECYCLER_VIEW_TYPE_ROUND_TRIP          = 115;
    private static final int RECYCLER_VIEW_TYPE_DEPART_DATE         = 116;
    private static final int RECYCLER_VIEW_TYPE_DEPART_TIME         = 117;
    private static final int RECYCLER_VIEW_TYPE_RETURN_DATE         = 118;
    private static final int RECYCLER_VIEW_TYPE_RETURN_TIME         = 119;
    private static final int RECYCLER_VIEW_TYPE_TRAVELERS           = 120;
    private static final int RECYCLER_VIEW_TYPE_MEMBERS             = 121;
    private static final int RECYCLER_VIEW_TYPE_RECORD_WEEKLY       = 122;
    private static final int RECYCLER_VIEW_TYPE_DID_DRIVE           = 123;
    private static final int RECYCLER_VIEW_TYPE_SAVE_PROFILE        = 124;
    private static final int RECYCLER_VIEW_TYPE_STARTING_DATE       = 126;
    private static final int RECYCLER_VIEW_TYPE_DAYS_HOURS          = 128;
    private static final int RECYCLER_VIEW_TYPE_COMP_DAY            = 129;
    private static final int RECYCLER_VIEW_TYPE_DAYS_DRIVERS        = 130;
    private static final int RECYCLER_VIEW_TYPE_TRIP_NAME           = 131;
    private static final int RECYCLER_VIEW_TYPE_HEADER_RECORD       = 132;
    private static final int RECYCLER_VIEW_TYPE_RECORD              = 133;
    private static final int RECYCLER_VIEW_TYPE_EDIT                = 134;
    private static final int RECYCLER_VIEW_TYPE_DELETE              = 135;
    private static final int RECYCLER_VIEW_TYPE_HEADER_BENEFITS     = 136;
    private static final int RECYCLER_VIEW_TYPE_POINTS              = 137;
    private static final int RECYCLER_VIEW_TYPE_MILES               = 138;
    private static final int RECYCLER_VIEW_TYPE_GAS                 = 139;
    private static final int RECYCLER_VIEW_TYPE_SAVINGS             = 140;
    private static final int RECYCLER_VIEW_TYPE_CALORIES            = 141;
    private static final int RECYCLER_VIEW_TYPE_EMISSIONS           = 142;
    private static final int RECYCLER_VIEW_TYPE_FOOTER              = 143;

    private SystemActivityDialog mSystemActivityDialog;
    private CalloutView mCalloutError;

    private class HeaderViewHolder extends RecordTripViewHolder {

        private TextView mTitleTextView;

        private HeaderViewHolder(
                LayoutInflater inflater,
                ViewGroup parent,
                int type
        ) {
            super(inflater, parent, R.layout.list_item_header);

            mTitleTextView = (TextView) itemView.findViewById(R.id.list_header_textview);
            itemView.setClickable(false);
            mTitleTextView.setClickable(false);

            switch (type) {
                case LIST_ITEM_HEADER_TYPE:
                    mTitleTextView.setText("Type");
                    break;
                case LIST_ITEM_HEADER_ROUTE:
                    mTitleTextView.setText("Route");
                    break;
                case LIST_ITEM_HEADER_DETAILS:
                    mTitleTextView.setText("Details");
                    break;
                case LIST_ITEM_HEADER_RECORD:
                    mTitleTextView.setText("");
                    break;
                case LIST_ITEM_HEADER_BENEFITS:
                    mTitleTextView.setText("Benefits");
                    break;
            }
        }

        private void bind (int position) {
            super.bind(position);
        }
    }

    private class FooterViewHolder extends RecordTripViewHolder {

        private FooterViewHolder(
                LayoutInflater inflater,
                ViewGroup parent
        ) {
            super(inflater, parent, R.layout.list_item_footer);
            itemView.setClickable(false);
        }

        private void bind (int position) {
            super.bind(position);
        }
    }

    public static RecordTripFragment newInstance(
            Trip trip,
            TripProfile tripProfile,
            Date date,
            boolean canEdit
    ) {
        Bundle args = new Bundle();
        if (trip != null)
            args.putSerializable(ARGUMENT_TRIP, trip);
        if (tripProfile != null)
            args.putSerializable(ARGUMENT_TRIP_PROFILE, tripProfile);
        if (date != null)
            args.putSerializable(ARGUMENT_TRIP_DATE, date);
        args.putBoolean(ARGUMENT_CAN_EDIT, canEdit);

        RecordTripFragment fragment = new RecordTripFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey(ARGUMENT_TRIP))
                mTrip = (Trip) bundle.getSerializable(ARGUMENT_TRIP);
            if (bundle.containsKey(ARGUMENT_TRIP_PROFILE))
                mTripProfile = (TripProfile) bundle.getSerializable(ARGUMENT_TRIP_PROFILE);
            if (bundle.containsKey(ARGUMENT_TRIP_DATE))
                mDate = (Date) bundle.getSerializable(ARGUMENT_TRIP_DATE);
            mCanEdit = bundle.getBoolean(ARGUMENT_CAN_EDIT);
        }

        mListItems = new ArrayList<>();

        List<TripMode> modes = Arrays.asList(
                TripModes.get().getRideshare(getActivity()),
                TripModes.get().getTransit(getActivity()),
                TripModes.get().getWalk(getActivity()),
                TripModes.get().getBike(getActivity())
        );
        modes = new ArrayList<>(modes);
        modes.add(TripModes.get().getMultimode(getActivity()));
        modes.add(TripModes.get().getScooter(getActivity()));
        modes.add(TripModes.get().getTelecommute(getActivity()));
        if (Branding.get(getActivity()).isDriveAlone())
            modes.add(TripModes.get().getDriveAlone(getActivity()));
        if (Branding.get(getActivity()).isBrownBag())
            modes.add(TripModes.get().getBrownBag(getActivity()));
        modes.add(TripModes.get().getCompressedWeek(getActivity()));

        mModes = modes;

        mSelectedMulitmodeModes = Arrays.asList(
                TripModes.get().getWalk(getActivity()),
                TripModes.get().getTransit(getActivity()),
                TripModes.get().getBike(getActivity()),
                TripModes.get().getWalk(getActivity())
        );

        mSelectedLocations = Arrays.asList(
                new Location(),
                new Location(),
                new Location(),
                new Location(),
                new Location()
        );

        mSelectedMembers = new ArrayList<>();

        mToday = Calendar.get().today();
        mMinRecordTripDate = Calendar.get().minRecordTripDate(getActivity());

        mAllowableTripDates = new ArrayList<>();
        for (int i = 0;
             i < Branding.get(getActivity()).getDaysBackToRecordTrip() + Branding.get(getActivity()).getDaysFwdToRecordTrip() + 1;
             i++)
        {
            mAllowableTripDates.add(
                    Calendar.get().dateDaysAfter(i, mMinRecordTripDate)
            );
        }

        mTravelers = new ArrayList<String>();
        for (int i = 1; i <= 14; i++) {
            mTravelers.add("you + " + i);
        }

        mTripTimes = TripTimes.tripTimes();
        mSelectedDepartTime = null;
        mSelectedReturnTime = null;

        mSelectedDrivers = Arrays.asList(0, 0, 0, 0, 0, 0, 0);
        mSelectedDays = Arrays.asList(false, true, true, true, true, true, false);

        mSelectedCompDay = -1;
        mSelectLabel = "select";

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup parent,
            Bundle savedInstanceState
    ) {
        EventBus.getDefault().register(this);

        mSavedInstanceState = savedInstanceState;

        View view = inflater.inflate(R.layout.fragment_recyclerview, parent,false);
        matchActivityBackgroundColor(view);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setItemAnimator(null);
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setEnabled(false);

        mEmptyListTextView = view.findViewById(R.id.empty_text_view);
        mRecyclerProgressBar = view.findViewById(R.id.progress_bar);
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());
        mCalloutError = new CalloutView(getActivity(), 1);

        setHasOptionsMenu(true);

        if (mTrip != null && mTrip.getTripId() > 0) {
            mTrip.fetchTrip(getActivity());
        } else if (mTripProfile != null && mTripProfile.getTripProfileId() > 0) {
            mTripProfile.fetchTripProfile(getActivity());
        } else {
            User.get(getActivity()).fetchRecordTripInfo(getActivity());
        }

        return view;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int animationId) {
        if (animationId > 0) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), animationId);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mFragmentAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mFragmentAnimating = false;
                    if (mRefreshAdapter)
                        updateAdapter();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return anim;
        } else {
            return super.onCreateAnimation(transit, enter, animationId);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu.size() > 0) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
        setTitle();
        updateUI();

        if (!User.get(getActivity()).isAccountSetup() && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Your Profile");
            builder.setMessage("Please complete your profile before recording trips.");
            builder.setPositiveButton("Profile", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProfile();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
        mSystemActivityDialog.hide();
        mCalloutError.hide();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mMapView != null) {
            mMapView.onStart();
        }
    }

    private boolean mFragmentAnimating;
    private Trip mTrip;
    private TripProfile mTripProfile;
    private Date mDate;
    private boolean mCanEdit;
    private List<Integer> mListItems;
    private List<Marker> mMapMarkers;
    private Polyline mRoute;
    private List<TripMode> mModes;
    private List<Location> mSelectedLocations;
    private List<Member> mSelectedMembers;
    private List<TripMode> mSelectedMulitmodeModes;
    private boolean mRefreshAdapter;
    private boolean mCheckingHomeOrgDistance;
    private String mSelectLabel;

    private Date mToday;
    private Date mMinRecordTripDate;
    private List<Date> mAllowableTripDates;

    private List<TripTime> mTripTimes;
    private TripTime mSelectedDepartTime;
    private TripTime mSelectedReturnTime;

    private List<Integer> mSelectedDrivers;
    private int mSelectedDayDriverIndex;
    private List<Boolean> mSelectedDays;

    private int mSelectedCompDay;
    private int mSelectedAddressIndex;
    private Directions mDirections;
    private Directions mHomeOrgDirections;
    private List<String> mTravelers;
    private int mSelectedMemberIndex;

    private Bundle mSavedInstanceState;
    private int mSelectedModes;
    private Date mSelectedStartingDate;
    private int mSelectedDaysHours;
    private int mSelectedRecordWeekly;
    private int mSelectedDidDrive;
    private TripProfile mTripSave;
    private int mSelectedSaveProfile;
    private TripProfile mSelectedSavedProfile;
    private String mSelectedTripProfileName;
    private TripMode mSelectedMode;
    private int mSelectedTravelers;
    private Date mSelectedDepartDate;
    private Date mSelectedReturnDate;
    private int mSelectedRoundTrip;
    private int mSelectedCommuting;
    private Member mSelectedMember;

    private TextView mMemberOptionsTitleTextView;
    private TextView mDayDriverOptionsTitleTextView;
    private TextView mEmptyListTextView;
    private TextView mBenefitDetailsTextView;
    private RecyclerView mRecyclerView;
    private RecordTripAdapter mAdapter;
    private ProgressBar mRecyclerProgressBar;
    private MapView mMapView;
    private AlertDialog mErrorPostTripOrProfileDialog;
    private AlertDialog mErrorDeletingTripProfileDialog;
    private AlertDialog mSelectMultiModeForAddressDialog;
    private AlertDialog mCommutingInfoDialog;
    private AlertDialog mLongTripWarningDialog;
    private AlertDialog mRecordWeeklyInfoDialog;
    private AlertDialog mDidDriveInfoDialog;
    private AlertDialog mErrorDeletingTripDialog;
    private AlertDialog mOrgRequiredForBrownBagDialog;
    private AlertDialog mOrgRequiredForTelecommuteCompWeekDialog;
    private AlertDialog mRouteDisclaimerDialog;
    private AlertDialog mBenefitDetailsDialog;
    private AlertDialog mErrorFetchingSavedProfileDialog;
    private BottomSheetDialog mDayDriversOptionsDialog;
    private BottomSheetDialog mMemberOptionsDialog;

    private HeaderViewHolder mHeaderTypeView;
    private HeaderViewHolder mHeaderDetailsView;
    private HeaderViewHolder mHeaderRouteView;
    private HeaderViewHolder mHeaderRecordView;
    private HeaderViewHolder mHeaderBenefitsView;
    private MapViewHolder mMapViewHolder;
    private MapFooterViewHolder mMapFooterView;
    private TitleTextInputViewHolder mTripNameView;
    private TitleSpinnerViewHolder mSavedProfilesView;
    private TitleSpinnerViewHolder mModeView;
    private TitleRadioGroup3ViewHolder mModesView;
    private TitleTextButtonViewHolder mAddress1View;
    private TitleTextButtonViewHolder mAddress2View;
    private TitleTextButtonViewHolder mAddress3View;
    private TitleTextButtonViewHolder mAddress4View;
    private TitleTextButtonViewHolder mAddress5View;
    private TitleTextButtonViewHolder mPointsView;
    private TitleTextButtonViewHolder mMilesView;
    private TitleTextButtonViewHolder mGasView;
    private TitleTextButtonViewHolder mSavingsView;
    private TitleTextButtonViewHolder mCaloriesView;
    private TitleTextButtonViewHolder mEmissionsView;
    private TitleRadioGroupViewHolder mRoundTripView;
    private TitleRadioGroupViewHolder mCommutingView;
    private TitleTextViewHolder mCompDayView;
    private TitleSpinnerViewHolder mDepartDateView;
    private TitleSpinnerViewHolder mDepartTimeView;
    private TitleSpinnerViewHolder mReturnDateView;
    private TitleSpinnerViewHolder mReturnTimeView;
    private TitleSpinnerViewHolder mTravelersView;
    private RideshareMembersViewHolder mMembersView;
    private TitleRadioGroupViewHolder mRecordWeeklyView;
    private TitleRadioGroupViewHolder mDidDriveView;
    private TitleSpinnerViewHolder mStartingDateView;
    private TitleRadioGroupViewHolder mSaveProfileView;
    private DaysHoursViewHolder mDaysHoursView;
    private DaysDriversViewHolder mDaysDriversView;
    private ButtonViewHolder mEditButtonView;
    private ButtonViewHolder mDeleteButtonView;
    private ButtonViewHolder mRecordButtonView;
    private FooterViewHolder mFooterView;

}
