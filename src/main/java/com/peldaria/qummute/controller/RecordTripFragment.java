package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.TabStopSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Calendar;
import com.peldaria.qummute.model.CompressedWorkWeek;
import com.peldaria.qummute.model.Coordinates;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Directions;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.LocationServices;
import com.peldaria.qummute.model.Locations;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.TimeZones;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripMode;
import com.peldaria.qummute.model.TripModes;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.model.TripProfileListing;
import com.peldaria.qummute.model.TripProfiles;
import com.peldaria.qummute.model.TripRecurrence;
import com.peldaria.qummute.model.TripTime;
import com.peldaria.qummute.model.TripTimes;
import com.peldaria.qummute.model.TripValidations;
import com.peldaria.qummute.model.Trips;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.BaseSpans;
import com.peldaria.qummute.view.BaseSpinner;
import com.peldaria.qummute.view.BaseSpinnerAdapter;
import com.peldaria.qummute.view.BaseSubscriptSpan;
import com.peldaria.qummute.view.BaseTextViewButton;
import com.peldaria.qummute.view.BaseURLSpan;
import com.peldaria.qummute.view.BorderTextView;
import com.peldaria.qummute.view.CalloutView;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.maps.android.PolyUtil;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/***********************************************************************************************************************
 * The RecordTripFragment contains UI to show a Trip Profile to the user and to show options to
 * record a trip or save a trip profile from selected options, including editing and deleting.
 **********************************************************************************************************************/
public class RecordTripFragment extends BaseFragment {

    private static final String TAG = "QM_RecordTripFragment";

    /**
     * The same value that getFragmentContainerType returns.
     */
    public static final int FRAGMENT_CONTAINER_TYPE         = 2;

    private static final String ARGUMENT_TRIP               = "trip";
    private static final String ARGUMENT_TRIP_PROFILE       = "trip_profile";
    private static final String ARGUMENT_TRIP_DATE          = "date";
    private static final String ARGUMENT_CAN_EDIT           = "can_edit";

    /**
     * Row ids; each appears at most once in mListItems. Code elsewhere uses the literal numbers,
     * and 25 and 27 are not used.
     */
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

    /**
     * Answer codes for the radio rows. 3 and 4 are the compressed-week schedules held in
     * mSelectedDaysHours.
     */
    private static final int RADIO_UNSELECTED = 0;
    private static final int RADIO_SELECTED_NO = 1;
    private static final int RADIO_SELECTED_YES = 2;
    private static final int RADIO_SELECTED_440 = 3;
    private static final int RADIO_SELECTED_980 = 4;

    /**
     * Callout tags that tell which field a showing error belongs to. The address errors use their
     * number, 1 to 5, directly.
     */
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

    /**
     * Adapter view types, always the row id plus 100.
     */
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

        /**
         * One holder per header row. The title is fixed by the row id passed at creation, and the
         * record header has none.
         */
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

    /**
     * A null trip, profile or date is left out of the arguments, and onCreate checks each key. A
     * date means recording on that day. Without any of the three, the form creates a dateless
     * profile.
     */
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

    /**
     * Reads the arguments and sets the default selections. Everything here is plain data, so it
     * survives until the view is created and the fetch results arrive.
     */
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
        // Arrays.asList returns a fixed-size list, so it is copied before the optional modes are
        // appended. The order here is the order in the mode spinner.
        modes = new ArrayList<>(modes);
        modes.add(TripModes.get().getMultimode(getActivity()));
        modes.add(TripModes.get().getScooter(getActivity()));
        modes.add(TripModes.get().getTelecommute(getActivity()));
        // Drive alone and brown bag are offered only when branding enables them.
        if (Branding.get(getActivity()).isDriveAlone())
            modes.add(TripModes.get().getDriveAlone(getActivity()));
        if (Branding.get(getActivity()).isBrownBag())
            modes.add(TripModes.get().getBrownBag(getActivity()));
        modes.add(TripModes.get().getCompressedWeek(getActivity()));

        mModes = modes;

        // Four leg slots for multimode, the most legs allowed. The list is fixed-size, so entries
        // are replaced with set and never added or removed. These defaults apply until the user
        // picks a mode for each leg.
        mSelectedMulitmodeModes = Arrays.asList(
                TripModes.get().getWalk(getActivity()),
                TripModes.get().getTransit(getActivity()),
                TripModes.get().getBike(getActivity()),
                TripModes.get().getWalk(getActivity())
        );

        // Five address slots: origin, destination and up to three stops for a four-leg trip. The
        // list is fixed-size, so only set may be used on it.
        mSelectedLocations = Arrays.asList(
                new Location(),
                new Location(),
                new Location(),
                new Location(),
                new Location()
        );

        // A resizable list, since members are added and removed one at a time.
        mSelectedMembers = new ArrayList<>();

        mToday = Calendar.get().today();
        mMinRecordTripDate = Calendar.get().minRecordTripDate(getActivity());

        // One entry per recordable day, starting at the earliest allowed date. Example: 7 days
        // back and 1 forward give 9 dates.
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
        // Fourteen choices, "you + 1" to "you + 14". Position p means p + 1 other travelers, and
        // the members row has fourteen name buttons to match.
        for (int i = 1; i <= 14; i++) {
            mTravelers.add("you + " + i);
        }

        mTripTimes = TripTimes.tripTimes();
        mSelectedDepartTime = null;
        mSelectedReturnTime = null;

        // Seven entries indexed Sunday = 0 to Saturday = 6, matching the order of the day
        // switches. Both lists are fixed-size. Drivers default to 0 (alternate), and days default
        // to Monday to Friday.
        mSelectedDrivers = Arrays.asList(0, 0, 0, 0, 0, 0, 0);
        mSelectedDays = Arrays.asList(false, true, true, true, true, true, false);

        // -1 means no compressed-week day has been chosen yet.
        mSelectedCompDay = -1;
        mSelectLabel = "select";

    }

    /**
     * Registers on EventBus here and unregisters in onDestroyView; the two calls must stay paired.
     * Every fetch result arrives as a bus message, so registration has to happen before the fetch
     * below starts.
     */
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
        // Item animations are off, so rows inserted and removed by the diff appear without a
        // transition.
        mRecyclerView.setItemAnimator(null);
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // The shared layout includes a pull-to-refresh container, which this form does not use.
        swipeRefreshLayout.setEnabled(false);

        mEmptyListTextView = view.findViewById(R.id.empty_text_view);
        mRecyclerProgressBar = view.findViewById(R.id.progress_bar);
        mRecyclerProgressBar.setVisibility(View.VISIBLE);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());
        mCalloutError = new CalloutView(getActivity(), 1);

        setHasOptionsMenu(true);

        // An existing trip or profile (id > 0) is fetched in full. Otherwise the general
        // record-trip data is fetched and the form starts from the defaults.
        if (mTrip != null && mTrip.getTripId() > 0) {
            mTrip.fetchTrip(getActivity());
        } else if (mTripProfile != null && mTripProfile.getTripProfileId() > 0) {
            mTripProfile.fetchTripProfile(getActivity());
        } else {
            User.get(getActivity()).fetchRecordTripInfo(getActivity());
        }

        return view;
    }

    /**
     * While the enter or exit animation runs, adapter creation is deferred. onAnimationEnd builds
     * the adapter if a request arrived meanwhile.
     */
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

    /**
     * Hides every item the activity put in the menu while this form is shown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu.size() > 0) {
            for (int i = 0; i < menu.size(); i++) {
                menu.getItem(i).setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * The map view needs its lifecycle calls forwarded by hand. A dialog that cannot be cancelled
     * blocks recording until the account is set up, and its only button opens the profile.
     */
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

    /**
     * The activity dialog and the callout are hidden so they are not left over the next screen.
     */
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

    /**
     * Unregisters from EventBus to pair with the register call in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSystemActivityDialog.dismiss();
        EventBus.getDefault().unregister(this);
    }

    /**
     * True while the enter or exit animation runs. Adapter creation waits for it to end.
     */
    private boolean mFragmentAnimating;
    private Trip mTrip; // the Trip object we're viewing
    private TripProfile mTripProfile; // trip profile being edited
    /**
     * The day being recorded. Without it, dates come from the trip or from the starting date.
     */
    private Date mDate;
    /**
     * False shows read-only labels. The Edit button sets it to true.
     */
    private boolean mCanEdit;
    private List<Integer> mListItems; // list of items to display on the form
    private List<Marker> mMapMarkers;
    private Polyline mRoute;
    private List<TripMode> mModes;
    private List<Location> mSelectedLocations; // locations the user selected for this trip
    private List<Member> mSelectedMembers; // reference to all of the Members currently part of the Rideshare District trip
    private List<TripMode> mSelectedMulitmodeModes; // selected modes for multimodal trips
    /**
     * Set when an adapter was requested during the animation. onAnimationEnd acts on it.
     */
    private boolean mRefreshAdapter;
    /**
     * True while a save waits for the home-to-organization route.
     */
    private boolean mCheckingHomeOrgDistance;
    private String mSelectLabel;

    private Date mToday;
    private Date mMinRecordTripDate;
    private List<Date> mAllowableTripDates;

    private List<TripTime> mTripTimes;
    private TripTime mSelectedDepartTime;
    private TripTime mSelectedReturnTime;

    private List<Integer> mSelectedDrivers; // list of drivers from the week day buttons
    /**
     * A weekday index from 0 to 6, Sunday first.
     */
    private int mSelectedDayDriverIndex; // the last day/driver index selected
    private List<Boolean> mSelectedDays; // list of days of the week that are selected for recurring trips

    private int mSelectedCompDay; // comp week selected day
    /**
     * Which address row, 0 to 4, opened the location picker.
     */
    private int mSelectedAddressIndex;
    private Directions mDirections;
    private Directions mHomeOrgDirections;
    private List<String> mTravelers;
    /**
     * Which member slot opened the member picker.
     */
    private int mSelectedMemberIndex;

    private Bundle mSavedInstanceState;
    private int mSelectedModes; // number of modes picked for a multi trip
    private Date mSelectedStartingDate; // starting date of the trip
    /**
     * 3 for 4/40, 4 for 9/80, 0 for no choice.
     */
    private int mSelectedDaysHours; // days/hours option picked for a compressed work week
    private int mSelectedRecordWeekly; // if the trip is recurring on the same days each week
    private int mSelectedDidDrive; // whether the user rode (1) or drove (2) in the carpool
    private TripProfile mTripSave; // the trip or trip profile being saved
    /**
     * 2 saves as a profile and asks for a name, 1 means no, 0 is unanswered.
     */
    private int mSelectedSaveProfile;
    /**
     * A profile picked as a template, loaded in full before it fills the form.
     */
    private TripProfile mSelectedSavedProfile;
    private String mSelectedTripProfileName; // trip name typed by the user
    private TripMode mSelectedMode; // the type of trip this form is building
    private int mSelectedTravelers; // number of peeps with user on trip
    private Date mSelectedDepartDate; // date of trip departure
    private Date mSelectedReturnDate; // date of trip return
    private int mSelectedRoundTrip; // if the trip is one-way or round trip
    private int mSelectedCommuting; // trip at least partially commuting to work
    private Member mSelectedMember; // the last Member to displays a Member option dialog

    private TextView mMemberOptionsTitleTextView; // the TextView header for the dialog used to select members
    private TextView mDayDriverOptionsTitleTextView; // the TextView header for the dialog used to select days/drivers
    private TextView mEmptyListTextView;
    private TextView mBenefitDetailsTextView; // the TextView in the AlertDialog used to display benefit details
    private RecyclerView mRecyclerView; // the RecyclerView that displays the child Views
    private RecordTripAdapter mAdapter;
    private ProgressBar mRecyclerProgressBar;
    private MapView mMapView;
    private AlertDialog mErrorPostTripOrProfileDialog;
    private AlertDialog mErrorDeletingTripProfileDialog;
    private AlertDialog mSelectMultiModeForAddressDialog;
    private AlertDialog mCommutingInfoDialog;
    private AlertDialog mLongTripWarningDialog;
    // a dialog to explain recording weekly trips
    private AlertDialog mRecordWeeklyInfoDialog; // information about what it mean to record a trip every week
    private AlertDialog mDidDriveInfoDialog;
    private AlertDialog mErrorDeletingTripDialog;
    private AlertDialog mOrgRequiredForBrownBagDialog;
    private AlertDialog mOrgRequiredForTelecommuteCompWeekDialog;
    // a dialog to explain how the route on the map is calculated
    private AlertDialog mRouteDisclaimerDialog;
    private AlertDialog mBenefitDetailsDialog; // the AlertDialog used to display benefit details
    private AlertDialog mErrorFetchingSavedProfileDialog;
    private BottomSheetDialog mDayDriversOptionsDialog; // the BottomSheetDialog displays options when selecting days/drivers
    private BottomSheetDialog mMemberOptionsDialog; // the BottomSheetDialog used when selecting a member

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
    // the members of a Rideshare District trip
    private RideshareMembersViewHolder mMembersView; // the RideshareMembersView for adding members to a Rideshare District trip
    private TitleRadioGroupViewHolder mRecordWeeklyView;
    private TitleRadioGroupViewHolder mDidDriveView;
    private TitleSpinnerViewHolder mStartingDateView;
    private TitleRadioGroupViewHolder mSaveProfileView;
    private DaysHoursViewHolder mDaysHoursView;
    private DaysDriversViewHolder mDaysDriversView; // the DaysDriversViewHolder for updating the days/drivers of weekly trip
    private ButtonViewHolder mEditButtonView;
    private ButtonViewHolder mDeleteButtonView;
    private ButtonViewHolder mRecordButtonView;
    private FooterViewHolder mFooterView;

    /**
     * Builds the points explanation for the trip being viewed. Only mTrip is read, which is safe
     * because benefit rows exist only while a trip is viewed. Mode 16 and multimode with a mode-16
     * leg have their own wording. 100 points is the one-way amount, 200 is explained by the first
     * mode (8, 12 or 15), and any other total gets the fallback text.
     */
    private void explainPoints() {
        String content;
        if (mTrip.isCompleted()) {
            if (mTrip.getMode() == 16 || driveAloneMultiMode()) {
                if (mTrip.getPoints() == 0) {
                    content = "You didn't get points for this trip because you already have two trips recorded on this day, or because your drive alone trip does not earn any points.\n\nOnly two trips a day are able to receive points (sorry).";
                } else {
                    content = "The points you earned for this drive-alone trip.";
                }
            } else {
                switch (mTrip.getPoints()) {
                    case 0:
                        content = "You didn't get points for this trip because you already have two trips recorded on this day.\n\nOnly two trips a day are able to receive points (sorry).";
                        break;
                    case 100:
                        content = "One-way trips earn 100 points each.\n\nEasy peasy.";
                        break;
                    case 200:
                        int firstMode = mTrip.getModes().get(0);
                        switch (firstMode) {
                            case 8:
                                content = "Telecommutes earn 200 points because they prevent two trips (driving back and forth from work).\n\nPretty nice not having to commute to work, huh?";
                                break;
                            case 12:
                                content = "Compressed work weeks earn 200 points because you don't have to drive back and forth to work on one day (lucky you!).";
                                break;
                            case 15:
                                content = "Brown bag lunches earn 200 points because they prevent two trips (driving back and forth to home or restaurant for lunch).\n\nSo, what did you have for lunch?";
                                break;
                            default:
                                content = "Well this is embarrasing (doh!). We have no idea how you got this many points.";
                        }
                        break;
                    default:
                        // if we somehow ended up here, it means we don't have the correct amount of points for the trip
                        content = "Well this is embarrasing (doh!). We have no idea how you got this many points.";
                }
            }
        } else {
            content = "Your points will be calculated the day after your trip is completed.";
        }
        explainBenefit("Points", new SpannableString(content));
    }

    /**
     * The special wording applies only to single-mode trips that are not mode 16. Multimode trips
     * keep the generic distance text. For modes 4 and 5 the wording changes only when the user did
     * not drive.
     */
    private void explainMiles() {
        int numModes = mTrip.getModes().size();
        String content = "This is the distance of your trip.";
        if (numModes <= 1 && mTrip.getMode() != 16) {
            int startingPoint = 0;
            int firstMode = mTrip.getModes().get(startingPoint);
            switch (firstMode) {
                case 4:
                case 5:
                    if (!mTrip.isYouDrove()) {
                        content = "This is the number of miles you didn't have to drive.\n\nSo did you get to nap instead?";
                    }
                    break;
                case 8:
                    content = "This is the number of miles you didn't drive because you worked from home.\n\nSo, did you work in your PJs?";
                    break;
                case 12:
                    content = "This is the number of miles you did not drive on the day you didn't go to work. Good for you!";
                    break;
                case 15:
                    content = "This is an estimate of the number of miles you didn't drive to go get lunch.";
                    break;
                default:
                    content = "This is the number of miles you did not drive, which is a good thing!";
            }
        }
        explainBenefit("Miles", new SpannableString(content));
    }

    /**
     * With zero gas there are three reasons: drive alone, a rider with no vehicle on record, and
     * the user driving. Otherwise the formula is shown, with a tab-stop span aligning the operator
     * column.
     */
    private void explainGas() {
        if (mTrip.getGas() == 0) {
            if (mTrip.getMode() == 16 || driveAloneMultiMode()) {
                explainBenefit("Gas", new SpannableString("Sorry, but you don't save any gas when you drive alone."));
            } else if (!mTrip.isYouDrove()) {
                String userDoes = "your own vehicle";
                String listedDoes = "vehicle listed in your account";
                String message = "You only save gas when you don't drive " + userDoes + ".\n\nIt appears as though when you recorded this trip you did not have a " + listedDoes + ".";
                SpannableString spannableString = new SpannableString(message);
                final int userDoesIndex = message.indexOf(userDoes);
                // Both phrases link to the vehicles screen. Each span is located with indexOf in
                // the built message, so a phrase must appear there verbatim for the right text to
                // be linked.
                spannableString.setSpan(benefitGotoVehiclesClickableSpan(), userDoesIndex, userDoesIndex + userDoes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                final int listedDoesIndex = message.indexOf(listedDoes);
                spannableString.setSpan(benefitGotoVehiclesClickableSpan(), listedDoesIndex, listedDoesIndex + listedDoes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                explainBenefit("Gas", new SpannableString(spannableString));
            } else {
                explainBenefit("Gas", new SpannableString("Sorry, but you don't save any gas when you drive."));
            }
        } else {
            final String primaryVehicle = "primary vehicle";
            String mpg = "MPG of " + primaryVehicle;
            String content = "\tmiles you didn't drive\n÷\t" + mpg + "\n=\tgallons of gas you saved!";
            SpannableString spannableString = new SpannableString(content);
            spannableString.setSpan(BaseSpans.BenefitTabStopSpan(), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Only "primary vehicle" is linked. The whole MPG phrase that contains it is
            // underlined.
            final int primaryVehicleIndex = content.indexOf(primaryVehicle);
            spannableString.setSpan(benefitGotoVehiclesClickableSpan(), primaryVehicleIndex, primaryVehicleIndex + primaryVehicle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            final int mpgIndex = content.indexOf(mpg);
            spannableString.setSpan(new UnderlineSpan(), mpgIndex, mpgIndex + mpg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            explainBenefit("Gas", new SpannableString(spannableString));
        }
    }

    /**
     * The checks run in order: drive alone first, then the savings formula when savings are
     * positive, then the no-vehicle explanation for riders, and finally the plain message for
     * drivers.
     */
    private void explainSavings() {
        if (mTrip.isCompleted()) {
            if (mTrip.getMode() == 16 || driveAloneMultiMode()) {
                explainBenefit("Savings", new SpannableString("Sorry, but you don't save any money when you drive alone."));
            } else if (mTrip.getSavings() > 0) {
                String mileageRate = "U.S. gov't mileage rate";
                String content = "\tmiles not driven\nx\t" + mileageRate + "\n=\tmoney you saved!";
                SpannableString spannableString = new SpannableString(content);
                spannableString.setSpan(BaseSpans.BenefitTabStopSpan(), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                final int mileageRateIndex = content.indexOf(mileageRate);
                spannableString.setSpan(new BaseURLSpan("https://www.gsa.gov/travel/plan-book/transportation-airfare-rates-pov-rates-etc/privately-owned-vehicle-pov-mileage-reimbursement-rates"), mileageRateIndex, mileageRateIndex + mileageRate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new UnderlineSpan(), mileageRateIndex, mileageRateIndex + mileageRate.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                explainBenefit("Savings", new SpannableString(spannableString));
            } else if (!mTrip.isYouDrove()) {
                String userDoes = "your own vehicle";
                String listedDoes = "vehicle listed in your account";
                String message = "You only save money when you don't drive " + userDoes + ".\n\nIt appears as though when you recorded this trip you did not have a " + listedDoes + ".";
                SpannableString spannableString = new SpannableString(message);
                final int userDoesIndex = message.indexOf(userDoes);
                spannableString.setSpan(benefitGotoVehiclesClickableSpan(), userDoesIndex, userDoesIndex + userDoes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                final int listedDoesIndex = message.indexOf(listedDoes);
                spannableString.setSpan(benefitGotoVehiclesClickableSpan(), listedDoesIndex, listedDoesIndex + listedDoes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                explainBenefit("Savings", new SpannableString(spannableString));
            } else {
                String youDrove = "Sorry, but you don't save any money when you drive.\n\nHowever, you could ask your passengers to help out with cash or donuts (we prefer glazed)!";
                explainBenefit("Savings", new SpannableString(youDrove));
            }
        } else {
            explainBenefit("Savings", new SpannableString("The money you save will be calculated the day after your trip is completed."));
        }
    }

    /**
     * Formula blocks appear only for walk (7) and bike (6) legs. A trip with both shows both,
     * separated by a blank line. Gender 2 and 3 select per-gender rates; anything else uses the
     * average with the "(estimate)" label. Example: a male walker sees 255 cal/hr.
     */
    private void explainCalories() {
        if (mTrip.isCompleted()) {
            boolean includesWalking = false;
            boolean includesBiking = false;
            for (Integer mode : mTrip.getModes()) {
                if (mode == 6) {
                    includesBiking = true;
                }
                if (mode == 7) {
                    includesWalking = true;
                }
            }
            String content = "";
            boolean isMale = (User.get(getActivity()).getGender() == 2);
            boolean isFemale = (User.get(getActivity()).getGender() == 3);
            String gender = "(estimate)";
            if (isMale) {
                gender = "male";
            } else if (isFemale) {
                gender = "female";
            }
            String walkingCalories = null;
            if (includesWalking) {
                int calsPerHr = 230; // default to average between male/female
                if (isMale) {
                    calsPerHr = 255;
                } else if (isFemale) {
                    calsPerHr = 204;
                }
                walkingCalories = calsPerHr + " cal/hr " + gender;
                content = "\tmiles you walked\n÷\t2 MPH walking\nx\t" + walkingCalories + "\n=\tcalories burned walking!";
            }
            String bikingCalories = null;
            if (includesBiking) {
                int calsPerHr = 328; // default to average between male/female
                if (isMale) {
                    calsPerHr = 364;
                } else if (isFemale) {
                    calsPerHr = 292;
                }
                bikingCalories = calsPerHr + " cal/hr " + gender;
                if (content.length() > 0) {
                    content += "\n\n";
                }
                content += "\tmiles you biked\n÷\t10 MPH biking\nx\t" + bikingCalories + "\n=\tcalories burned biking!";
            }
            SpannableString spannableString = new SpannableString(content);
            spannableString.setSpan(BaseSpans.BenefitTabStopSpan(), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (walkingCalories != null) {
                final int walkingCaloriesIndex = content.indexOf(walkingCalories);
                spannableString.setSpan(new BaseURLSpan("https://www.mayoclinic.com/health/exercise/SM00109"), walkingCaloriesIndex, walkingCaloriesIndex + walkingCalories.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new UnderlineSpan(), walkingCaloriesIndex, walkingCaloriesIndex + walkingCalories.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (bikingCalories != null) {
                final int bikingCaloriesIndex = content.lastIndexOf(bikingCalories);
                spannableString.setSpan(new BaseURLSpan("https://www.mayoclinic.com/health/exercise/SM00109"), bikingCaloriesIndex, bikingCaloriesIndex + bikingCalories.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new UnderlineSpan(), bikingCaloriesIndex, bikingCaloriesIndex + bikingCalories.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            explainBenefit("Calories", new SpannableString(spannableString));
        } else {
            explainBenefit("Calories", new SpannableString("The calories you burned will be calculated the day after your trip is completed."));
        }
    }

    private void explainEmissions() {
        if (mTrip.isCompleted()) {
            if (mTrip.getMode() == 16 || driveAloneMultiMode()) {
                explainBenefit("Emissions", new SpannableString("Sorry, but you don't prevent any emissions when you drive alone."));
            } else if (mTrip.getEmissions() > 0) {
                String pounds = "19.6 lbs CO2  per gallon";
                String content = "\tgallons of gas saved\nx\t" + pounds + "\n=\tlbs of CO2  prevented!";
                SpannableString gas = new SpannableString(content);
                gas.setSpan(BaseSpans.BenefitTabStopSpan(), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                final int poundsIndex = content.indexOf(pounds);
                gas.setSpan(new UnderlineSpan(), poundsIndex, poundsIndex + pounds.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The subscript goes on the first and last "2" in the text, which are the two
                // "CO2". A "2" added anywhere before the first or after the last, for example in
                // the per-gallon figure, would move a subscript onto the wrong digit.
                final int firstIndex = content.indexOf("2");
                gas.setSpan(BaseSpans.SubscriptSizeSpan(), firstIndex, firstIndex + "2".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                gas.setSpan(new BaseSubscriptSpan(), firstIndex, firstIndex + "2".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                final int lastIndex = content.lastIndexOf("2");
                gas.setSpan(BaseSpans.SubscriptSizeSpan(), lastIndex, lastIndex + "2".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                gas.setSpan(new BaseSubscriptSpan(), lastIndex, lastIndex + "2".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                explainBenefit("Emissions", new SpannableString(gas));
            } else if (!mTrip.isYouDrove()) {
                String userDoes = "your own vehicle";
                String listedDoes = "vehicle listed in your account";
                String message = "You only prevent emissions when you don't drive " + userDoes + ".\n\nIt appears as though when you recorded this trip you did not have a " + listedDoes + ".";
                SpannableString spannableString = new SpannableString(message);
                final int userDoesIndex = message.indexOf(userDoes);
                spannableString.setSpan(benefitGotoVehiclesClickableSpan(), userDoesIndex, userDoesIndex + userDoes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                final int listedDoesIndex = message.indexOf(listedDoes);
                spannableString.setSpan(benefitGotoVehiclesClickableSpan(), listedDoesIndex, listedDoesIndex + listedDoes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                explainBenefit("Emissions", new SpannableString(spannableString));
            } else {
                String youDrove = "Sorry, but you don't prevent any emissions when you drive.";
                explainBenefit("Emissions", new SpannableString(youDrove));
            }
        } else {
            explainBenefit("Emissions", new SpannableString("The emissions you prevent will be calculated the day after your trip is completed."));
        }
    }

    private void explainRecordWeekly() {
        if (getActivity() != null) {
            if (mRecordWeeklyInfoDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Every Week?");
                builder.setMessage("This will automatically record your trip every week, so you don't have to!");
                builder.setPositiveButton(android.R.string.ok, null);
                mRecordWeeklyInfoDialog = builder.create();
            }
            mRecordWeeklyInfoDialog.show();
        }
    }

    /**
     * One dialog is reused for every benefit, and only the title and text change. It is built on
     * first use and only while attached to an activity. LinkMovementMethod keeps the clickable
     * spans working.
     */
    private void explainBenefit(String title, SpannableString content) {
        if (mBenefitDetailsDialog == null) {
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_view, mRecyclerView, false);
                mBenefitDetailsTextView = dialogView.findViewById(R.id.textView);
                mBenefitDetailsTextView.setMovementMethod(LinkMovementMethod.getInstance());
                builder.setView(dialogView);
                builder.setPositiveButton(android.R.string.ok, null);
                mBenefitDetailsDialog = builder.create();
            }
        }
        mBenefitDetailsDialog.setTitle(title);
        mBenefitDetailsTextView.setText(content);
        mBenefitDetailsDialog.show();
    }

    /**
     * Closes the benefit dialog before switching to the vehicles screen so it is not left showing.
     */
    private BaseClickableSpan benefitGotoVehiclesClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);
                mBenefitDetailsDialog.hide();
                showVehicles();
            }
        };
    }

    /**
     * The route dialog is built on the first tap and reused afterwards.
     */
    private BaseClickableSpan explainRouteClickableSpan() {
        return new BaseClickableSpan() {
            @Override
            public void onClick(View widget) {
                super.onClick(widget);
                if (mRouteDisclaimerDialog == null) {
                    if (getActivity() != null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Route");
                        builder.setMessage("The route shown on the map is calculated based on your travel mode, orgin, and destination.\n\nIn order to display a more accurate route, we'd need to store your entire route, which we don't do at this time.");
                        builder.setPositiveButton(android.R.string.ok, null);
                        mRouteDisclaimerDialog = builder.create();
                    }
                }
                mRouteDisclaimerDialog.show();
            }
        };
    }

    /**
     * Opens the member's page with its record option hidden.
     */
    private void viewMemberDetails() {
        if (mSelectedMember != null) {
            boolean hideRecord = true;
            showFragment(MemberFragment.newInstance(mSelectedMember, hideRecord), true);
        }
    }

    /**
     * The bottom sheet is built once and reused, with the title set to the selected member's name.
     * Remove finds the entry by member id rather than by reference, then refreshes the members
     * row.
     */
    private void showMemberOptionsDialog() {
        if (mSelectedMember != null) {
            if (mMemberOptionsDialog == null) { // the first Member to show the dialog, initialize it
                View view = getLayoutInflater().inflate(R.layout.dialog_bottom_sheet, mRecyclerView, false);
                LinearLayout option1Layout = view.findViewById(R.id.option1_layout);
                LinearLayout option2Layout = view.findViewById(R.id.option2_layout);
                LinearLayout option3Layout = view.findViewById(R.id.option3_layout);
                option3Layout.setVisibility(View.GONE); // not used for Members
                option1Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMemberOptionsDialog.hide();
                        viewMemberDetails();
                    }
                });
                option2Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mMemberOptionsDialog.hide();
                        if (mSelectedMember != null) {
                            Member memberToRemove = null;
                            for (Member member : mSelectedMembers) {
                                if (member.getMemberId() == mSelectedMember.getMemberId()) {
                                    memberToRemove = member;
                                    break;
                                }
                            }
                            if (memberToRemove != null) {
                                mSelectedMembers.remove(memberToRemove);
                                if (mMembersView != null) {
                                    mMembersView.updateLayout();
                                }
                            }
                        }
                    }
                });
                mMemberOptionsTitleTextView = view.findViewById(R.id.header_textview);
                TextView option1TextView = view.findViewById(R.id.option1_textview); // view
                TextView option2TextView = view.findViewById(R.id.option2_textview); // remove
                ImageView option1ImageView = view.findViewById(R.id.option1_imageview);
                ImageView option2ImageView = view.findViewById(R.id.option2_imageview);
                option1TextView.setText("View");
                option2TextView.setText("Remove from trip");
                int colorBlack = ResourcesCompat.getColor(getResources(), R.color.colorBlack, null);
                option1ImageView.setImageResource(R.drawable.ic_view);
                option1ImageView.setColorFilter(colorBlack, PorterDuff.Mode.SRC_IN);
                option2ImageView.setImageResource(R.drawable.ic_action_delete);
                option2ImageView.setColorFilter(colorBlack, PorterDuff.Mode.SRC_IN);
                if (getActivity() != null) {
                    mMemberOptionsDialog = new BottomSheetDialog(getActivity());
                    mMemberOptionsDialog.setContentView(view);
                }
            }
            mMemberOptionsTitleTextView.setText(mSelectedMember.getFullname());
            mMemberOptionsDialog.show();
        }
    }

    private void showDayDriverOptionsDialog() {
        if (mSelectedDayDriverIndex >= 0 && mSelectedDayDriverIndex < 7) {
            if (mDayDriversOptionsDialog == null) { // first time the dialog is shown, initialize it
                View view = getLayoutInflater().inflate(R.layout.dialog_bottom_sheet, mRecyclerView, false);
                LinearLayout option1Layout = view.findViewById(R.id.option1_layout);
                LinearLayout option2Layout = view.findViewById(R.id.option2_layout);
                LinearLayout option3Layout = view.findViewById(R.id.option3_layout);
                option1Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateDaysDrivers(1); // I drive
                    }
                });
                option2Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateDaysDrivers(2); // they drive
                    }
                });
                option3Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateDaysDrivers(0); // alternate
                    }
                });
                mDayDriverOptionsTitleTextView = view.findViewById(R.id.header_textview);
                TextView option1TextView = view.findViewById(R.id.option1_textview);
                TextView option2TextView = view.findViewById(R.id.option2_textview);
                TextView option3TextView = view.findViewById(R.id.option3_textview);
                ImageView option1ImageView = view.findViewById(R.id.option1_imageview);
                ImageView option2ImageView = view.findViewById(R.id.option2_imageview);
                ImageView option3ImageView = view.findViewById(R.id.option3_imageview);
                option1TextView.setText("I drive");
                option2TextView.setText("they drive");
                option3TextView.setText("alternate (i.e., we take turns)");
                int colorBlack = ResourcesCompat.getColor(getResources(), R.color.colorBlack, null);
                option1ImageView.setImageResource(R.drawable.ic_drive_me);
                option1ImageView.setColorFilter(colorBlack, PorterDuff.Mode.SRC_IN);
                option2ImageView.setImageResource(R.drawable.ic_drive_other);
                option2ImageView.setColorFilter(colorBlack, PorterDuff.Mode.SRC_IN);
                option3ImageView.setImageResource(R.drawable.ic_drive_alternate);
                option3ImageView.setColorFilter(colorBlack, PorterDuff.Mode.SRC_IN);
                if (getActivity() != null) {
                    mDayDriversOptionsDialog = new BottomSheetDialog(getActivity());
                    mDayDriversOptionsDialog.setContentView(view);
                }
            }
            String day = "Who drives the carpool or vanpool on " + Calendar.get().dayOfWeek(mSelectedDayDriverIndex) + "s?";
            mDayDriverOptionsTitleTextView.setText(day);
            mDayDriversOptionsDialog.show();
        }
    }

    /**
     * mSelectedDrivers is a fixed-size list of seven, so only set is used.
     */
    private void updateDaysDrivers(int driver) {
        mDayDriversOptionsDialog.hide();
        if (mSelectedDayDriverIndex >= 0 && mSelectedDayDriverIndex < 7 && mSelectedDayDriverIndex < mSelectedDrivers.size()) {
            mSelectedDrivers.set(mSelectedDayDriverIndex, driver);
            if (mDaysDriversView != null) {
                mDaysDriversView.updateLayout();
            }
        }
    }

    /**
     * Rebuilds the ordered list of row ids from the current selections, then tells the adapter
     * what changed. The ids are the LIST_ITEM_ values written as literals, so 5 is the route
     * header, 11 the map and 43 the footer. Rows appear in stages: each answer unlocks the next
     * question, so an unanswered value (0) hides everything after it. Holders that already exist
     * are refreshed here so they show the current values before the list changes.
     */
    private void updateSectionsAndTitlesAndAnimate(boolean animate) {

        // Row types shown in the list, in display order
        List<Integer> newItems = new ArrayList<>();

        // The type header (1) and the mode row (3) are always present. The list is never empty,
        // and updateAdapter always has rows to show.
        newItems.add(1);

        // The saved-profile picker (2) is added only when recording on a specific date and at
        // least one saved profile exists to copy from.
        if(mDate != null && TripProfiles.get().getProfiles() != null && TripProfiles.get().getProfiles().size() > 0) {
            newItems.add(2);
        }

        newItems.add(3);

        if(mModeView != null) {
            mModeView.updateLayout();
        }

        // Nothing past the mode row is added until a mode is chosen. mSelectedMode stays null
        // while the spinner still shows its placeholder, and is reset to null when a mode needing
        // an organization is refused.
        if(mSelectedMode != null) {
            boolean showModeSections = true;
            boolean showRouteSections = true;
            boolean showTimeSections = true;
            boolean showDidDrive = false;
            boolean showTripName = false;
            boolean showRecordButton = false;
            boolean ridesharingInvolved = ridesharingInvolved();
            // Modes with a route: the route header, the origin and destination (editing only), the
            // map, the map footer, the details header and the commuting question. Modes 8, 12 and
            // 15 take the next branch and multimode (14) the one after.
            switch (mSelectedMode.getMode()) {
                case 4:
                case 5:
                case 6:
                case 7:
                case 13:
                case 16:
                case 17:
                    newItems.add(5);
                    // Address rows exist only while editing. A trip being viewed still shows its
                    // route on the map.
                    if(mCanEdit) {
                        newItems.add(6);
                        newItems.add(7);
                        if (mAddress1View != null) {
                            mAddress1View.updateAddress();
                        }
                        if (mAddress2View != null) {
                            mAddress2View.updateAddress();
                        }
                    }
                    newItems.add(11);
                    newItems.add(12);
                    newItems.add(13);
                    newItems.add(14);
                    if (mCommutingView != null) {
                        mCommutingView.updateLayout();
                    }
                    break;
                // Modes 8, 12 and 15 have no route of their own. Only the details header is added,
                // and every route-dependent row below is skipped.
                case 8:
                case 12:
                case 15:
                    newItems.add(13);
                    showRouteSections = false;
                    break;
                // Multimode adds its leg-count row (4) only while editing, and nothing further
                // until at least two legs are chosen. With n legs there are n + 1 addresses: 2
                // legs show rows 6 to 8, 3 legs add row 9, and 4 legs add row 10.
                case 14:
                    if(mCanEdit) {
                        newItems.add(4);
                        if (mModesView != null) {
                            mModesView.updateLayout();
                        }
                    }
                    if (mSelectedModes >= 2) {
                        newItems.add(5);
                        if(mCanEdit) {
                            newItems.add(6);
                            newItems.add(7);
                            newItems.add(8);
                            if (mSelectedModes >= 3) {
                                newItems.add(9);
                                if (mSelectedModes == 4) {
                                    newItems.add(10);
                                }
                            }
                        }
                        // These updates run even when the address rows are not added, so holders
                        // kept from an earlier pass still reflect the current leg icons.
                        if (mAddress1View != null) {
                            mAddress1View.updateAddress();
                        }
                        if (mAddress2View != null) {
                            mAddress2View.updateAddress();
                        }
                        if (mAddress3View != null) {
                            mAddress3View.updateAddress();
                        }
                        if (mAddress4View != null) {
                            mAddress4View.updateAddress();
                        }
                        if (mAddress5View != null) {
                            mAddress5View.updateAddress();
                        }
                        newItems.add(11);
                        newItems.add(12);
                        newItems.add(13);
                        newItems.add(14);
                        if (mCommutingView != null) {
                            mCommutingView.updateLayout();
                        }
                    } else {
                        // With fewer than two legs, every later section is hidden. Only the mode
                        // rows and the footer remain.
                        showModeSections = false;
                    }
                    break;
            }
            if(showModeSections) {
                // The round-trip question waits until commuting is answered. A value of 0 means
                // unanswered, and codes 1 and 2 are the no and yes answers from the radio row.
                if(showRouteSections && mSelectedCommuting != 0) {
                    newItems.add(15);
                    if (mRoundTripView != null) {
                        mRoundTripView.updateLayout();
                    }
                }
                // Dates and times wait for the round-trip answer, except for modes without a
                // route, which never ask it.
                if(!showRouteSections || mSelectedRoundTrip != 0) {
                    // A depart date row exists only for a fixed day or an existing trip. A
                    // dateless profile uses the starting-date row (26) instead.
                    if(mDate != null || mTrip != null) {
                        newItems.add(16);
                        if (mDepartDateView != null) {
                            mDepartDateView.updateLayout();
                        }
                    }
                    // Depart time is asked only when branding records times and the mode has a
                    // route. A read-only view shows it only if the stored trip or profile used a
                    // time.
                    if(Branding.get(getActivity()).isRecordTripTime() && (showRouteSections)) {
                        if(mCanEdit || (mTrip != null && mTrip.isUseTripTime()) || (mTripProfile != null && mTripProfile.isUseTripTime())) {
                            newItems.add(17);
                            if (mDepartTimeView != null) {
                                mDepartTimeView.updateLayout();
                            }
                        }
                    }
                    // Mode-specific detail rows. Modes 8 and 15 add nothing more, 12 asks for its
                    // schedule, and all other modes may add return date, return time and carpool
                    // rows.
                    switch (mSelectedMode.getMode()) {
                        case 8:
                        case 15:
                            break;
                        // A compressed week always shows its schedule row, plus a read-only
                        // comp-day row (29) when viewing. Everything after it waits until a
                        // schedule (3 or 4) is chosen.
                        case 12:
                            newItems.add(28);
                            if (mDaysHoursView != null) {
                                mDaysHoursView.updateLayout();
                            }
                            if(!mCanEdit) {
                                newItems.add(29);
                            }
                            showTimeSections = (mSelectedDaysHours != 0);
                            break;
                        default:
                            // Return date and return time are added only for round trips (2 =
                            // yes).
                            if(mSelectedRoundTrip == 2) {
                                if(mDate != null || mTrip != null) {
                                    newItems.add(18);
                                    if (mReturnDateView != null) {
                                        mReturnDateView.updateLayout();
                                    }
                                }
                                if(Branding.get(getActivity()).isRecordTripTime()) {
                                    if(mCanEdit || (mTrip != null && mTrip.isUseTripTime()) || (mTripProfile != null && mTripProfile.isUseTripTime())) {
                                        newItems.add(19);
                                        if (mReturnTimeView != null) {
                                            mReturnTimeView.updateLayout();
                                        }
                                    }
                                }
                            }
                            // Carpool rows appear when any leg is rideshare. The members row (21)
                            // shows while editing, or while viewing a trip that has members; &&
                            // binds tighter than || here.
                            if(ridesharingInvolved) {
                                newItems.add(20);
                                if (mTravelersView != null) {
                                    mTravelersView.updateLayout();
                                }
                                if(!mCanEdit && mSelectedMembers != null && mSelectedMembers.size() > 0 || mCanEdit) {
                                    newItems.add(21);
                                }
                                if (mMembersView != null) {
                                    mMembersView.updateLayout();
                                }
                            }
                            break;
                    }
                    // The every-week question (22) is only for entries that are not an existing
                    // trip. An existing trip is one occurrence and cannot become recurring from
                    // this form.
                    if(showTimeSections && mTrip == null) {
                        newItems.add(22);
                        if (mRecordWeeklyView != null) {
                            mRecordWeeklyView.updateLayout();
                        }
                    }
                } else {
                    // While round trip is unanswered there are no weekly, did-drive, save or
                    // record rows.
                    showTimeSections = false;
                }
                if (showTimeSections) {
                    // Every-week answers: 0 (unanswered) adds nothing more. 1 (no) leads to the
                    // did-drive question when carpooling. 2 (yes) adds the recurrence rows and
                    // goes straight to the name and record rows.
                    switch (mSelectedRecordWeekly) {
                        case 0:
                            break;
                        case 1:
                            showDidDrive = true;
                            if(ridesharingInvolved) {
                                newItems.add(23);
                                if (mDidDriveView != null) {
                                    mDidDriveView.updateLayout();
                                }
                                // Without carpooling the did-drive question is skipped and the
                                // flow continues as if it had been answered.
                                showDidDrive = (mSelectedDidDrive != 0);
                            }
                            break;
                        case 2:
                            showTripName = true;
                            showRecordButton = true;
                            // The starting date is asked only when neither a date nor a trip fixes
                            // the first day.
                            if (mDate == null && mTrip == null) {
                                newItems.add(26);
                                if (mStartingDateView != null) {
                                    mStartingDateView.updateLayout();
                                }
                            }
                            // The weekly days/drivers row (30) is skipped for compressed weeks,
                            // whose day is picked in the schedule row.
                            if (mSelectedMode.getMode() != 12) {
                                newItems.add(30);
                                if (mDaysDriversView != null) {
                                    mDaysDriversView.updateLayout();
                                }
                            }
                            break;
                    }
                }

                // The save-profile question (24) appears only when recording on a date while
                // editing. Answer 1 shows the record button, and 2 also asks for a name.
                // fillFromTrip sets this answer for loaded entries, so they reach the button
                // without the question.
                if (showDidDrive) {
                    if(mCanEdit && mDate != null) {
                        newItems.add(24);
                        if (mSaveProfileView != null) {
                            mSaveProfileView.updateLayout();
                        }
                    }
                    switch (mSelectedSaveProfile) {
                        case 0:
                            break;
                        default:
                            showRecordButton = true;
                            if(mSelectedSaveProfile == 2) {
                                showTripName = true;
                            }
                            break;
                    }
                }

                if (showTripName) {
                    newItems.add(31);
                    if (mTripNameView != null) {
                        mTripNameView.updateLayout();
                    }
                }
                // Benefit rows exist only for an existing trip being viewed. Miles and gas need a
                // completed trip. Calories needs a leg of mode 6 or 7, and one row is added
                // however many such legs there are.
                if(mTrip != null && !mCanEdit) {
                    newItems.add(36);
                    newItems.add(37);
                    if(mTrip.isCompleted()) {
                        newItems.add(38);
                        newItems.add(39);
                    }
                    newItems.add(40);
                    for(int mode : mTrip.getModes()) {
                        if(mode == 6 || mode == 7) {
                            newItems.add(41);
                            break;
                        }
                    }
                    newItems.add(42);
                }
                // The record header (32) comes first. Then comes the record/save button while
                // editing, or the edit and delete buttons while viewing.
                if (showRecordButton) {
                    newItems.add(32);
                    if (mCanEdit) {
                        newItems.add(33);
                        if (mRecordButtonView != null) {
                            mRecordButtonView.updateLayout();
                        }
                    } else {
                        // Edit and delete show for a trip only when it departs after the earliest
                        // recordable date; a profile always qualifies. && binds tighter than ||,
                        // so the date test applies to the trip alone.
                        if (mTrip != null && mTrip.getDepartDate().getTime() > mMinRecordTripDate.getTime() || mTripProfile != null) {
                            boolean showCancel = true;
                            if(mTrip != null || mTripProfile != null) {
                                int mode;
                                if(mTrip != null) {
                                    mode = mTrip.getMode();
                                } else {
                                    mode = mTripProfile.getMode();
                                }
                                // Modes 15 and 16 only get this row when branding enables them
                                if ((mode != 15 || !Branding.get(getActivity()).isBrownBag()) && (mode != 16 || !Branding.get(getActivity()).isDriveAlone()) && (mode == 15 || mode == 16)) {
                                    showCancel = false;
                                }
                            } else {
                                showCancel = false;
                            }

                            if(showCancel) {
                                newItems.add(34);
                            }
                            newItems.add(35);
                        }
                    }
                }
            }
        }

        // The footer is always the last row.
        newItems.add(43);

        // Positional diff against the rows on screen. Index i is compared in the old and new
        // lists. A different id at the same index counts as both a removal and an insertion. An id
        // present only in the longer list counts as one or the other. Example: old [1,3,43] and
        // new [1,3,5,43] give removed [2] and added [2,3].
        if(mRecyclerView.getAdapter() != null && mAdapter != null) {
            List<Integer> itemsAdded = new ArrayList<>();
            List<Integer> itemsRemoved = new ArrayList<>();

            int smallestPositionChanged = -1;

            List<Integer> allItems = new ArrayList<>(newItems.size() > mListItems.size() ? newItems : mListItems);

            for (int i = 0; i < allItems.size(); i++) {
                int addressId = i < mListItems.size() ? mListItems.get(i) : -1;
                int newAddressId = i < newItems.size() ? newItems.get(i) : -1;

                if (newAddressId > -1) {
                    if (addressId > -1) {
                        if(newAddressId != addressId) {
                            itemsRemoved.add(i);
                            itemsAdded.add(i);
                        }
                    } else {
                        itemsAdded.add(i);
                        if (smallestPositionChanged == -1) {
                            smallestPositionChanged = i;
                        }
                    }
                } else {
                    if (addressId > -1) {
                        itemsRemoved.add(i);
                    }
                }
            }

            // mListItems is the same list object the adapter holds, so it is refilled in place
            // before any notify call. The adapter therefore already sees the new rows while the
            // removals below are reported.
            mListItems.clear();
            mListItems.addAll(newItems);

            mAdapter.setListItems(mListItems);

            // Removals are notified from the highest index down, so each index still names the
            // same row when its notice goes out.
            if(itemsRemoved.size() > 0) {
                for(int j = itemsRemoved.size() - 1; j >= 0; j--) {
                    mAdapter.notifyItemRemoved(itemsRemoved.get(j));
                }
            }

            if(itemsAdded.size() > 0) {
                for(Integer i : itemsAdded) {
                    mAdapter.notifyItemInserted(i);
                }

                // The list scrolls only when rows were appended past the old end. The first such
                // index is the target, and position 0 never triggers a scroll.
                if(smallestPositionChanged > 0) {
                    mRecyclerView.smoothScrollToPosition(smallestPositionChanged);
                }
            }
        } else {
            // With no adapter yet, the rows are only stored and updateAdapter creates the adapter.
            // That call is also deferred while the fragment animation runs.
            mListItems.clear();
            mListItems.addAll(newItems);

            updateUI();
        }
    }

    /**
     * Modes 4 and 5 are the rideshare modes. A multimode trip counts if any of its four leg slots
     * holds one, including slots past the chosen leg count.
     */
    private boolean ridesharingInvolved() {
        switch (mSelectedMode.getMode()) {
            case 4:
            case 5:
                return true;
            case 14:
                for (TripMode mode : mSelectedMulitmodeModes) {
                    switch (mode.getMode()) {
                        case 4:
                        case 5:
                            return true;
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Opens the location picker. The chosen place comes back through changedLocation.
     */
    private void selectionLocation() {
        SelectLocationFragment fragment = SelectLocationFragment.newInstance(true, true, false, false, null, null);
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    /**
     * Receives the address chosen in the location picker; mSelectedAddressIndex says which of the
     * five rows opened it. A null location leaves the form unchanged.
     */
    public void changedLocation(Location location) {
        if(location != null && mSelectedAddressIndex < mSelectedLocations.size()) {
            mSelectedLocations.set(mSelectedAddressIndex, location);
            switch (mSelectedAddressIndex) {
                case 0:
                    if (mAddress1View != null) {
                        mAddress1View.updateAddress();
                    }
                    break;
                case 1:
                    if (mAddress2View != null) {
                        mAddress2View.updateAddress();
                    }
                    break;
                case 2:
                    if (mAddress3View != null) {
                        mAddress3View.updateAddress();
                    }
                    break;
                case 3:
                    if (mAddress4View != null) {
                        mAddress4View.updateAddress();
                    }
                    break;
                case 4:
                    if (mAddress5View != null) {
                        mAddress5View.updateAddress();
                    }
                    break;
            }
            updateMap();
        }
    }

    /**
     * Inside the list, a member replaces the entry at that index, and null removes it. Past the
     * end, a non-null member is appended.
     */
    public void changedMembers(Member member) {
        if(mSelectedMemberIndex < mSelectedMembers.size()) {
            if(member != null) {
                mSelectedMembers.set(mSelectedMemberIndex, member);
            } else {
                mSelectedMembers.remove(mSelectedMemberIndex);
            }
        } else if(member != null) {
            mSelectedMembers.add(member);
        }
        if(mMembersView != null) {
            mMembersView.updateLayout();
        }
    }

    /**
     * An existing trip or profile keeps its own title. A new entry is "Record Trip" when it has a
     * date, and "Trip Profile" otherwise.
     */
    private void setTitle() {
        if(getActivity() != null) {
            if(mTrip != null && mTrip.getTripId() > 0) {
                getActivity().setTitle("Trip");
            } else if(mTripProfile != null && mTripProfile.getTripProfileId() > 0) {
                getActivity().setTitle("Trip Profile");
            } else {
                if(mDate != null) {
                    getActivity().setTitle("Record Trip");
                } else {
                    getActivity().setTitle("Trip Profile");
                }
            }
        }
    }

    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    /**
     * The progress bar shows only while a fetch runs and no rows exist yet. Once rows are built it
     * stays hidden, even if a fetch is still running.
     */
    private void updateProgressBar() {
        if((User.get(getActivity()).isGettingRecordTripInfo()) || (mTrip != null && mTrip.isGettingTrip()) || (mTripProfile != null && mTripProfile.isGettingProfile())) {
            if(mListItems == null || mListItems.size() == 0) {
                User.get(getActivity()).isGettingRecordTripInfo();
                mEmptyListTextView.setText("");
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            } else {
                mEmptyListTextView.setText("");
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            }
        } else {
            mEmptyListTextView.setText("");
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Creates the adapter on first use, but not while the fragment's animation runs;
     * mRefreshAdapter makes the animation-end listener retry. Afterwards the list reference is
     * handed over again, and the whole list is rebound. Nothing happens while the list is empty or
     * the fragment is detached.
     */
    private void updateAdapter() {
        if(isAdded()) {
            if (mListItems != null && mListItems.size() > 0) {
                if (mAdapter == null) {
                    if(!mFragmentAnimating) {
                        mAdapter = new RecordTripAdapter(mListItems);
                        mAdapter.setHasStableIds(true);

                        mRecyclerView.setAdapter(mAdapter);
                    } else {
                        mRefreshAdapter = true;
                    }
                } else {
                    if(mRecyclerView.getAdapter() == null) {
                        mAdapter.setListItems(mListItems);
                        mRecyclerView.setAdapter(mAdapter);
                    } else {
                        mAdapter.setListItems(mListItems);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }




    /**
     * Redraws the markers and recenters the map. Old markers and the route are removed first, and
     * only addresses with coordinates are shown. One point zooms to 16.5 on it. Two or more fit
     * all points and request directions; the route line is drawn later, when the directions
     * message arrives. With no points the map shows the branded default area.
     */
    private void updateMap() {
        if (mMapViewHolder != null && mMapView != null && mMapViewHolder.getMap() != null
                && getActivity() != null) {

            if (mMapMarkers != null && mMapMarkers.size() > 0) {
                for (Marker marker : mMapMarkers) {
                    marker.remove();
                }

                mMapMarkers.clear();
            }

            if (mRoute != null) {
                mRoute.remove();
            }

            if (mSelectedLocations != null
                    && mSelectedLocations.size() > 0) {
                int numMapLocations;
                // mode 14 is multimode
                if (mSelectedMode.getMode() == 14 && mSelectedModes > 0) {
                    // n legs use n + 1 addresses, and other modes use origin and destination.
                    // Example: 3 legs show up to four points.
                    numMapLocations = mSelectedModes + 1;
                } else {
                    numMapLocations = 2;
                }

                List<Location> mapLocs = new ArrayList<Location>();
                for (int i=0; i<numMapLocations; i++) {
                    if (i < mSelectedLocations.size()) {
                        Location loc = mSelectedLocations.get(i);
                        if (loc.haveLatitudeAndLongitude()) {
                            mapLocs.add(loc);
                        }
                    }
                }

                if (mapLocs.size() == 1) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mapLocs.get(0).getLatLng(), 16.5f);
                    mMapViewHolder.getMap().moveCamera(cameraUpdate);
                    updateMapMarkers(mapLocs);
                    mMapView.setVisibility(View.VISIBLE);

                } else if (mapLocs.size() >= 2) {
                    // zoom to include all trip locations
                    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                    for (Location loc : mapLocs) {
                        if (loc.haveLatitudeAndLongitude()) {
                            boundsBuilder.include(loc.getLatLng());
                        }
                    }

                    LatLngBounds bounds = boundsBuilder.build();
                    // No padding is used here. The route camera adds 5% margins once directions
                    // arrive.
                    final int MAP_PADDING = 0;

                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                            bounds,
                            MAP_PADDING);

                    mMapViewHolder.getMap().moveCamera(cameraUpdate);

                    mMapView.setVisibility(View.VISIBLE);

                    updateMapMarkers(mapLocs);

                    if (mDirections == null) {
                        mDirections = new Directions();
                    }

                    List<TripMode> modes = new ArrayList<>();
                    if (mSelectedMode.getMode() == 14) {
                        modes = new ArrayList<>(mSelectedMulitmodeModes);

                    } else {
                        modes.add(mSelectedMode);
                    }

                    mDirections.fetchDirections(getActivity(),
                            mapLocs,
                            modes);

                } else {
                    // no locations
                    // show default map area
                    showDefaultMap(mMapViewHolder.getMap());
                    mMapView.setVisibility(View.VISIBLE);
                }

            } else {
                // no locations
                // show default map area
                showDefaultMap(mMapViewHolder.getMap());
                mMapView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Multimode markers take each leg's icon. The final address has no leg of its own and reuses
     * the icon of the last selected leg. Example: with 2 legs, addresses 0 and 1 use legs 0 and 1,
     * and address 2 uses leg 1 again.
     */
    private void updateMapMarkers(List<Location> locations) {
        if (mMapMarkers == null) {
            mMapMarkers = new ArrayList<>();
        }

        for (int i=0; i<locations.size(); i++) {
            int iconResId;

            if (mSelectedMode.getMode() == 14 && mSelectedModes > 0) {
                // multimode
                if (i < mSelectedModes && i < mSelectedMulitmodeModes.size()) {
                    // use this leg's mode icon
                    iconResId = mSelectedMulitmodeModes.get(i).getIconResource();

                } else {
                    // use last selected mode icon
                    iconResId = mSelectedMulitmodeModes.get(mSelectedModes-1).getIconResource();
                }

            } else {
                // single mode
                iconResId = mSelectedMode.getIconResource();
            }

            if (iconResId >= 0 && getActivity() != null) {
                Marker marker = createLocationMarker(mMapViewHolder.getMap());
                marker.setPosition(locations.get(i).getLatLng());
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(
                        BitmapFactory.decodeResource(getActivity().getResources(), iconResId)));

                // Markers are replaced by index. updateMap clears the list first, so in practice
                // this appends.
                if (i < mMapMarkers.size()) {
                    mMapMarkers.set(i, marker);

                } else {
                    mMapMarkers.add(marker);
                }
            }
        }
    }

    /**
     * Directions results serve two callers: the home-to-organization check during a save, and the
     * map route. The flag decides which one handles the message. For the map, all polylines are
     * joined into one line, and the camera fits every step point with a margin on each side.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotDirectionsMessage(Directions.GotDirectionsMessage message) {
        if (mCheckingHomeOrgDistance) {
            checkHomeOrgDistance();

        } else {
            if (mDirections != null
                    && mDirections.getPolylines() != null
                    && mDirections.getPolylines().size() > 0
                    && getActivity() != null
                    && mMapViewHolder != null) {
                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.clickable(false);
                polylineOptions.color(
                        getActivity().getResources().getColor(R.color.colorMapRoute));

                for (int i = 0; i < mDirections.getPolylines().size(); i++) {
                    polylineOptions.addAll(
                            PolyUtil.decode(mDirections.getPolylines().get(i)));
                }

                mRoute = mMapViewHolder.getMap().addPolyline(polylineOptions);

                if (mDirections.getSteps() != null && mDirections.getSteps().size() > 0) {
                    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                    for (LatLng step : mDirections.getSteps()) {
                        boundsBuilder.include(step);
                    }

                    LatLngBounds bounds = boundsBuilder.build();

                    // Each axis is widened by 5% of its own span on both sides. Example: a 0.2°
                    // latitude span gains 0.01° to the north and to the south.
                    double NE_LNG_PADDING = Math.abs(bounds.northeast.latitude
                            - bounds.southwest.latitude) * 0.05;
                    double NE_LAT_PADDING = Math.abs(bounds.northeast.longitude
                            - bounds.southwest.longitude) * 0.05;
                    double SW_LNG_PADDING = Math.abs(bounds.northeast.latitude
                            - bounds.southwest.latitude) * 0.05;
                    double SW_LAT_PADDING = Math.abs(bounds.northeast.longitude
                            - bounds.southwest.longitude) * 0.05;

                    LatLng NE = new LatLng(bounds.northeast.latitude + NE_LNG_PADDING,
                            bounds.northeast.longitude + NE_LAT_PADDING);
                    LatLng SW = new LatLng(bounds.southwest.latitude - SW_LNG_PADDING,
                            bounds.southwest.longitude - SW_LAT_PADDING);
                    LatLngBounds.Builder routeBoundsBuilder = new LatLngBounds.Builder();
                    routeBoundsBuilder.include(NE);
                    routeBoundsBuilder.include(SW);

                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(
                            routeBoundsBuilder.build(),
                            0);

                    mMapViewHolder.getMap().moveCamera(cameraUpdate);
                }

                // The "approximate" note under the map appears once a route has been drawn.
                if (mMapFooterView != null) {
                    mMapFooterView.showRouteDisclaimer();
                }
            }

            mMapView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A failed lookup during a save still goes through checkHomeOrgDistance so the waiting save is
     * resolved. On the map path, a map that is still hidden falls back to the default area and is
     * made visible.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetDirectionsMessage(Directions.FailedToGetDirectionsMessage message) {
        if (mCheckingHomeOrgDistance) {
            checkHomeOrgDistance();

        } else {
            // A map already showing keeps its current camera when directions fail.
            if (mMapView.getVisibility() != View.VISIBLE) {
                showDefaultMap(mMapViewHolder.getMap());
                mMapView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns null when detached. The marker starts at 0,0 with a generic icon, and the caller
     * moves it and sets its icon.
     */
    private Marker createLocationMarker(GoogleMap map) {
        Marker marker = null;
        if (getActivity() != null) {
            marker = map.addMarker(new MarkerOptions()
                    .draggable(false)
                    .title("")
                    .snippet("")
                    .position(new LatLng(0.0f, 0.0f))
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.map_marker_place))));
        }

        return marker;
    }

    private void updateLocationOnMap(LatLng location, Marker marker, GoogleMap map) {
        if (map != null) {
            if (location != null) {
                if (marker != null) {
                    marker.setVisible(true);
                    marker.setPosition(location);
                }

                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(location, 16.5f);
                map.moveCamera(cameraUpdate);

            } else {
                if (marker != null) {
                    marker.setVisible(false);
                }

                showDefaultMap(map);
            }
        }
    }




    /**
     * Centers the map on the branded default location and zoom.
     */
    private void showDefaultMap(GoogleMap map) {
        if (map != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(Branding.get(getActivity()).getMapCenterLat(), Branding.get(getActivity()).getMapCenterLng()),
                    Branding.get(getActivity()).getMapCenterZoom());
            map.moveCamera(cameraUpdate);
        }
    }

    /**
     * Built once. 23 is the length of "enter your organization", the linked phrase, so the two
     * must change together. The dialog hides itself before showProfileOrg switches screens.
     */
    private void showOrgRequiredForBrownBagDialog() {
        if (mOrgRequiredForBrownBagDialog == null && getActivity() != null) {
            String msg = "In order to record a brown bag lunch you need to "
                    + "enter your organization" + ".";
            SpannableString spannableString = new SpannableString(msg);
            int orgStrIndex = msg.indexOf("enter your organization");
            BaseClickableSpan organization = new BaseClickableSpan() {
                @Override
                public void onClick(View view) {
                    super.onClick(view);
                    mOrgRequiredForBrownBagDialog.hide();
                    showProfileOrg();
                }
            };
            spannableString.setSpan(organization, orgStrIndex, orgStrIndex + 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            View alertDialogView = getActivity().getLayoutInflater()
                    .inflate(R.layout.dialog_text_view, mRecyclerView, false);
            TextView messageTextView = (TextView) alertDialogView.findViewById(R.id.textView);
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            messageTextView.setText(spannableString);
            builder.setTitle("Organization Required");
            builder.setView(alertDialogView);
            builder.setPositiveButton(android.R.string.ok, null);
            mOrgRequiredForBrownBagDialog = builder.create();
        }

        mOrgRequiredForBrownBagDialog.show();
    }




    /**
     * Same layout as the brown-bag dialog. 23 is again the length of the linked phrase.
     */
    private void showOrgRequiredForTelecommuteCompWeekDialog() {
        if (mOrgRequiredForTelecommuteCompWeekDialog == null && getActivity() != null) {
            String msg = "In order to record a telecommute or " +
                    "compressed work week you need to "
                    + "enter your organization" + ".";
            SpannableString spannableString = new SpannableString(msg);
            int orgStrIndex = msg.indexOf("enter your organization");
            BaseClickableSpan organization = new BaseClickableSpan() {
                @Override
                public void onClick(View view) {
                    super.onClick(view);
                    mOrgRequiredForTelecommuteCompWeekDialog.hide();
                    showProfileOrg();
                }
            };
            spannableString.setSpan(organization, orgStrIndex, orgStrIndex + 23, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            View alertDialogView = getActivity().getLayoutInflater()
                    .inflate(R.layout.dialog_text_view, mRecyclerView, false);
            TextView messageTextView = (TextView) alertDialogView.findViewById(R.id.textView);
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            messageTextView.setText(spannableString);
            builder.setTitle("Organization Required");
            builder.setView(alertDialogView);
            builder.setPositiveButton(android.R.string.ok, null);
            mOrgRequiredForTelecommuteCompWeekDialog = builder.create();
        }

        mOrgRequiredForTelecommuteCompWeekDialog.show();
    }

    /**
     * Clears the back stack and switches the bottom tab to the profile screen. The boolean
     * arguments are positional; showProfile, showProfileOrg and showVehicles differ only in which
     * of them are true.
     */
    private void showProfile() {
        BottomNavActivity bottomNavActivity = (BottomNavActivity)getActivity();
        clearBackStack();
        MeFragment fragment = MeFragment.newInstance(null,
                null,
                null,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                true,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false);

        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    private void showProfileOrg() {
        BottomNavActivity bottomNavActivity = (BottomNavActivity)getActivity();
        clearBackStack();
        MeFragment fragment = MeFragment.newInstance(null,
                null,
                null,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                true,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                true,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false);

        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    private void showVehicles() {
        BottomNavActivity bottomNavActivity = (BottomNavActivity)getActivity();
        clearBackStack();
        MeFragment fragment = MeFragment.newInstance(null,
                null,
                null,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                false,
                true);

        if (bottomNavActivity != null) {
            bottomNavActivity.changeBottomNavFragment(fragment);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed message) {
        clearFormFocus();
    }

    /**
     * Moves focus to the empty-list label, taking it off any input field.
     */
    private void clearFormFocus() {
        mEmptyListTextView.requestFocus();
    }

    /**
     * Asks for confirmation before deleting. A profile with a recurrence start date gets a
     * stronger warning, since deleting it also removes its future trips. The result arrives as a
     * deleted or failed-to-delete bus message.
     */
    private void deleteTripOrProfile() {
        if ((mTrip != null || mTripProfile != null)
                && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (mTrip != null) {
                        mSystemActivityDialog.showDeleting(true);
                        (new Trips()).deleteTrip(getActivity(), mTrip.getTripId());
                    } else if (mTripProfile != null) {
                        mSystemActivityDialog.showDeleting(true);
                        TripProfiles.get().deleteProfile(getActivity(),
                                mTripProfile.getTripProfileId());
                    }
                }
            });

            if (mTrip != null) {
                builder.setTitle("Delete Trip");
                builder.setMessage("Are you sure you want to delete this trip?");
                builder.show();

            } else if (mTripProfile != null) {
                if (mTripProfile.getRecurrence() == null
                        || mTripProfile.getRecurrence().getStartDate() == null) {
                    builder.setTitle("Delete Trip Profile");
                    builder.setMessage("Are you sure you want to delete this trip profile?");

                } else {
                    builder.setTitle("\ud83d\uded1  Warning!");
                    builder.setMessage("Deleting this profile will delete all future trips "
                            + "associated with this profile. Do you wish to proceed?");
                }

                builder.show();
            }
        }
    }

    /**
     * Closing the success dialog leaves the screen, since the trip no longer exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripMessage(Trips.DeletedTripMessage message) {
        mSystemActivityDialog.hide();
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Trip Deleted");
            builder.setMessage("Your trip has been deleted");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dismissFragment();
                }
            });
            builder.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeleteTripMessage(
            Trips.FailedToDeleteTripMessage message) {
        mSystemActivityDialog.hide();
        // The dialog is built once and reused. The null check also skips building it while
        // detached.
        if (getActivity() != null && mErrorDeletingTripDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\ud83d\ude15  Oops");
            builder.setMessage("Sorry, we couldn't delete your trip.  "
                    + "Please check your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.ok, null);
            mErrorDeletingTripDialog = builder.create();
        }

        mErrorDeletingTripDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripProfileMessage(
            TripProfiles.DeletedTripProfileMessage message) {
        mSystemActivityDialog.hide();
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Trip Profile Deleted");
            builder.setMessage("Your trip profile has been deleted");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dismissFragment();
                }
            });
            builder.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeleteTripProfileMessage(
            TripProfiles.FailedToDeleteTripProfileMessage message) {
        mSystemActivityDialog.hide();
        if (getActivity() != null && mErrorDeletingTripProfileDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\ud83d\ude15  Oops");
            builder.setMessage("Sorry, we couldn't delete your trip profile.  "
                    + "Please check your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.yes, null);
            mErrorDeletingTripProfileDialog = builder.create();
        }

        mErrorDeletingTripProfileDialog.show();
    }

    /**
     * Validates the form in a fixed order: addresses, times, recurring days, trip name, then
     * distance. Each check runs only if every earlier one passed, so the user sees one error at a
     * time. When the failing row is off screen, the list scrolls to it. The callout appears once
     * scrolling stops with the row fully visible, and the listener then removes itself so it fires
     * only once.
     */
    private void checkToRecordOrSave() {

        /**
         * are the waypoints good?
         */
        int nWPs = 2;

        // Number of addresses that must have coordinates. Modes 8, 12 and 15 need 0, because home
        // and organization are used for them. Multimode needs legs + 1, and every other mode needs
        // 2.
        switch (mSelectedMode.getMode()) {
            case 8:
            case 12:
            case 15:
                nWPs = 0;
                break;
            case 14:
                nWPs = mSelectedModes + 1;
                break;
            default:
                break;
        }

        boolean saveOk = true;

        if(nWPs > 0) {
            final int errorPosition;

            // Only the first address without coordinates is reported. Its callout tag (1 to 5)
            // matches the address number.
            if (!mSelectedLocations.get(0).haveLatitudeAndLongitude()) {
                saveOk = false;
                errorPosition = positionForListItem(6);
                if (positionCompletelyVisible(errorPosition)) {
                    showLocation1InvalidError(mAddress1View.getConstraintLayout(),
                            mAddress1View.getTextViewButton(), 1);
                } else {
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);

                            if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                                    positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLocation1InvalidError(mAddress1View.getConstraintLayout(),
                                        mAddress1View.getTextViewButton(), 1);
                            }
                        }
                    });
                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }
            } else if (nWPs > 1 && !mSelectedLocations.get(1).haveLatitudeAndLongitude()) {
                saveOk = false;
                errorPosition = positionForListItem(7);
                if (positionCompletelyVisible(errorPosition)) {
                    showLocation1InvalidError(mAddress2View.getConstraintLayout(),
                            mAddress2View.getTextViewButton(), 2);
                } else {
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);

                            if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                                    positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLocation1InvalidError(mAddress2View.getConstraintLayout(),
                                        mAddress2View.getTextViewButton(), 2);
                            }
                        }
                    });
                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }
            } else if (nWPs > 2 && !mSelectedLocations.get(2).haveLatitudeAndLongitude()) {
                saveOk = false;
                errorPosition = positionForListItem(8);
                if (positionCompletelyVisible(errorPosition)) {
                    showLocation1InvalidError(mAddress3View.getConstraintLayout(),
                            mAddress3View.getTextViewButton(), 3);
                } else {
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);

                            if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                                    positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLocation1InvalidError(mAddress3View.getConstraintLayout(),
                                        mAddress3View.getTextViewButton(), 3);
                            }
                        }
                    });
                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }
            } else if (nWPs > 3 && !mSelectedLocations.get(3).haveLatitudeAndLongitude()) {
                saveOk = false;
                errorPosition = positionForListItem(9);
                if (positionCompletelyVisible(errorPosition)) {
                    showLocation1InvalidError(mAddress4View.getConstraintLayout(),
                            mAddress4View.getTextViewButton(), 4);
                } else {
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);

                            if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                                    positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLocation1InvalidError(mAddress4View.getConstraintLayout(),
                                        mAddress4View.getTextViewButton(), 4);
                            }
                        }
                    });
                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }
            } else if (nWPs > 4 && !mSelectedLocations.get(4).haveLatitudeAndLongitude()) {
                saveOk = false;
                errorPosition = positionForListItem(10);
                if (positionCompletelyVisible(errorPosition)) {
                    showLocation1InvalidError(mAddress5View.getConstraintLayout(),
                            mAddress5View.getTextViewButton(), 5);
                } else {
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);

                            if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                                    positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showLocation1InvalidError(mAddress5View.getConstraintLayout(),
                                        mAddress5View.getTextViewButton(), 5);
                            }
                        }
                    });
                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }
            }
        }

        /**
         * has depart time if needed?
         */
        if (saveOk && Branding.get(getActivity()).isRecordTripTime() &&
                itemIncluded(17)) {
            // The time checks apply only when the depart time row is on the form. A missing depart
            // time is reported before anything about the return time.
            if (mSelectedDepartTime == null) {
                saveOk = false;
                final int errorPosition = positionForListItem(17);
                if (positionCompletelyVisible(errorPosition)) {
                    showDepartTimeError();
                } else {
                    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            super.onScrollStateChanged(recyclerView, newState);

                            if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                                    positionCompletelyVisible(errorPosition)) {
                                mRecyclerView.removeOnScrollListener(this);
                                showDepartTimeError();
                            }
                        }
                    });
                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }
            } else if (itemIncluded(19)) {
                if (mSelectedReturnTime == null) {
                    saveOk = false;
                    final int errorPosition = positionForListItem(19);
                    if (positionCompletelyVisible(errorPosition)) {
                        showReturnTimeError();
                    } else {
                        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                super.onScrollStateChanged(recyclerView, newState);

                                if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                                        positionCompletelyVisible(errorPosition)) {
                                    mRecyclerView.removeOnScrollListener(this);
                                    showReturnTimeError();
                                }
                            }
                        });
                        mRecyclerView.smoothScrollToPosition(errorPosition);
                    }
                } else {
                    // Both times are minutes after midnight, split into hours and minutes and
                    // applied to the chosen dates. Example: 990 gives 30 minutes and 16 hours. The
                    // return must be strictly later, so equal times fail.
                    if (mSelectedDepartTime != null && mSelectedReturnTime != null) {
                        int minutes = mSelectedDepartTime.getTime() % 60;
                        int hours = (mSelectedDepartTime.getTime() - minutes) / 60;
                        final Date departDate =
                                Calendar.get().dateWithHoursAndMinutes(mSelectedDepartDate, hours,
                                        minutes);

                        minutes = mSelectedReturnTime.getTime() % 60;
                        hours = (mSelectedReturnTime.getTime() - minutes) / 60;
                        final Date returnDate =
                                Calendar.get().dateWithHoursAndMinutes(mSelectedReturnDate, hours,
                                        minutes);

                        if (returnDate.after(departDate)) {
                            /* ok now */
                        } else {
                            saveOk = false;

                            final int errorPosition = positionForListItem(19);
                            if (positionCompletelyVisible(errorPosition)) {
                                showDepartReturnTimeError();
                            } else {
                                mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                        super.onScrollStateChanged(recyclerView, newState);

                                        if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                                                positionCompletelyVisible(errorPosition)) {
                                            mRecyclerView.removeOnScrollListener(this);
                                            showDepartReturnTimeError();
                                        }
                                    }
                                });
                                mRecyclerView.smoothScrollToPosition(errorPosition);
                            }
                        }
                    }
                }
            }
        }

        /**
         * has days if needed?
         */
        if (saveOk) {
            boolean dayFound = true;

            // Weekly recurrence needs at least one day switched on. Compressed weeks are exempt
            // because their day is chosen in the schedule row.
            if (mSelectedRecordWeekly == 2 && mSelectedMode.getMode() != 12) {
                dayFound = false;
                for (int i = 0; i < mSelectedDays.size(); ++i) {
                    if (mSelectedDays.get(i)) {
                        dayFound = true;
                        break;
                    }
                }
            }

            if (!dayFound) {
                saveOk = false;

                final int errorPosition = positionForListItem(30);
                if (positionCompletelyVisible(errorPosition)) {
                    showNoRecurringDaysError();
                } else {
                    mRecyclerView.addOnScrollListener(new
                                                              RecyclerView.OnScrollListener() {
                                                                  @Override
                                                                  public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                                                      super.onScrollStateChanged(recyclerView, newState);

                                                                      if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                                                                              positionCompletelyVisible(errorPosition)) {
                                                                          mRecyclerView.removeOnScrollListener(this);
                                                                          showNoRecurringDaysError();
                                                                      }
                                                                  }
                                                              });
                    mRecyclerView.smoothScrollToPosition(errorPosition);
                }
            }
        }

        /**
         * has a non-empty name if needed?
         */
        if (saveOk) {
            // The name is trimmed and written back to the field so the user sees exactly what will
            // be saved. updateEditText marks that change so it does not hide a callout raised by
            // this same check.
            if (itemIncluded(31)) {
                if (mSelectedTripProfileName != null) {
                    mSelectedTripProfileName = mSelectedTripProfileName.trim();
                }

                if (mTripNameView != null) {
                    mTripNameView.updateEditText(mSelectedTripProfileName);
                }

                if (mSelectedTripProfileName == null ||
                        mSelectedTripProfileName.length() == 0) {
                    saveOk = false;

                    final int errorPosition = positionForListItem(31);
                    if (positionCompletelyVisible(errorPosition)) {
                        showTripProfileNameBlankError();
                    } else {
                        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                                super.onScrollStateChanged(recyclerView, newState);

                                if (errorPosition >= 0 && newState == RecyclerView.SCROLL_STATE_IDLE &&
                                        positionCompletelyVisible(errorPosition)) {
                                    mRecyclerView.removeOnScrollListener(this);
                                    showTripProfileNameBlankError();
                                }
                            }
                        });
                        mRecyclerView.smoothScrollToPosition(errorPosition);
                    }
                }
            }
        }

        /**
         * check the distance
         */
        if (saveOk) {
            // Modes 8, 12 and 15 save only after the home-to-organization route distance comes
            // back. saveOk is cleared here, and the save continues in checkHomeOrgDistance when
            // the directions message arrives.
            if (mSelectedMode.getMode() == 8 ||
                    mSelectedMode.getMode() == 12 ||
                    mSelectedMode.getMode() == 15) {
                /**
                 * saving waits for the home/org distance check
                 */
                saveOk = false;

                /**
                 * calculate distance
                 */
                Location home = Locations.get().homeLocation();
                Location org = Locations.get().organizationLocation();
                if (home != null && home.haveLatitudeAndLongitude() &&
                        org != null && org.haveLatitudeAndLongitude()) {
                    // The flag sends the next directions message to checkHomeOrgDistance instead
                    // of drawing the map route. The saving dialog stays up until that message is
                    // handled.
                    mSystemActivityDialog.showSaving(true);
                    mCheckingHomeOrgDistance = true;

                    List<Location> locations = new ArrayList<>();
                    locations.add(home);
                    locations.add(org);
                    List<TripMode> modes = new ArrayList<>();
                    modes.add(TripModes.get().getRideshare(getActivity()));
                    modes.add(TripModes.get().getRideshare(getActivity()));

                    mHomeOrgDirections = new Directions();
                    mHomeOrgDirections.fetchDirections(getActivity(), locations,
                            modes);
                } else {
                    /** alert user */
                    String msg = "There appears to be a problem with your home and organization addresses.";
                    // The message names whichever address lacks coordinates. When both lack them,
                    // the combined message is kept.
                    if (home != null && home.haveLatitudeAndLongitude()) {
                        msg = "There appears to be a problem with your organization address.";
                    } else if (org != null && org.haveLatitudeAndLongitude()) {
                        msg = "There appears to be a problem with your home address.";
                    }

                    if (getActivity() != null) {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(getActivity());
                        builder.setTitle("\uD83D\uDE15  Oops");
                        builder.setMessage(msg);
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();
                    }
                }
            } else {
                // Number of segments added up by the straight-line fallback: one for a single-mode
                // trip, and one per leg for multimode.
                int nWPsForDistance = 1;
                double meters = 0;

                switch (mSelectedMode.getMode()) {
                    case 14:
                        nWPsForDistance = mSelectedModes;
                        break;
                    default:
                        break;
                }

                // A fetched route distance is preferred. The straight-line sum is used only when
                // no route polylines exist.
                if (mDirections != null && mDirections.getPolylines() != null
                        && mDirections.getPolylines().size() > 0) {
                    meters = mDirections.getDistanceInMeters();
                } else {
                    /**
                     * straight-line distance between waypoints
                     */
                    for (int i = 0; i < nWPsForDistance; ++i) {
                        double lastSegmentMeters = 0.0;

                        if ((i + 1) < mSelectedLocations.size()) {
                            final Location wp1 = mSelectedLocations.get(i);
                            final Location wp2 = mSelectedLocations.get(i + 1);

                            if (wp1.haveLatitudeAndLongitude() && wp2.haveLatitudeAndLongitude()) {
                                lastSegmentMeters = Coordinates.distanceInMeters(wp1.getLatLng(),
                                        wp2.getLatLng());
                            }
                        }

                        // Any segment without coordinates, or of zero length, voids the whole
                        // distance. The total then fails the 150-foot check below.
                        if (lastSegmentMeters > 0.0) {
                            meters += lastSegmentMeters;
                        } else {
                            /**
                             * was a problem, distance not available
                             */
                            meters = 0;
                            break;
                        }
                    }
                }

                /**
                 * start and end of a multi-leg trip too close?
                 */
                if (meters > 0.0 && nWPsForDistance > 1
                        && nWPsForDistance < mSelectedLocations.size()) {
                    // A multi-leg trip whose last address is within 150 feet of its start is
                    // treated as too close, however long its legs are.
                    final Location starting = mSelectedLocations.get(0);
                    final Location ending = mSelectedLocations.get(nWPsForDistance);
                    if (starting.haveLatitudeAndLongitude() &&
                            ending.haveLatitudeAndLongitude()) {
                        final double distanceInMeters = Coordinates.distanceInMeters(starting.getLatLng(),
                                ending.getLatLng());
                        if (distanceInMeters < 45.72 /* 150 feet */) {
                            meters = 0;
                        }
                    }
                }

                /**
                 * all good?
                 */
                if (meters < 45.72 /* 150 feet */) {
                    /**
                     * alert error
                     */
                    if (getActivity() != null) {
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(getActivity());
                        builder.setTitle("Locations Too Close");
                        builder.setMessage("You need to travel at least " + Format.get().numberWithSignificantDigits(150.0, 0)
                                + " feet between locations.");
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();
                    }
                    saveOk = false;
                } else {
                    /**
                     * see if trip is really long
                     */
                    final double warnDistanceInMiles = TripValidations.get().warnDistanceInMilesForMode(mSelectedMode.getMode());

                    // The warning limit is in miles. Dividing by 0.000621371 miles per meter
                    // converts it, so a 50-mile limit is about 80,467 meters. A longer trip asks
                    // for confirmation and saves only if the user agrees.
                    if (meters > warnDistanceInMiles / 0.000621371) {
                        saveOk = false;
                        warnAboutTripBeingLong(warnDistanceInMiles);
                    }
                }
            }
        }

        /**
         * save
         */
        if (saveOk) {
            saveTripOrProfile();
        }
    }

    /**
     * Resumes a save that was waiting on the home-to-organization route. The flag is cleared
     * first, so later directions messages draw the map again. With no directions object the
     * distance stays -1 and the save goes ahead without the distance checks.
     */
    private void checkHomeOrgDistance() {
        mCheckingHomeOrgDistance = false;

        double distanceMeters = -1.0;
        if (mHomeOrgDirections != null) {
            distanceMeters = mHomeOrgDirections.getDistanceInMeters();
        }

        if (distanceMeters > -1.0) {
            /**
             * home/org too close?
             */
            boolean tooClose = (getActivity() != null && distanceMeters < 45.72 /* 150 feet */);

            /**
             * check with user
             */
            if (tooClose) {
                // Too close: the saving dialog closes, the user is told why, and nothing is saved.
                // The text depends on the mode being recorded.
                mSystemActivityDialog.hide();

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(getActivity());
                builder.setTitle("\uD83C\uDFE0  Locations the same");

                final String message;

                switch (mSelectedMode.getMode()) {
                    case 15:
                        message = "Sorry, but we’re unable to record your brown bag lunch because your home and organization locations are the same.\n\n" +
                                "A brown bag lunch is only valid if you avoid going out to lunch while at work. Therefore, your home and organization locations must be different.\n\n" +
                                "If you are brown bagging your lunch, simply go to your Profile and update your organization location to a place you would typically travel to for work.";
                        break;
                    case 12:
                        message = "Sorry, but we’re unable to record your compressed work week because your home and organization locations are the same.\n\n" +
                                "A compressed work week is only valid if you do not travel to your organization at least one day by working a compressed schedule. Therefore, the two locations must be different.\n\n" +
                                "If you are working a compressed schedule and avoiding a trip to work, simply go to your Profile and update your organization location to a place you would typically travel to for work.";
                        break;
                    case 8:
                        message = "Sorry, but we’re unable to record your telecommute because your home and organization locations are the same.\n\n" +
                                "A telecommute is only valid if you work from home instead of traveling to your organization. Therefore, the two locations must be different.\n\n" +
                                "If you are preventing a trip by telecommuting, go to your Profile and update your organization location to a place you would typically travel to for work.";
                        break;
                    default:
                        message = "To record this trip, your home and organization must be at least " + Format.get().numberWithSignificantDigits(150.0, 0) + " feet apart";
                        break;
                }
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            } else {
                /**
                 * see if trip is really long
                 */
                final double warnDistanceInMiles = TripValidations.get().warnDistanceInMilesForMode(mSelectedMode.getMode());

                // Same long-trip rule as in checkToRecordOrSave, applied to the route distance
                // between home and organization.
                if (distanceMeters > warnDistanceInMiles / 0.000621371) {
                    // The saving dialog closes before asking. Answering yes reopens it through
                    // saveTripOrProfile.
                    mSystemActivityDialog.hide();
                    warnAboutTripBeingLong(warnDistanceInMiles);
                } else {
                    /**
                     * save
                     */
                    saveTripOrProfile();
                }
            }
        } else {
            saveTripOrProfile();
        }
    }

    /**
     * Only the first part of the message depends on the mode. The dialog is built once, and only
     * its message changes. Yes saves without any further checks, and No leaves the form as it is.
     */
    private void warnAboutTripBeingLong(double warnDistanceInMiles) {
        /**
         * build trip name
         */
        StringBuilder builder = new StringBuilder();
        builder.append("Your ");
        switch (mSelectedMode.getMode()) {
            case 15:
                builder.append("brown bag lunch");
                break;
            case 12:
                builder.append("compressed week");
                break;
            case 4:
            case 5:
                builder.append("rideshare trip");
                break;
            case 8:
                builder.append("telecommute");
                break;
            case 13:
                builder.append("transit trip");
                break;
            case 6:
                builder.append("bike trip");
                break;
            case 7:
                builder.append("walk trip");
                break;
            default:
                builder.append("trip");
                break;
        }

        builder.append(" is more than ")
                .append(Format.get().miles(warnDistanceInMiles))
                .append(" miles one-way, which is very long. Do you want to proceed?");

        /**
         * show warning
         */
        if (mLongTripWarningDialog == null && getActivity() != null) {
            AlertDialog.Builder builderLong =
                    new AlertDialog.Builder(getActivity());
            builderLong.setTitle("\uD83D\uDED1  Whoa Nellie!");
            builderLong.setNegativeButton("No", null);
            builderLong.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    saveTripOrProfile();
                }
            });

            mLongTripWarningDialog = builderLong.create();
        }

        if (mLongTripWarningDialog != null) {
            mLongTripWarningDialog.setMessage(builder);
            mLongTripWarningDialog.show();
        }
    }

    //region LOADING DATA ==========================================================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUserRecordTripInfoMessage(User.GotUserRecordTripInfoMessage message) {
        // Sets the dates once: depart and return start on the given date, and the starting date on
        // today. Values already set, for example by fillFromTrip, are kept.
        if (mSelectedDepartDate == null && mDate != null) {
            mSelectedDepartDate = mDate;
            mSelectedReturnDate = mDate;
        }
        if (mSelectedStartingDate == null) {
            mSelectedStartingDate = mToday;
        }
        updateSectionsAndTitlesAndAnimate(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUserRecordTripInfoMessage(User.FailedToGetUserRecordTripInfoMessage message) {
        // A failed fetch still builds the form with the default values.
        onGotUserRecordTripInfoMessage(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotTripMessage(Trip.GotTripMessage message) {
        // The form is filled only after the trip has finished loading.
        if (mTrip != null && !mTrip.isGettingTrip()) {
            fillFromTrip(mTrip);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotTripProfileMessage(TripProfile.GotTripProfileMessage message) {
        // The loaded profile is either the one being edited or a saved profile picked to prefill
        // this trip. In the second case a loading dialog is open and has to be closed.
        if (mTripProfile != null && !mTripProfile.isGettingProfile()) {
            fillFromTrip(mTripProfile);
        } else if (mSelectedSavedProfile != null && !mSelectedSavedProfile.isGettingProfile()) {
            mSystemActivityDialog.hide();
            fillFromTrip(mSelectedSavedProfile);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetTripMessage(Trip.FailedToGetTripMessage message) {
        showErrorFetchingTrip();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetTripProfileMessage(TripProfile.FailedToGetTripProfileMessage message) {
        showErrorFetchingTrip();
    }

    /**
     * Shared by the trip and profile fetch failures. The dialog is built once and reused.
     */
    private void showErrorFetchingTrip() {
        mSystemActivityDialog.hide();
        if (mErrorFetchingSavedProfileDialog == null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\ud83d\ude15  Oops");
            builder.setMessage("Sorry, we couldn't get your trip.  Please check your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.ok, null);
            mErrorFetchingSavedProfileDialog = builder.create();
        }
        mErrorFetchingSavedProfileDialog.show();
    }

    // Fills the form from a trip or trip profile (a saved profile only gives what the trip on mDate repeats)
    private void fillFromTrip(Trip trip) {
        // Copies a loaded trip or profile into the form selections. More than one mode means
        // multimode with that many legs, and at most four leg slots are filled. Yes/no answers use
        // 2 for yes and 1 for no. Only the profile being edited gets its name, the save answer and
        // its recurrence. A saved profile picked as a template fills the trip details only.
        if (trip.getModes().size() > 1) {
            mSelectedMode = TripModes.get().getMultimode(getActivity());
            mSelectedModes = trip.getModes().size();
            for (int i = 0; i < mSelectedModes && i < mSelectedMulitmodeModes.size(); i++) {
                mSelectedMulitmodeModes.set(i, TripModes.get().tripModeForMode(getActivity(), trip.getModes().get(i)));
            }
        } else if (trip.getModes().size() == 1) {
            mSelectedMode = TripModes.get().tripModeForMode(getActivity(), trip.getModes().get(0));
        }
        // At most five addresses are copied, the number of slots. Extra stored locations are
        // ignored.
        for (int i = 0; i < trip.getLocations().size() && i < mSelectedLocations.size(); i++) {
            mSelectedLocations.set(i, trip.getLocations().get(i));
        }
        mSelectedCommuting = trip.isCommute() ? 2 : 1;
        mSelectedRoundTrip = trip.isRoundTrip() ? 2 : 1;
        // Recording on a given date keeps that date, so stored dates are used only when there is
        // none. A missing return date falls back to the depart date.
        if (mDate == null && trip.getDepartDate() != null) {
            mSelectedDepartDate = trip.getDepartDate();
            mSelectedReturnDate = trip.getReturnDate() != null ? trip.getReturnDate() : trip.getDepartDate();
        }
        // Times are matched by minutes after midnight. A stored time that is not in the list
        // leaves the selection as it was.
        for (TripTime tripTime : mTripTimes) {
            if (tripTime.getTime() == trip.getDepartTime()) {
                mSelectedDepartTime = tripTime;
            }
            if (tripTime.getTime() == trip.getReturnTime()) {
                mSelectedReturnTime = tripTime;
            }
        }
        // carpoolers includes the user, so the traveler count is one less. Example: 3 carpoolers
        // selects "you + 2".
        if (trip.getCarpoolers() > 0) {
            mSelectedTravelers = trip.getCarpoolers() - 1;
            mSelectedMembers = new ArrayList<>(trip.getMembers());
            mSelectedDidDrive = trip.isYouDrove() ? 2 : 1;
        }
        if (trip.getCompressedWorkWeek() != null) {
            mSelectedDaysHours = trip.getCompressedWorkWeek().getType() == 980 ? 4 : 3;
            mSelectedCompDay = trip.getCompressedWorkWeek().getDay();
        }
        // A loaded entry counts as "no" to every week and "no" to saving a profile, so the form
        // offers the record path. The edited profile overrides both below.
        mSelectedRecordWeekly = 1;
        mSelectedSaveProfile = 1;
        if (trip == mTripProfile) {
            mSelectedTripProfileName = mTripProfile.getName();
            mSelectedSaveProfile = 2;
            TripRecurrence recurrence = mTripProfile.getRecurrence();
            if (recurrence != null && recurrence.getStartDate() != null) {
                mSelectedRecordWeekly = 2;
                mSelectedStartingDate = recurrence.getStartDate();
                for (int day = 0; day < 7; day++) {
                    int index = recurrence.getDays().indexOf(day);
                    mSelectedDays.set(day, index >= 0);
                    mSelectedDrivers.set(day, index >= 0 && index < recurrence.getDrivers().size() ? recurrence.getDrivers().get(index) : 0);
                }
            }
        }
        // Rows are rebuilt before the map is redrawn so the map holder exists when the route modes
        // need it.
        updateSectionsAndTitlesAndAnimate(false);
        updateMap();
    }

    //endregion

    //region SAVING DATA ===========================================================================

    private void saveTripOrProfile() {

        // show saving dialog
        mSystemActivityDialog.showSaving(true);

        // create a trip profile to save
        mTripSave = new TripProfile();

        // editing an existing trip?  set the trip id
        if (mTrip != null && mTrip.getTripId() > 0) {
            // An existing trip keeps its trip id, and an edited profile keeps its profile id. When
            // both are missing the server treats the entry as new.
            mTripSave.setTripId(mTrip.getTripId());

            // editing a trip profile?  set the trip profile id
        } else if (mTripProfile != null && mTripProfile.getTripProfileId() > 0) {
            mTripSave.setTripProfileId(mTripProfile.getTripProfileId());
        }

        // if multimodal then add each selected mode to the trip modes list
        if (mSelectedMode.getMode() != 14) {
            // A single mode stores one entry. Multimode stores the first mSelectedModes legs in
            // order. The legs list always holds four entries, so the entries past the count are
            // not saved.
            mTripSave.getModes().add(mSelectedMode.getMode());
        } else {
            for (int i = 0; i < mSelectedModes; i++) {
                mTripSave.getModes().add(mSelectedMulitmodeModes.get(i).getMode());
            }
        }

        // these modes always count as a commute
        if (mSelectedMode.getMode() == 8
                || mSelectedMode.getMode() == 12) {
            mTripSave.setCommute(true);

            // this mode never counts as a commute
        } else if (mSelectedMode.getMode() == 15) {
            mTripSave.setCommute(false);

            // regular trips get their commute value from what the user picked
        } else {
            mTripSave.setCommute(mSelectedCommuting == 2);
        }

        // if user is editing Trip then is Trip time zone, if user edited trip profile then
        // TripProfile time zone or if user recording trip then just set the trip time zone to
        // the user's time zone id
        if (mTrip != null) {
            mTripSave.setTimeZone(mTrip.getTimeZone());
        } else if (mTripProfile != null) {
            mTripSave.setTimeZone(mTripProfile.getTimeZone());
        } else {
            mTripSave.setTimeZone(User.get(getActivity()).getTimeZoneId());
        }

        // record home and organization locations for these modes
        // or record the number of locations the user picked
        if (mSelectedMode.getMode() == 8
                || mSelectedMode.getMode() == 12
                || mSelectedMode.getMode() == 15) {

            // Modes without a route store home, then organization, as their two locations.
            mTripSave.getLocations().add(Locations.get().homeLocation());
            mTripSave.getLocations().add(Locations.get().organizationLocation());

        } else {
            int maxItems = 2;
            if (mSelectedMode.getMode() == 14) {
                maxItems = mSelectedModes + 1;
            }
            // Only origin and destination, or legs + 1 addresses for multimode, are stored. Unused
            // address slots are left out.
            for (int i = 0; i < maxItems; i++) {
                mTripSave.getLocations().add(mSelectedLocations.get(i));
            }
        }

        // set carpoolers items if the form includes carpoolers
        if (itemIncluded(20)) {
            // mSelectedTravelers counts the other people, so the stored carpooler count includes
            // the user. Example: "you + 2" saves 3.
            mTripSave.setCarpoolers(mSelectedTravelers + 1);

            // did the user drive a car that had carpoolers?
            if (itemIncluded(23)) {

                // user rode in a car, didn't drive?
                if (mSelectedDidDrive == 1) {
                    mTripSave.setYouDrove(false);

                    // switch driver modes to rider modes
                    for (int i = 0; i < mTripSave.getModes().size(); i++) {
                        if (mTripSave.getModes().get(i) == 4) {
                            mTripSave.getModes().set(i, 5);
                        }
                    }

                    // user drove car?
                } else if (mSelectedDidDrive == 2) {
                    mTripSave.setYouDrove(true);

                    // switch rider modes to driver modes
                    for (int i = 0; i < mTripSave.getModes().size(); i++) {
                        if (mTripSave.getModes().get(i) == 5) {
                            mTripSave.getModes().set(i, 4);
                        }
                    }
                }
            }

            // store the selected members who went on the trip
            mTripSave.setMembers(new ArrayList<>());

            // Members are taken from the front of the list, at most one per traveler. Entries
            // without a member id are skipped.
            for (int i = 0; i < mSelectedTravelers; i++) {
                if (i < mSelectedMembers.size()) {
                    Member member = mSelectedMembers.get(i);
                    if (member.getMemberId() > 0) {
                        mTripSave.getMembers().add(member);
                    }
                }
            }
        }

        // record time the user departed IF lists request it AND branding records time
        int departMinutes = 0;
        // Without a recorded time the dates get 12:00 as their time of day. A negative time taken
        // from the list also falls back to 12:00.
        int departHours = 12;
        if (itemIncluded(17) && Branding.get(getActivity()).isRecordTripTime()) {

            mTripSave.setDepartTime(mSelectedDepartTime.getTime());

            int departTime = mSelectedDepartTime.getTime();
            departMinutes = departTime % 60;
            departHours = (departTime - departMinutes) / 60;

            if (departMinutes < 0 || departHours < 0) {
                departHours = 12;
                departMinutes = 0;
            }
        }

        // record time the user returned IF lists request it AND branding records time
        int returnMinutes = 0;
        int returnHours = 12;
        if (itemIncluded(19) && Branding.get(getActivity()).isRecordTripTime()) {

            mTripSave.setReturnTime(mSelectedReturnTime.getTime());

            int returnTime = mSelectedReturnTime.getTime();
            returnMinutes = returnTime % 60;
            returnHours = (returnTime - returnMinutes) / 60;

            if (returnMinutes < 0 || returnHours < 0) {
                returnHours = 12;
                returnMinutes = 0;
            }
        }

        // set depart and return dates with the user's selected date and times and
        // convert that value into the user's time zone when recording
        if (itemIncluded(16)) {

            mTripSave.setDepartDate(Calendar.get().dateWithHoursAndMinutes(mSelectedDepartDate, departHours, departMinutes));

            if (Branding.get(getActivity()).isRecordTripTime()) {
                // The user's time zone offset in hours for that date is added to the local date
                // and time. Example: an offset of 5 turns 08:00 into 13:00.
                mTripSave.setDepartDate(Calendar.get().dateHoursAfter(TimeZones.get().offsetInHoursForDate(mTripSave.getDepartDate(), User.get(getActivity()).getTimeZoneId()), mTripSave.getDepartDate()));
            }

            if (itemIncluded(18)) {
                mTripSave.setReturnDate(Calendar.get().dateWithHoursAndMinutes(mSelectedReturnDate, returnHours, returnMinutes));
                if (Branding.get(getActivity()).isRecordTripTime()) {
                    mTripSave.setReturnDate(Calendar.get().dateHoursAfter(TimeZones.get().offsetInHoursForDate(mTripSave.getReturnDate(), User.get(getActivity()).getTimeZoneId()), mTripSave.getReturnDate()));
                }
            }

        } else if (itemIncluded(26)) {
            // An entry without a fixed day uses the starting date for both depart and return, each
            // with its own time.
            mTripSave.setDepartDate(Calendar.get().dateWithHoursAndMinutes(mSelectedStartingDate, departHours, departMinutes));
            if (Branding.get(getActivity()).isRecordTripTime()) {
                mTripSave.setDepartDate(Calendar.get().dateHoursAfter(TimeZones.get().offsetInHoursForDate(mTripSave.getDepartDate(), User.get(getActivity()).getTimeZoneId()), mTripSave.getDepartDate()));
            }

            mTripSave.setReturnDate(Calendar.get().dateWithHoursAndMinutes(mSelectedStartingDate, returnHours, returnMinutes));
            if (Branding.get(getActivity()).isRecordTripTime()) {
                mTripSave.setReturnDate(Calendar.get().dateHoursAfter(TimeZones.get().offsetInHoursForDate(mTripSave.getReturnDate(), User.get(getActivity()).getTimeZoneId()), mTripSave.getReturnDate()));
            }
        }

        // set compressed work week and if the compressed day is > -1 then just set the depart date for creating or updating a comp week trip
        if (mSelectedMode.getMode() == 12) {

            mTripSave.setCompressedWorkWeek(new CompressedWorkWeek());

            // Schedule choice 3 is stored as type 440 and choice 4 as 980. fillFromTrip maps 980
            // back to 4 and any other type to 3.
            if (mSelectedDaysHours == 3) {
                mTripSave.getCompressedWorkWeek().setType(440);
            } else if (mSelectedDaysHours == 4) {
                mTripSave.getCompressedWorkWeek().setType(980);
            }

            // if the user selected a day then record that day
            if (mSelectedCompDay > -1) {
                mTripSave.getCompressedWorkWeek().setDay(mSelectedCompDay);

                // editing a trip or recording on a date?  then make the depart date for the selected day of the week
                if (mTrip != null || mDate != null) {

                    // if the days and hours view has a date then use that
                    if (mDaysHoursView != null && mDaysHoursView.selectedDate() != null) {
                        mTripSave.setDepartDate(mDaysHoursView.selectedDate());
                    } else {
                        // Without a date from the schedule row, the day index counts days after
                        // previousSunday(mSelectedStartingDate). Index 3 is three days after it,
                        // and 9/80 indexes above 6 fall in the following week.
                        Date previousSunday = Calendar.get().previousSunday(mSelectedStartingDate);
                        mTripSave.setDepartDate(Calendar.get().dateDaysAfter(mSelectedCompDay, previousSunday));
                    }
                }
            }
        }

        // set trip name that user entered
        if (itemIncluded(31)) {
            mTripSave.setName(mSelectedTripProfileName.trim());
        }

        // set round trip status
        mTripSave.setRoundTrip(mSelectedRoundTrip == 2);

        // add recurrence IF the form includes record weekly AND the user picked it
        if (itemIncluded(33) && mSelectedRecordWeekly == 2) {

            // The recurrence starts on the depart date computed above, so it carries the same time
            // and the same zone shift.
            mTripSave.setRecurrence(new TripRecurrence());
            mTripSave.getRecurrence().setStartDate(mTripSave.getDepartDate());

            // add each selected day of the week and driver status if form requests carpoolers
            if (mSelectedMode.getMode() != 12) {
                for (int i = 0; i < mSelectedDays.size(); i++) {
                    if (mSelectedDays.get(i)) {
                        mTripSave.getRecurrence().getDays().add(i);
                        // A driver is added only together with its day, and only when carpooling.
                        // The days and drivers lists stay index-aligned, so drivers[k] belongs to
                        // days[k], and fillFromTrip reads them that way.
                        if (itemIncluded(20)) {
                            mTripSave.getRecurrence().getDrivers().add(mSelectedDrivers.get(i));
                        }
                    }
                }
            }
        }

        // ASSERT: trip and trip profile has been configured with all of the forms data

        // editing a trip profile, recording a recurring trip or a named trip without a date?
        // then post a trip profile
        if (mTripProfile != null || (mTripSave.getRecurrence() != null && mTripSave.getRecurrence().getStartDate() != null) || (mTripSave.getDepartDate() == null && mTripSave.getName().length() > 0)) {
            mTripSave.postTripProfile(getActivity());

            // otherwise post a single trip
        } else {
            mTripSave.postTrip(getActivity());
        }
    }

    //endregion

    //region SAVE TRIP EVENT BUS ===================================================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostedTripMessage(Trip.PostedTripMessage message) {
        dismissFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToPostTripMessage(Trip.FailedToPostTripMessage message) {
        failedToSaveTrip(false, mTripSave.getErrorPostingTrip().getErrorCode());
    }

    //endregion

    //region SAVE TRIP PROFILE EVENT BUS ===========================================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostedTripProfileMessage(TripProfile.PostedTripProfileMessage message) {
        dismissFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToPostTripProfileMessage(TripProfile.FailedToPostTripProfileMessage message) {
        failedToSaveTrip(true, mTripSave.getErrorPostingTripProfile().getErrorCode());
    }

    /**
     * Turns a server error code into a message. mTripSave is the entry that failed, so a recurring
     * save (one with a recurrence start date) gets different wording from a single date. Unknown
     * codes get a generic message, with the code appended when it is positive. The error dialog is
     * created once, and only its message changes.
     */
    public void failedToSaveTrip(boolean isProfile, int errorCode) {

        String message = "";

        switch (errorCode) {
            case 702:
                message += "You can only record trips " + Branding.get(getActivity()).getDaysBackToRecordTrip() + " days in the past.";
                break;

            case 704:
                TripProfile tripProf = mTripSave;
                message += "You can only have 1 recurring trip per day and you already have a recurring trip ";
                // For 704 the wording depends on how many weekdays the recurrence covers. A
                // missing or empty day list falls back to "day(s)".
                if (tripProf != null && tripProf.getRecurrence() != null && tripProf.getRecurrence().getDays() != null && tripProf.getRecurrence().getDays().size() > 0) {
                    if (tripProf.getRecurrence().getDays().size() == 1) {
                        message += "on this day";
                    } else {
                        message += "on these days";
                    }
                } else {
                    message += "on these day(s)";
                }
                message += ".";
                break;

            case 800:
                message += "You can only record one telecommute per day and you already have a telecommute recorded on ";
                if (mTripSave.getRecurrence() != null && mTripSave.getRecurrence().getStartDate() != null) {
                    message += "one of these days.";
                } else {
                    message += Format.get().dateWithTimeZoneId(mTripSave.getDepartDate(), -1) + ".";
                }
                break;

            case 801:
                message += "You can only record one compressed work week per week and you already have one recorded on ";
                if (mTripSave.getRecurrence() != null && mTripSave.getRecurrence().getStartDate() != null) {
                    message += "one of these weeks.";
                } else {
                    message += "this week.";
                }
                break;

            case 802:
                message += "You can only record one brown bag lunch per day and you already have a brown bag recorded on ";
                if (mTripSave.getRecurrence() != null && mTripSave.getRecurrence().getStartDate() != null) {
                    message += "one of these days.";
                } else {
                    message += Format.get().dateWithTimeZoneId(mTripSave.getDepartDate(), -1) + ".";
                }
                break;

            case 804:
                if (mTripSave.getRecurrence() != null && mTripSave.getRecurrence().getStartDate() != null) {
                    message += "You can't record telecommutes on days when you have a brown bag lunch and you already have a brown bag lunch recorded on one of these days.";
                } else {
                    message += "You can't record a telecommute on a day when you have a brown bag lunch and you already have a brown bag lunch recorded on "
                            + Format.get().dateWithTimeZoneId(mTripSave.getDepartDate(), -1) + ".";
                }
                break;

            case 805:
                if (mTripSave.getRecurrence() != null && mTripSave.getRecurrence().getStartDate() != null) {
                    message += "You can't record brown bag lunches on days when you telecommute and you already have a telecommute recorded on one of these days.";
                } else {
                    message += "You can't record a brown bag lunch on a day when you telecommute and you already have a telecommute recorded on "
                            + Format.get().dateWithTimeZoneId(mTripSave.getDepartDate(), -1) + ".";
                }
                break;

            default:
                if (isProfile) {
                    // Row 22 being present means the entry was offered as recurring, which selects
                    // the "save" wording over "record".
                    if (mTripProfile != null || itemIncluded(22)) {
                        message += "Sorry, we couldn't save your trip profile.  Please check your Internet connection and try again.";
                    } else {
                        message += "Sorry, we couldn't record your trip profile.  Please check your Internet connection and try again.";
                    }
                } else {
                    if (mTrip != null) {
                        message += "Sorry, we couldn't save your trip.  Please check your Internet connection and try again.";
                    } else {
                        message += "Sorry, we couldn't record your trip.  Please check your Internet connection and try again.";
                    }
                }

                if (errorCode > 0) {
                    message += " (" + errorCode + ")";
                }
                break;
        }

        if (mErrorPostTripOrProfileDialog == null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\ud83d\ude15  Oops");
            builder.setPositiveButton(android.R.string.ok, null);
            mErrorPostTripOrProfileDialog = builder.create();
        }
        mSystemActivityDialog.hide();
        mErrorPostTripOrProfileDialog.setMessage(message);
        mErrorPostTripOrProfileDialog.show();
    }

    //endregion

    //region BASE FORM FIELD ERRORS ================================================================

    /*************************************************************************
     * Shows location invalid error.
     */
    private void showLocation1InvalidError(ConstraintLayout constraintLayout, TextView locationSubtitle, int whichLocation) {

        // make sure form focus closed
        clearFormFocus();
        closeKeyboard();

        // A callout already showing for the same field (same tag) is left alone, so a repeated
        // check does not redraw it. Address tags 1 to 5 match ERROR_ADDRESS1 to ERROR_ADDRESS5.
        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != whichLocation) {

            mCalloutError.setText("Enter address");
            mCalloutError.setTextAlignment(3);
            mCalloutError.setNotchPosition(5);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) locationSubtitle.getLayoutParams();

            mCalloutError.pointNotchTo(0, params.topMargin + (int) Device.scaledDimension(22));

            mCalloutError.setCalloutTag(whichLocation);

            mCalloutError.constrainView(null,
                    6,
                    constraintLayout,
                    3,
                    locationSubtitle,
                    6,
                    null,
                    4);

            mCalloutError.show(constraintLayout);
        }
    }

    /*************************************************************************
     * Shows depart time invalid error.
     */
    private void showDepartTimeError() {

        // make sure form focus closed
        clearFormFocus();
        closeKeyboard();

        // Tag 6 is ERROR_DEPART_TIME. The notch sits 22 scaled units below the title's top margin.
        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != 6) {

            mCalloutError.setText("Select time");
            mCalloutError.setTextAlignment(3);
            mCalloutError.setNotchPosition(5);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mDepartTimeView.getTitleTextView().getLayoutParams();

            mCalloutError.pointNotchTo(0, params.topMargin + (int) Device.scaledDimension(22));

            mCalloutError.setCalloutTag(6);

            mCalloutError.constrainView(null,
                    6,
                    mDepartTimeView.getConstraintLayout(),
                    3,
                    mDepartTimeView.getTitleTextView(),
                    7,
                    null,
                    4);

            mCalloutError.show(mDepartTimeView.getConstraintLayout());
        }
    }

    /*************************************************************************
     * Shows return time invalid error.
     */
    private void showReturnTimeError() {

        // make sure form focus closed
        clearFormFocus();
        closeKeyboard();

        // Tag 7 is ERROR_RETURN_TIME, placed like the depart-time callout.
        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != 7) {

            mCalloutError.setText("Select time");
            mCalloutError.setTextAlignment(3);
            mCalloutError.setNotchPosition(5);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mReturnTimeView.getTitleTextView().getLayoutParams();

            mCalloutError.pointNotchTo(0, params.topMargin + (int) Device.scaledDimension(22));

            mCalloutError.setCalloutTag(7);

            mCalloutError.constrainView(null,
                    6,
                    mReturnTimeView.getConstraintLayout(),
                    3,
                    mReturnTimeView.getTitleTextView(),
                    7,
                    null,
                    4);

            mCalloutError.show(mReturnTimeView.getConstraintLayout());
        }
    }

    /*************************************************************************
     * Shows depart/return time invalid error.
     */
    private void showDepartReturnTimeError() {

        // make sure form focus closed
        clearFormFocus();
        closeKeyboard();

        // Tag 8 is ERROR_DEPART_RETURN_TIME. It points at the return time row, because that is the
        // value that must change.
        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != 8) {

            mCalloutError.setText("Must be\nafter depart");
            mCalloutError.setTextAlignment(3);
            mCalloutError.setNotchPosition(5);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) mReturnTimeView.getTitleTextView().getLayoutParams();

            mCalloutError.pointNotchTo(0, params.topMargin + (int) Device.scaledDimension(22));

            mCalloutError.setCalloutTag(8);

            mCalloutError.constrainView(null,
                    6,
                    mReturnTimeView.getConstraintLayout(),
                    3,
                    mReturnTimeView.getTitleTextView(),
                    7,
                    null,
                    4);

            mCalloutError.show(mReturnTimeView.getConstraintLayout());
        }
    }

    /*************************************************************************
     * Shows no recurring days error.
     */
    private void showNoRecurringDaysError() {

        ConstraintLayout constraintLayout = mDaysDriversView.getSwitchesConstraintLayout();

        // make sure form focus closed
        clearFormFocus();
        closeKeyboard();

        // Tag 9 is ERROR_RECURRING_DAYS. The notch points 90 scaled units down into the switches.
        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != 9) {

            mCalloutError.setText("Select day");
            mCalloutError.setTextAlignment(3);
            mCalloutError.setNotchPosition(5);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) constraintLayout.getLayoutParams();

            mCalloutError.pointNotchTo(0, params.topMargin + (int) Device.scaledDimension(90));

            mCalloutError.setCalloutTag(9);

            mCalloutError.constrainView(null,
                    6,
                    mDaysDriversView.getConstraintLayout(),
                    3,
                    constraintLayout,
                    6,
                    null,
                    4);

            mCalloutError.show(mDaysDriversView.getConstraintLayout());
        }
    }

    /*************************************************************************
     * Shows trip name can't be blank error.
     */
    private void showTripProfileNameBlankError() {

        BaseEditText editText = mTripNameView.getEditText();

        // Focuses the name field and opens the keyboard before showing the callout. Tag 10 is
        // ERROR_TRIP_NAME.
        if (!editText.hasFocus()) {
            mTripNameView.focusOnEditText();
        }

        if (!mCalloutError.isVisible() || mCalloutError.getCalloutTag() != 10) {

            mCalloutError.setText("Enter name");
            mCalloutError.setTextAlignment(2);
            mCalloutError.setNotchPosition(11);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) editText.getLayoutParams();
            int notchPositionX = editText.getPaddingLeft() + (int) Device.scaledDimension(4);

            mCalloutError.pointNotchTo(notchPositionX,
                    params.topMargin + (int) Device.scaledDimension(15));

            mCalloutError.setCalloutTag(10);

            mCalloutError.constrainView(editText,
                    6,
                    mTripNameView.getConstraintLayout(),
                    3,
                    null,
                    2,
                    null,
                    4);

            mCalloutError.show(mTripNameView.getConstraintLayout());
        }
    }

    //endregion

    //region REUSABLE ==============================================================================

    /**
     * Returns the position of an item id in the list items that fragment has for the form.
     */
    private int positionForListItem(int listItemId) {
        // Returns 0 when the row is absent. That is the type header's position, not a not-found
        // value.
        for (int i = 0; i < mListItems.size(); i++) {
            if (mListItems.get(i) == listItemId) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Check if list item was passed into this fragment.
     */
    private boolean itemIncluded(int item) {
        // Checks the rows currently on the form, so saving follows what the user was shown.
        // Example: the return time is saved only when row 19 is present.
        boolean isIncluded = false;
        for (int i = 0; i < mListItems.size(); i++) {
            if (item == mListItems.get(i)) {
                isIncluded = true;
                break;
            }
        }
        return isIncluded;
    }

    /**
     * Returns true if the position desired is visible to the user.
     */
    private boolean positionCompletelyVisible(int position) {
        // Uses the fully visible range, so a row that is partly clipped counts as hidden and is
        // scrolled to first.
        LinearLayoutManager llm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        if (position < llm.findFirstCompletelyVisibleItemPosition() || position > llm.findLastCompletelyVisibleItemPosition()) {
            return false;
        }
        return true;
    }

    /**
     * True if the trip is a multimode trip with a drive alone leg.
     */
    private boolean driveAloneMultiMode() {
        // Only mTrip is checked, so this is false while a profile is shown.
        if (mTrip != null && mTrip.getMode() == 14 && mTrip.getModes() != null) {
            for (Integer mode : mTrip.getModes()) {
                if (mode != null && mode == 16) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Title widths per section: 95 for type, 100 for route and 110 for details, in scaled units.
     */
    private void configureTypeTitle(TextView labelTextView) {
        configureTitle((int) Device.scaledDimension(95.0f), labelTextView);
    }

    private void configureRouteTitle(TextView labelTextView) {
        configureTitle((int) Device.scaledDimension(100.0f), labelTextView);
    }

    private void configureDetailsTitle(TextView labelTextView) {
        configureTitle((int) Device.scaledDimension(110.0f), labelTextView);
    }

    private void configureTitle(int width, TextView labelTextView) {
        ViewGroup.LayoutParams layoutParams = labelTextView.getLayoutParams();
        layoutParams.width = width;
        labelTextView.setLayoutParams(layoutParams);
        labelTextView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
    }

    private void configureButtonPadding(TextView buttonTextView) {
        buttonTextView.setPadding((int) Device.scaledDimension(6.0f), 0, 0, 0);
    }

    /**
     * Shows the text in the primary color, or the placeholder in light gray.
     */
    private void updateTextViewButton(TextView textView, String text, String placeholder) {
        // Empty or null text shows the placeholder in light gray, and real text uses the primary
        // color.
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
     * Closes the drop down list that a touch on the spinner has opened.
     */
    private void hideSpinnerDropDown(Spinner spinner) {
        // Spinner has no public call to close its list, so onDetachedFromWindow is invoked through
        // reflection. If that fails the error is logged and the list stays open.
        try {
            Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
            method.setAccessible(true);
            method.invoke(spinner);
        } catch (Exception e) {
            Log.e(TAG, "hideSpinnerDropDown", e);
        }
    }

    //endregion

    @Override
    public String getTAG() {
        // Same value as TAG.
        return "QM_RecordTripFragment";
    }

    @Override
    public int getFragmentContainerType() {
        // Same value as FRAGMENT_CONTAINER_TYPE.
        return 2;
    }

    /** Base ViewHolder Class **/
    private abstract class RecordTripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        /** Private Constructor **/
        private RecordTripViewHolder(LayoutInflater inflater, ViewGroup viewGroup, int layout)
        {
            // Base for every row. Each row view is its own click listener; subclasses that want no
            // row-level click mark the view unclickable. bind stores the row id as the view's tag.
            super(inflater.inflate(layout, viewGroup, false));

            itemView.setOnClickListener(this);
        }

        /** Private Bind Method Stored Into View **/
        private void bind(int listItem)
        {
            itemView.setTag(listItem);
        }

        /** Override OnClick Method **/
        @Override
        public void onClick(View view)
        {
            /** Subclasses can override this method to set click actions on each view. **/
        }
    }

    /**
     * Each row type has exactly one holder, created on first request, kept in a fragment field and
     * returned again for later requests. This works because every row id appears at most once in
     * the list. It also lets the fragment update rows directly through those fields, whether or
     * not they are on screen.
     */
    private class RecordTripAdapter extends RecyclerView.Adapter<RecordTripViewHolder> {

        List<Integer> mListItems;

        private RecordTripAdapter(List<Integer> listItems) {
            mListItems = listItems;
        }

        @Override
        public RecordTripViewHolder onCreateViewHolder(ViewGroup parent, int mListItem) {
            Log.d("QM_RecordTripFragment", "onCreateViewHolder: ");
            // View types are the row id + 100. The default branch also covers 143, the footer
            // type.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            switch (mListItem) {
            case 101:
                if (mHeaderTypeView == null) mHeaderTypeView = new HeaderViewHolder(inflater, parent,
                        1);
                return mHeaderTypeView;
            case 102:
                if (mSavedProfilesView == null) mSavedProfilesView = new TitleSpinnerViewHolder(
                        inflater, parent, 2);
                return mSavedProfilesView;
            case 103:
                if (mModeView == null) mModeView = new TitleSpinnerViewHolder(
                        inflater, parent, 3);
                return mModeView;

            case 104:
                if (mModesView == null) mModesView = new TitleRadioGroup3ViewHolder(inflater,
                        parent, 4);
                return mModesView;
            case 105:
                if (mHeaderRouteView == null) mHeaderRouteView = new HeaderViewHolder(inflater,
                        parent, 5);
                return mHeaderRouteView;
            case 106:
                if (mAddress1View == null) mAddress1View = new TitleTextButtonViewHolder(inflater,
                        parent, 6);
                return mAddress1View;
            case 107:
                if (mAddress2View == null) mAddress2View = new TitleTextButtonViewHolder(inflater,
                        parent, 7);
                return mAddress2View;
            case 108:
                if (mAddress3View == null) mAddress3View = new TitleTextButtonViewHolder(inflater,
                        parent, 8);
                return mAddress3View;
            case 109:
                if (mAddress4View == null) mAddress4View = new TitleTextButtonViewHolder(inflater,
                        parent, 9);
                return mAddress4View;
            case 110:
                if (mAddress5View == null) mAddress5View = new TitleTextButtonViewHolder(inflater,
                        parent, 10);
                return mAddress5View;
            case 111:
                if (mMapViewHolder == null) mMapViewHolder = new MapViewHolder(inflater, parent,
                        11);
                return mMapViewHolder;
            case 112:
                if (mMapFooterView == null) mMapFooterView = new MapFooterViewHolder(inflater,
                        parent, 12);
                return mMapFooterView;

            case 113:
                if (mHeaderDetailsView == null) mHeaderDetailsView = new HeaderViewHolder(inflater,
                        parent, 13);
                return mHeaderDetailsView;
            case 114:
                if (mCommutingView == null) mCommutingView = new TitleRadioGroupViewHolder(inflater,
                        parent, 14);
                return mCommutingView;
            case 115:
                if (mRoundTripView == null) mRoundTripView = new TitleRadioGroupViewHolder(inflater,
                        parent, 15);
                return mRoundTripView;
            case 116:
                if (mDepartDateView == null) mDepartDateView = new TitleSpinnerViewHolder(inflater,
                        parent, 16);
                return mDepartDateView;
            case 117:
                if (mDepartTimeView == null) mDepartTimeView = new TitleSpinnerViewHolder(inflater,
                        parent, 17);
                return mDepartTimeView;
            case 118:
                if (mReturnDateView == null) mReturnDateView = new TitleSpinnerViewHolder(inflater,
                        parent, 18);
                return mReturnDateView;
            case 119:
                if (mReturnTimeView == null) mReturnTimeView = new TitleSpinnerViewHolder(inflater,
                        parent, 19);
                return mReturnTimeView;
            case 126:
                if (mStartingDateView == null) mStartingDateView = new TitleSpinnerViewHolder(
                        inflater, parent, 26);
                return mStartingDateView;
            case 120:
                if (mTravelersView == null) mTravelersView = new TitleSpinnerViewHolder(inflater,
                        parent, 20);
                return mTravelersView;
            case 121:
                if (mMembersView == null) mMembersView = new RideshareMembersViewHolder(inflater,
                        parent, 21);
                return mMembersView;
            case 122:
                if (mRecordWeeklyView == null) mRecordWeeklyView = new TitleRadioGroupViewHolder(
                        inflater, parent, 22);
                return mRecordWeeklyView;
            case 123:
                if (mDidDriveView == null) mDidDriveView = new TitleRadioGroupViewHolder(inflater,
                        parent, 23);
                return mDidDriveView;
            case 124:
                if (mSaveProfileView == null) mSaveProfileView = new TitleRadioGroupViewHolder(
                        inflater, parent, 24);
                return mSaveProfileView;

            case 128:
                if (mDaysHoursView == null) mDaysHoursView = new DaysHoursViewHolder(inflater,
                        parent, 28);
                return mDaysHoursView;
            case 129:
                if (mCompDayView == null) mCompDayView = new TitleTextViewHolder(inflater, parent,
                        29);
                return mCompDayView;
            case 130:
                if (mDaysDriversView == null) mDaysDriversView = new DaysDriversViewHolder(inflater,
                        parent, 30);
                return mDaysDriversView;
            case 131:
                if (mTripNameView == null) mTripNameView = new TitleTextInputViewHolder(inflater,
                        parent, 31);
                return mTripNameView;

            case 132:
                if (mHeaderRecordView == null) mHeaderRecordView = new HeaderViewHolder(inflater,
                        parent, 32);
                return mHeaderRecordView;
            case 133:
                if (mRecordButtonView == null) mRecordButtonView = new ButtonViewHolder(inflater,
                        parent, 33);
                return mRecordButtonView;
            case 134:
                if (mEditButtonView == null) mEditButtonView = new ButtonViewHolder(inflater, parent,
                        34);
                return mEditButtonView;
            case 135:
                if (mDeleteButtonView == null) mDeleteButtonView = new ButtonViewHolder(inflater,
                        parent, 35);
                return mDeleteButtonView;

            case 136:
                if (mHeaderBenefitsView == null) mHeaderBenefitsView = new HeaderViewHolder(
                        inflater, parent, 36);
                return mHeaderBenefitsView;
            case 137:
                if (mPointsView == null) mPointsView = new TitleTextButtonViewHolder(inflater,
                        parent, 37);
                return mPointsView;
            case 138:
                if (mMilesView == null) mMilesView = new TitleTextButtonViewHolder(inflater,
                        parent, 38);
                return mMilesView;
            case 139:
                if (mGasView == null) mGasView = new TitleTextButtonViewHolder(inflater,
                        parent, 39);
                return mGasView;
            case 140:
                if (mSavingsView == null) mSavingsView = new TitleTextButtonViewHolder(inflater,
                        parent, 40);
                return mSavingsView;
            case 141:
                if (mCaloriesView == null) mCaloriesView = new TitleTextButtonViewHolder(inflater,
                        parent, 41);
                return mCaloriesView;
            case 142:
                if (mEmissionsView == null) mEmissionsView = new TitleTextButtonViewHolder(
                        inflater, parent, 42);
                return mEmissionsView;

            default:
                if (mFooterView == null) mFooterView = new FooterViewHolder(inflater, parent);
                return mFooterView;
            }
        }

        @Override
        public void onBindViewHolder(RecordTripViewHolder holder,
                int position) {
            Log.d("QM_RecordTripFragment", "onBindViewHolder: ");
            // Binding only stores the row id. Each holder's content is refreshed through its
            // updateLayout or updateAddress.
            int mListItem = mListItems.get(position);
            switch (mListItem) {
            case 1:
                mHeaderTypeView.bind(mListItem);
                break;
            case 3:
                mModeView.bind(mListItem);
                break;
            case 4:
                mModesView.bind(mListItem);
                break;
            case 6:
                mAddress1View.bind(mListItem);
                break;
            case 7:
                mAddress2View.bind(mListItem);
                break;
            case 8:
                mAddress3View.bind(mListItem);
                break;
            case 9:
                mAddress4View.bind(mListItem);
                break;
            case 10:
                mAddress5View.bind(mListItem);
                break;
            case 5:
                mHeaderRouteView.bind(mListItem);
                break;
            case 11:
                mMapViewHolder.bind(mListItem);
                break;
            case 12:
                mMapFooterView.bind(mListItem);
                break;
            case 13:
                mHeaderDetailsView.bind(mListItem);
                break;
            case 14:
                mCommutingView.bind(mListItem);
                break;
            case 15:
                mRoundTripView.bind(mListItem);
                break;
            case 16:
                mDepartDateView.bind(mListItem);
                break;
            case 17:
                mDepartTimeView.bind(mListItem);
                break;
            case 18:
                mReturnDateView.bind(mListItem);
                break;
            case 19:
                mReturnTimeView.bind(mListItem);
                break;
            case 20:
                mTravelersView.bind(mListItem);
                break;
            case 21:
                mMembersView.bind(mListItem);
                break;
            case 22:
                mRecordWeeklyView.bind(mListItem);
                break;
            case 23:
                mDidDriveView.bind(mListItem);
                break;
            case 24:
                mSaveProfileView.bind(mListItem);
                break;
            case 2:
                mSavedProfilesView.bind(mListItem);
                break;
            case 26:
                mStartingDateView.bind(mListItem);
                break;
            case 28:
                mDaysHoursView.bind(mListItem);
                break;
            case 29:
                mCompDayView.bind(mListItem);
                break;
            case 30:
                mDaysDriversView.bind(mListItem);
                break;
            case 31:
                mTripNameView.bind(mListItem);
                break;
            case 32:
                mHeaderRecordView.bind(mListItem);
                break;
            case 33:
                mRecordButtonView.bind(mListItem);
                break;
            case 34:
                mEditButtonView.bind(mListItem);
                break;
            case 35:
                mDeleteButtonView.bind(mListItem);
                break;
            case 36:
                mHeaderBenefitsView.bind(mListItem);
                break;
            case 37:
                mPointsView.bind(mListItem);
                break;
            case 38:
                mMilesView.bind(mListItem);
                break;
            case 39:
                mGasView.bind(mListItem);
                break;
            case 40:
                mSavingsView.bind(mListItem);
                break;
            case 41:
                mCaloriesView.bind(mListItem);
                break;
            case 42:
                mEmissionsView.bind(mListItem);
                break;
            case 43:
                mFooterView.bind(mListItem);
                break;
            default:
                break;
            }
        }

        @Override
        public int getItemCount() {
            return mListItems.size();
        }

        @Override
        public int getItemViewType(int pos) {
            Log.d("QM_RecordTripFragment", "getItemViewType: ");
            // Any row id not listed maps to the footer type.
            switch (mListItems.get(pos)) {
            case 1:
                return 101;
            case 3:
                return 103;
            case 4:
                return 104;
            case 6:
                return 106;
            case 7:
                return 107;
            case 8:
                return 108;
            case 9:
                return 109;
            case 10:
                return 110;
            case 5:
                return 105;
            case 11:
                return 111;
            case 12:
                return 112;
            case 13:
                return 113;
            case 14:
                return 114;
            case 15:
                return 115;
            case 16:
                return 116;
            case 17:
                return 117;
            case 18:
                return 118;
            case 19:
                return 119;
            case 20:
                return 120;
            case 21:
                return 121;
            case 22:
                return 122;
            case 23:
                return 123;
            case 24:
                return 124;
            case 2:
                return 102;
            case 26:
                return 126;
            case 28:
                return 128;
            case 29:
                return 129;
            case 30:
                return 130;
            case 31:
                return 131;
            case 32:
                return 132;
            case 33:
                return 133;
            case 34:
                return 134;
            case 35:
                return 135;
            case 36:
                return 136;
            case 37:
                return 137;
            case 38:
                return 138;
            case 39:
                return 139;
            case 40:
                return 140;
            case 41:
                return 141;
            case 42:
                return 142;
            default:
                return 143;
            }
        }

        /**
         * The adapter takes the list reference, not a copy. The fragment refills mListItems in
         * place and then notifies.
         */
        public void setListItems(List<Integer> listItems) {
            mListItems = listItems;
        }
    }

    private class MapFooterViewHolder extends RecordTripViewHolder {

        private TextView mTextView;

        /**
         * The disclaimer is hidden until a route exists, and showRouteDisclaimer reveals it when
         * directions arrive. 11 is the length of "approximate", the linked word.
         */
        private MapFooterViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_map_footer);
            itemView.setClickable(false);
            mTextView = itemView.findViewById(R.id.text_view);
            mTextView.setMovementMethod(LinkMovementMethod.getInstance()); // Make link clickable

            // Hide map footer approximate disclaimer if no route on map
            if (mRoute == null) {
                mTextView.setVisibility(View.GONE);
            } else {
                mTextView.setVisibility(View.VISIBLE);
            }
            // Clickable part of string
            String defaultText = "Route shown is " + "approximate";
            SpannableString spannableText = new SpannableString(defaultText);
            int startIndex = defaultText.indexOf("approximate");
            int stopIndex = startIndex + 11;
            spannableText.setSpan(explainRouteClickableSpan(),
                    startIndex, stopIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mTextView.setText(spannableText);
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }

        private void showRouteDisclaimer() {
            mTextView.setVisibility(View.VISIBLE);
        }
    }

    /** View Title TextView and EditText Holder **/
    private class TitleTextInputViewHolder extends RecordTripViewHolder
    {
        private ConstraintLayout mConstraintLayout;
        private TextView mTitleTextView;
        private TextView mStatusTextView;
        private BaseEditText mEditText;

        private int mListItem;

        private boolean mForceChangeText;

        ConstraintLayout getConstraintLayout()
        {
            return mConstraintLayout;
        }

        BaseEditText getEditText()
        {
            return mEditText;
        }

        /**
         * The name field is limited to 32 characters. Typing hides the error callout, except for
         * the change made by updateEditText, which sets mForceChangeText so the callout for that
         * same check stays up. Done on the keyboard runs the same validation as the record button.
         */
        private TitleTextInputViewHolder(LayoutInflater inflater, ViewGroup viewGroup, int listItem)
        {
            super(inflater, viewGroup, R.layout.list_item_title_edit_text_status);

            mListItem = listItem;

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mStatusTextView = itemView.findViewById(R.id.status_textview);
            mEditText = itemView.findViewById(R.id.edit_text);

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mStatusTextView.setClickable(false);
            mEditText.setClickable(true);
            mEditText.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent)
                {
                    mEditText.performClick();

                    mCalloutError.hide();

                    return false;
                }
            });

            switch (mListItem)
            {
                case 31:
                    mTitleTextView.setText("Trip name:");
                    configureDetailsTitle(mTitleTextView);
                    mEditText.setHint("enter name");
                    mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    mEditText.setMaxLength(32);
                    updateLayout();
                    mEditText.addTextChangedListener(new TextWatcher()
                    {
                        @Override
                        public void beforeTextChanged(CharSequence sequence, int start, int count, int after)
                        {
                            /** Do nothing **/
                        }

                        @Override
                        public void onTextChanged(CharSequence sequence, int start, int before, int count)
                        {
                            /** Do nothing **/
                        }

                        @Override
                        public void afterTextChanged(Editable editable)
                        {
                            mSelectedTripProfileName = editable.toString();

                            if (!mForceChangeText)
                            {
                                mCalloutError.hide();
                            }

                            else
                            {
                                mForceChangeText = false;
                            }
                        }
                    });
                    mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent)
                        {
                            switch (actionID)
                            {
                                case EditorInfo.IME_ACTION_DONE:
                                {
                                    closeKeyboard();
                                    clearFormFocus();
                                    checkToRecordOrSave();
                                    break;
                                }
                            }

                            return true;
                        }
                    });
                    mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
                    {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus)
                        {
                            if (!hasFocus)
                            {
                                closeKeyboard();
                                clearFormFocus();
                            }
                        }
                    });
                    break;
            }
        }

        /** Private Bind Method Stored Into View **/
        private void bind(int listItem)
        {
            super.bind(listItem);

            mListItem = listItem;
        }

        /** Method Used To Update Layout Upon Changes To Present Fragment **/
        private void updateLayout()
        {
            // Editing shows the input field, and viewing shows the same text as a status label.
            if (mSelectedTripProfileName != null && mSelectedTripProfileName.length() > 0)
            {
                mEditText.setText(mSelectedTripProfileName);
                mStatusTextView.setText(mSelectedTripProfileName);
            }

            else
            {
                mEditText.setText("");
                mStatusTextView.setText("");
            }

            if (mCanEdit)
            {
                mEditText.setVisibility(View.VISIBLE);
                mStatusTextView.setVisibility(View.GONE);
            }

            else
            {
                mEditText.setVisibility(View.GONE);
                mStatusTextView.setVisibility(View.VISIBLE);
            }
        }

        void updateEditText(String text)
        {
            mForceChangeText = true;

            mEditText.setText(text);
        }

        void focusOnEditText()
        {
            if (!mEditText.hasFocus())
            {
                mEditText.requestFocus();

                showKeyboard();
            }
        }
    }

    /** Map ViewHolder **/
    private class MapViewHolder extends RecordTripViewHolder implements OnMapReadyCallback
    {
        private GoogleMap mMap;

        private int mListItem;

        public GoogleMap getMap()
        {
            return mMap;
        }

        /**
         * The map view is stored on the fragment so lifecycle calls and visibility changes can
         * reach it. It stays invisible until a camera position is set.
         */
        private MapViewHolder(LayoutInflater inflater, ViewGroup viewGroup, int listItem)
        {
            super(inflater, viewGroup, R.layout.list_item_map);

            itemView.setClickable(false);

            if (listItem == 11)
            {
                mListItem = listItem;

                mMapView = itemView.findViewById(R.id.mapView);
                mMapView.setVisibility(View.INVISIBLE);
                mMapView.onCreate(mSavedInstanceState);
                mMapView.getMapAsync(this);
            }
        }

        /** Private Bind Method Stored Into View **/
        private void bind(int listItem)
        {
            super.bind(listItem);

            switch (listItem)
            {
                case 11:
                    mListItem = listItem;

                    break;
            }
        }

        /**
         * The map arrives asynchronously and markers can only be drawn after that, so updateMap
         * runs here as well as on each selection change. My-location is turned on only when
         * location services are enabled.
         */
        @Override
        public void onMapReady(GoogleMap googleMap)
        {
            mMap = googleMap;

            if (mMap != null)
            {
                /** Disable Map Toolbar, Controls And Tilt/Rotate Gestures **/
                mMap.getUiSettings().setMapToolbarEnabled(false);
                mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
                mMap.getUiSettings().setMyLocationButtonEnabled(false);
                mMap.getUiSettings().setCompassEnabled(false);
                mMap.getUiSettings().setTiltGesturesEnabled(false);
                mMap.getUiSettings().setRotateGesturesEnabled(false);
                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
                {
                    @Override
                    public void onMapClick(LatLng latLng)
                    {
                        closeKeyboard();
                        clearFormFocus();
                    }
                });

                if (LocationServices.servicesEnabled(getActivity()))
                {
                    mMap.setMyLocationEnabled(true);
                }

                showDefaultMap(mMapViewHolder.getMap());

                if (mListItem == 11)
                {
                    updateMap();
                }
            }
        }
    }

    /** View Title-Text ViewHolder **/
    private class TitleTextViewHolder extends RecordTripViewHolder
    {
        private ConstraintLayout mConstraintLayout;
        private TextView mTitleTextView;
        private TextView mTextTextView;

        ConstraintLayout getConstraintLayout()
        {
            return mConstraintLayout;
        }

        private TitleTextViewHolder(LayoutInflater inflater, ViewGroup viewGroup, int listItem)
        {
            super(inflater, viewGroup, R.layout.list_item_title_text);

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            mTitleTextView = itemView.findViewById(R.id.offer_text_view);
            mTextTextView = itemView.findViewById(R.id.text_text_view);

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mTextTextView.setClickable(false);

            // For a 9/80 schedule (4), days 7 to 13 are the second week. Example: day 9 shows
            // "second" plus the name of weekday 2, while a 4/40 day is shown directly. Without a
            // profile the depart date is shown instead. The text is computed once, when the holder
            // is created.
            switch (listItem)
            {
                case 29:
                    mTitleTextView.setText("Comp. day:");
                    StringBuilder builder = new StringBuilder();
                    if (mTripProfile != null && mTripProfile.getCompressedWorkWeek() != null)
                    {
                        int day = mTripProfile.getCompressedWorkWeek().getDay();
                        if (mSelectedDaysHours == 4)
                        {
                            if (day > 6)
                            {
                                builder.append("second ");
                                day = day - 7;
                            }

                            else
                            {
                                builder.append("first ");
                            }
                        }
                        builder.append(Calendar.get().dayOfWeek(day));
                    }
                    else if (mSelectedDepartDate != null)
                    {
                        builder.append(Format.get().dateDDMM(mSelectedDepartDate));
                    }
                    mTextTextView.setText(builder.toString());
                    configureDetailsTitle(mTitleTextView);
                    break;
            }
        }

        private void bind(int listItem)
        {
            super.bind(listItem);
        }
    }

    /** View Title-TextView-Button ViewHolder **/
    private class TitleTextButtonViewHolder extends RecordTripViewHolder
    {
        private BaseTextViewButton mTitleTextView;
        private BaseTextViewButton mTextViewButton;
        private ConstraintLayout mConstraintLayout;

        private int mListItem;

        public BaseTextViewButton getTitleTextView()
        {
            return mTitleTextView;
        }

        public BaseTextViewButton getTextViewButton()
        {
            return mTextViewButton;
        }

        public ConstraintLayout getConstraintLayout()
        {
            return mConstraintLayout;
        }

        /**
         * Serves address rows 6 to 10 and benefit rows 37 to 42. On an address row, tapping the
         * title opens the leg-mode picker (multimode only) and tapping the address opens the
         * location picker. mSelectedAddressIndex tells changedLocation which slot to fill.
         */
        private TitleTextButtonViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_titlebutton_textbutton);

            mListItem = listItem;

            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);

            mTitleTextView = (BaseTextViewButton) itemView.findViewById(R.id.title_textview);

            mTextViewButton = (BaseTextViewButton) itemView.findViewById(R.id.text_textview);

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mTextViewButton.setClickable(true);

            switch (mListItem) {
                case 6: { // origin address
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    updateAddress();

                    mTitleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();

                            mSelectedAddressIndex = 0;

                            selectAddressMode();
                        }
                    });

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();

                            mSelectedAddressIndex = 0;

                            selectionLocation();
                        }
                    });
                    break;
                }
                case 7: { // destination address
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    updateAddress();

                    mTitleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();

                            mSelectedAddressIndex = 1;

                            selectAddressMode();
                        }
                    });

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();

                            mSelectedAddressIndex = 1;

                            selectionLocation();
                        }
                    });
                    break;
                }
                case 8: { // first stop address
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    updateAddress();

                    mTitleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();

                            mSelectedAddressIndex = 2;

                            selectAddressMode();
                        }
                    });

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();

                            mSelectedAddressIndex = 2;

                            selectionLocation();
                        }
                    });
                    break;
                }
                case 9: { // second stop address
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    updateAddress();

                    mTitleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();

                            mSelectedAddressIndex = 3;

                            selectAddressMode();
                        }
                    });

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();

                            mSelectedAddressIndex = 3;

                            selectionLocation();
                        }
                    });
                    break;
                }
                case 10: { // third stop address
                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    updateAddress();

                    mTitleTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();

                            mSelectedAddressIndex = 4;

                            selectAddressMode();
                        }
                    });

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();
                            mCalloutError.hide();

                            mSelectedAddressIndex = 4;

                            selectionLocation();
                        }
                    });
                    break;
                }
                case 37: {
                    mTitleTextView.setText("Points:");
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                    }

                    // Benefit values show "TBD" until the trip is completed.
                    if ((mTrip != null) && (mTrip.isCompleted())) {
                        mTextViewButton.setText(Format.get().points(mTrip.getPoints()));
                    } else {
                        mTextViewButton.setText("TBD");
                    }

                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();

                            explainPoints();
                        }
                    });
                    break;
                }
                case 38: {
                    mTitleTextView.setText("Miles:");
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                    }

                    if ((mTrip != null) && (mTrip.isCompleted())) {
                        mTextViewButton.setText(Format.get().miles(mTrip.getDistance()));
                    } else {
                        mTextViewButton.setText("TBD");
                    }

                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();

                            explainMiles();
                        }
                    });
                    break;
                }
                case 39: {
                    mTitleTextView.setText("Gas:");
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                    }

                    if ((mTrip != null) && (mTrip.isCompleted())) {
                        mTextViewButton.setText(Format.get().gas(mTrip.getGas()));
                    } else {
                        mTextViewButton.setText("TBD");
                    }

                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();

                            explainGas();
                        }
                    });
                    break;
                }
                case 40: {
                    mTitleTextView.setText("Savings:");
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                    }

                    if ((mTrip != null) && (mTrip.isCompleted())) {
                        mTextViewButton.setText(Format.get().moneyDollarsCents(mTrip.getSavings()));
                    } else {
                        mTextViewButton.setText("TBD");
                    }

                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();

                            explainSavings();
                        }
                    });
                    break;
                }
                case 41: {
                    mTitleTextView.setText("Calories:");
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                    }

                    if ((mTrip != null) && (mTrip.isCompleted())) {
                        mTextViewButton.setText(Format.get().calories(mTrip.getCalories()));
                    } else {
                        mTextViewButton.setText("TBD");
                    }

                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();

                            explainCalories();
                        }
                    });
                    break;
                }
                case 42: {
                    mTitleTextView.setText("Emissions:");
                    if (getActivity() != null) {
                        mTextViewButton.setTextColor(getActivity().getResources().getColor(R.color.colorPrimary));
                    }

                    if ((mTrip != null) && (mTrip.isCompleted())) {
                        mTextViewButton.setText(Format.get().emissions(mTrip.getEmissions()));
                    } else {
                        mTextViewButton.setText("TBD");
                    }

                    configureRouteTitle(mTitleTextView);
                    configureButtonPadding(mTextViewButton);

                    mTextViewButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            closeKeyboard();
                            clearFormFocus();

                            explainEmissions();
                        }
                    });
                    break;
                }
                default:
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);

            mListItem = listItem;
        }

        private void updateAddress() {

            switch (mListItem) {
                case 6: {
                    updateAddressButton(0);
                    break;
                }
                case 7: {
                    updateAddressButton(1);
                    break;
                }
                case 8: {
                    updateAddressButton(2);
                    break;
                }
                case 9: {
                    updateAddressButton(3);
                    break;
                }
                case 10: {
                    updateAddressButton(4);
                    break;
                }
                default:
            }
        }

        /**
         * Applies only to multimode trips while editing; the picked mode goes to the leg that
         * starts at this address. The dialog is built once, and its handler reads
         * mSelectedAddressIndex at click time, so one dialog serves every address row.
         */
        private void selectAddressMode() {

            // 14 is the multimode trip mode
            if (mSelectedMode.getMode() == 14) {
                if (mCanEdit) {

                    if ((mSelectMultiModeForAddressDialog == null) && (getActivity() != null)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_mode_selection,
                                mRecyclerView, false);

                        TextView walkTextView = (TextView) view.findViewById(R.id.walk_text_view);
                        TextView bikeTextView = (TextView) view.findViewById(R.id.bike_text_view);
                        TextView transitTextView = (TextView) view.findViewById(R.id.transit_text_view);
                        TextView rideshareTextView = (TextView) view.findViewById(R.id.rideshare_text_view);
                        TextView scooterTextView = (TextView) view.findViewById(R.id.scooter_text_view);
                        TextView driveAloneTextView = (TextView) view.findViewById(R.id.drive_alone_text_view);

                        ImageView walkImageView = (ImageView) view.findViewById(R.id.walk_image_view);
                        ImageView bikeImageView = (ImageView) view.findViewById(R.id.bike_image_view);
                        ImageView transitImageView = (ImageView) view.findViewById(R.id.transit_image_view);
                        ImageView rideshareImageView = (ImageView) view.findViewById(R.id.rideshare_image_view);
                        ImageView scooterImageView = (ImageView) view.findViewById(R.id.scooter_image_view);
                        ImageView driveAloneImageView = (ImageView) view.findViewById(R.id.drive_alone_image_view);

                        walkTextView.setText("walk");
                        bikeTextView.setText("bike");
                        transitTextView.setText("transit");
                        rideshareTextView.setText("rideshare");
                        scooterTextView.setText("scooter");
                        driveAloneTextView.setText("drive alone");

                        walkTextView.setTag(TripModes.get().getWalk(getActivity()));
                        bikeTextView.setTag(TripModes.get().getBike(getActivity()));
                        transitTextView.setTag(TripModes.get().getTransit(getActivity()));
                        rideshareTextView.setTag(TripModes.get().getRideshare(getActivity()));
                        scooterTextView.setTag(TripModes.get().getScooter(getActivity()));
                        driveAloneTextView.setTag(TripModes.get().getDriveAlone(getActivity()));
                        walkImageView.setTag(TripModes.get().getWalk(getActivity()));
                        bikeImageView.setTag(TripModes.get().getBike(getActivity()));
                        transitImageView.setTag(TripModes.get().getTransit(getActivity()));
                        rideshareImageView.setTag(TripModes.get().getRideshare(getActivity()));
                        scooterImageView.setTag(TripModes.get().getScooter(getActivity()));
                        driveAloneImageView.setTag(TripModes.get().getDriveAlone(getActivity()));

                        View.OnClickListener onClickListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Object mode = view.getTag();

                                if (mode instanceof TripMode) {
                                    TripMode tripMode = (TripMode) mode;

                                    // The last address (index 4) has no leg slot, so a pick there
                                    // changes nothing.
                                    if (mSelectedAddressIndex < mSelectedMulitmodeModes.size()) {
                                        mSelectedMulitmodeModes.set(mSelectedAddressIndex, tripMode);
                                    }

                                    updateMap();
                                }

                                mSelectMultiModeForAddressDialog.hide();

                                updateSectionsAndTitlesAndAnimate(true);
                            }
                        };

                        walkTextView.setOnClickListener(onClickListener);
                        bikeTextView.setOnClickListener(onClickListener);
                        transitTextView.setOnClickListener(onClickListener);
                        rideshareTextView.setOnClickListener(onClickListener);
                        scooterTextView.setOnClickListener(onClickListener);
                        driveAloneTextView.setOnClickListener(onClickListener);
                        walkImageView.setOnClickListener(onClickListener);
                        bikeImageView.setOnClickListener(onClickListener);
                        transitImageView.setOnClickListener(onClickListener);
                        rideshareImageView.setOnClickListener(onClickListener);
                        scooterImageView.setOnClickListener(onClickListener);
                        driveAloneImageView.setOnClickListener(onClickListener);

                        if (!Branding.get(getActivity()).isDriveAlone()) {
                            driveAloneTextView.setVisibility(View.GONE);
                            driveAloneImageView.setVisibility(View.GONE);
                        }

                        builder.setTitle("Select Mode");
                        builder.setView(view);
                        builder.setPositiveButton(android.R.string.cancel, null);

                        mSelectMultiModeForAddressDialog = builder.create();
                    }

                    mSelectMultiModeForAddressDialog.show();
                }
            }
        }

        /**
         * Multimode titles show the leg icon. The row at index mSelectedModes is the final stop:
         * it gets the plain "Stop" label and is black and not clickable, since no leg starts
         * there. Example: with 2 legs that is index 2, and with 4 legs index 4. Single-mode titles
         * are always black and not clickable.
         */
        private void updateAddressButton(int index) {
            boolean colorPrimary = true;

            if ((index < mSelectedLocations.size()) && (getActivity() != null)) {
                Location selectedLocation = mSelectedLocations.get(index);

                updateTextViewButton(getTextViewButton(),
                        (selectedLocation != null) ? mSelectedLocations.get(index).formattedDescription() : null,
                        "enter address");

                // 14 is the multimode trip mode
                if (mSelectedMode.getMode() == 14) {

                    switch (index) {
                        case 0: {
                            getTitleTextView().setText(addressModeLabel("Start",
                                    mSelectedMulitmodeModes.get(index).getIcon()),
                                    TextView.BufferType.SPANNABLE);
                            break;
                        }
                        case 1: {
                            getTitleTextView().setText(addressModeLabel("then",
                                    mSelectedMulitmodeModes.get(index).getIcon()), TextView.BufferType.SPANNABLE);
                            break;
                        }
                        case 2:
                        case 3: {

                            if (mSelectedModes == index) {
                                getTitleTextView().setText("Stop  @:");
                                colorPrimary = false;
                            } else {
                                getTitleTextView().setText(addressModeLabel("then",
                                        mSelectedMulitmodeModes.get(index).getIcon()), TextView.BufferType.SPANNABLE);
                            }
                            break;
                        }
                        case 4: {
                            getTitleTextView().setText("Stop  @:");

                            colorPrimary = false;
                            break;
                        }
                        default:
                    }
                } else {

                    switch (index) {
                        case 0: {
                            getTitleTextView().setText("Origin:");
                            colorPrimary = false;
                            break;
                        }
                        case 1: {
                            getTitleTextView().setText("Destination:");
                            colorPrimary = false;
                            break;
                        }
                        default:
                            colorPrimary = false;
                    }
                }

                getTitleTextView().setTextColor(getActivity().getResources().getColor(colorPrimary ?
                        R.color.colorPrimary : R.color.colorBlack));
                getTitleTextView().setClickable(colorPrimary);
            }
        }

        private SpannableStringBuilder addressModeLabel(String action, Drawable image) {
            final String TEXT_TO_REPLACE = "@";
            String replaceTest = action + "     " + TEXT_TO_REPLACE + ":";

            int imageSize = (int) Device.scaledDimension(20.0f);
            image.setBounds(0, 0, imageSize, imageSize);

            SpannableStringBuilder spannable = new SpannableStringBuilder(replaceTest);

            // The icon takes the place of the third space after the action text
            int start = action.length() + 2;
            spannable.setSpan(new ImageSpan(image, ImageSpan.ALIGN_BOTTOM), start, start + 1, Spanned
                    .SPAN_INCLUSIVE_INCLUSIVE);

            return spannable;
        }
    }

    /** Button ViewHolder **/
    private class ButtonViewHolder extends RecordTripViewHolder
    {
        private Button mButton;

        private int mListItem;

        /**
         * updateLayout runs before the click setup, so the record button says "Record" when
         * recording on a date and "Save" otherwise.
         */
        private ButtonViewHolder(LayoutInflater inflater, ViewGroup viewGroup, int listItem)
        {
            super(inflater, viewGroup, R.layout.list_item_button);

            mListItem = listItem;

            mButton = itemView.findViewById(R.id.button);

            itemView.setClickable(false);
            mButton.setClickable(true);

            updateLayout();

            switch (listItem)
            {
                case 33:
                    if (getActivity() != null)
                    {
                        mButton.setBackgroundColor(getActivity().getResources().getColor(R.color.colorSecondary));
                        mButton.setTextColor(getActivity().getResources().getColor(R.color.colorWhite));
                    }
                    mButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            closeKeyboard();
                            clearFormFocus();
                            checkToRecordOrSave();
                        }
                    });
                    break;
                case 34:
                    mButton.setText("Edit");
                    if (getActivity() != null)
                    {
                        mButton.setBackgroundColor(getActivity().getResources().getColor(R.color.colorPrimary));
                        mButton.setTextColor(getActivity().getResources().getColor(R.color.colorWhite));
                    }
                    mButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            closeKeyboard();
                            clearFormFocus();
                            // Edit makes the whole form editable. Every existing holder refreshes
                            // to show its input control, and the rebuilt row list then adds the
                            // address and record rows.
                            mCanEdit = true;
                            if (mSavedProfilesView != null) { mSavedProfilesView.updateLayout(); }
                            if (mModeView != null) { mModeView.updateLayout(); }
                            if (mDepartDateView != null) { mDepartDateView.updateLayout(); }
                            if (mReturnDateView != null) { mReturnDateView.updateLayout(); }
                            if (mTravelersView != null) { mTravelersView.updateLayout(); }
                            if (mMembersView != null) { mMembersView.updateLayout(); }
                            if (mStartingDateView != null) { mStartingDateView.updateLayout(); }
                            if (mModesView != null) { mModesView.updateLayout(); }
                            if (mCommutingView != null) { mCommutingView.updateLayout(); }
                            if (mRoundTripView != null) { mRoundTripView.updateLayout(); }
                            if (mRecordWeeklyView != null) { mRecordWeeklyView.updateLayout(); }
                            if (mDidDriveView != null) { mDidDriveView.updateLayout(); }
                            if (mSaveProfileView != null) { mSaveProfileView.updateLayout(); }
                            if (mDaysHoursView != null) { mDaysHoursView.updateLayout(); }
                            if (mDaysDriversView != null) { mDaysDriversView.updateLayout(); }
                            if (mTripNameView != null) { mTripNameView.updateLayout(); }
                            if (mRecordButtonView != null) { mRecordButtonView.updateLayout(); }
                            updateSectionsAndTitlesAndAnimate(false);
                        }
                    });
                    break;
                case 35:
                    mButton.setText("Delete");
                    if (getActivity() != null)
                    {
                        mButton.setBackgroundColor(getActivity().getResources().getColor(R.color.colorRed));
                        mButton.setTextColor(getActivity().getResources().getColor(R.color.colorWhite));
                    }
                    mButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view)
                        {
                            closeKeyboard();
                            clearFormFocus();
                            deleteTripOrProfile();
                        }
                    });
                    break;
            }
        }

        /** Private Bind Method Stored Into View **/
        private void bind(int listItem)
        {
            super.bind(listItem);

            mListItem = listItem;
        }

        /** Method Used To Update Layout Upon Changes To Present Fragment **/
        private void updateLayout()
        {
            switch (mListItem)
            {
                case 33:
                    mButton.setText(mDate != null ? "Record" : "Save");
                    break;
            }
        }
    }



    // day - driver view holder

    private class DaysDriversViewHolder extends RecordTripViewHolder {

        private int mListItem;

        private ConstraintLayout mConstraintLayout;

        private TextView mTitleTextView;
        private TextView mStatusTextView;
        private ConstraintLayout mSwitchesConstraintLayout;
        private List<Switch> mDaySwitches;
        private List<TextView> mDayTextViews;
        private TabStopSpan mTabStopSpan;

        public TextView getTitleTextView() {
            return mTitleTextView;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        public ConstraintLayout getSwitchesConstraintLayout() {
            return mSwitchesConstraintLayout;
        }

        /**
         * Seven switches and seven driver labels, Sunday to Saturday, each tagged with its index.
         * Switching a day updates mSelectedDays, and tapping a label opens the driver choice for
         * that day.
         */
        private DaysDriversViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_days_drivers);

            mListItem = listItem;

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            mSwitchesConstraintLayout = itemView.findViewById(R.id.switches_layout);

            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mStatusTextView = itemView.findViewById(R.id.status_textview);

            mDaySwitches = new ArrayList<>();
            mDaySwitches.add((Switch) itemView.findViewById(R.id.sun_switch));
            mDaySwitches.add((Switch) itemView.findViewById(R.id.mon_switch));
            mDaySwitches.add((Switch) itemView.findViewById(R.id.tue_switch));
            mDaySwitches.add((Switch) itemView.findViewById(R.id.wed_switch));
            mDaySwitches.add((Switch) itemView.findViewById(R.id.thu_switch));
            mDaySwitches.add((Switch) itemView.findViewById(R.id.fri_switch));
            mDaySwitches.add((Switch) itemView.findViewById(R.id.sat_switch));

            mDayTextViews = new ArrayList<>();
            mDayTextViews.add((TextView) itemView.findViewById(R.id.sun_button));
            mDayTextViews.add((TextView) itemView.findViewById(R.id.mon_button));
            mDayTextViews.add((TextView) itemView.findViewById(R.id.tue_button));
            mDayTextViews.add((TextView) itemView.findViewById(R.id.wed_button));
            mDayTextViews.add((TextView) itemView.findViewById(R.id.thu_button));
            mDayTextViews.add((TextView) itemView.findViewById(R.id.fri_button));
            mDayTextViews.add((TextView) itemView.findViewById(R.id.sat_button));

            configureDetailsTitle(mTitleTextView);

            updateLayout();

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);

            for (int i = 0; i < mDaySwitches.size(); i++) {
                Switch daySwitch = mDaySwitches.get(i);
                daySwitch.setText("");
                daySwitch.setClickable(true);
                daySwitch.setTag(i);

                daySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        closeKeyboard();
                        clearFormFocus();

                        Object tagObject = buttonView.getTag();
                        if(tagObject instanceof Integer) {
                            int day = (int) tagObject;
                            mSelectedDays.set(day, isChecked);

                            updateLayout();
                        }
                    }

                });
            }

            for (int i = 0; i < mDayTextViews.size(); i++) {
                TextView daytextView = mDayTextViews.get(i);
                daytextView.setClickable(true);
                daytextView.setTag(i);

                daytextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeKeyboard();
                        clearFormFocus();

                        Object tagObject = view.getTag();
                        if (tagObject instanceof Integer) {
                            mSelectedDayDriverIndex = (int) tagObject;
                            showDayDriverOptionsDialog();
                        }
                    }
                });
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);

            mListItem = listItem;
        }

        private void updateLayout() {
            boolean includeRideshare = ridesharingInvolved();
            mTitleTextView.setText(includeRideshare ? "Days/drivers:" : "Days:");

            for (int i = 0; i < 7; i++) {
                Switch daySwitch = mDaySwitches.get(i);
                TextView dayTextView = mDayTextViews.get(i);

                boolean switchIsChecked = mSelectedDays.get(i);
                daySwitch.setChecked(switchIsChecked);

                // Driver labels show only for checked days when carpooling. INVISIBLE keeps the
                // row height unchanged.
                if (switchIsChecked && includeRideshare) {
                    dayTextView.setVisibility(View.VISIBLE);

                    // driver codes: 0 = alternate, 1 = I drive, 2 = they drive
                    int driverTag = mSelectedDrivers.get(i);
                    switch(driverTag) {
                        case 0:
                            dayTextView.setText("–  alternate");
                            break;
                        case 1:
                            dayTextView.setText("–  I drive");
                            break;
                        case 2:
                            dayTextView.setText("–  they drive");
                            break;
                        default:
                            dayTextView.setText("");
                            break;
                    }

                } else {
                    dayTextView.setVisibility(View.INVISIBLE);
                }
            }

            if(mCanEdit) {
                mSwitchesConstraintLayout.setVisibility(View.VISIBLE);
                mStatusTextView.setVisibility(View.GONE);
            } else {
                // Read-only text. Carpool profiles list one day per line with its driver, aligned
                // by a 25-unit tab stop. Otherwise the days are compact: one day shows its full
                // name, two use the "Sun & Mon" form, six use one letter each, seven show
                // "Everyday", and other counts use two letters joined by "-". For one and seven
                // days the break leaves the loop, since one label covers them all.
                if(mTripProfile != null && mTripProfile.getRecurrence() != null) {
                    StringBuilder builder = new StringBuilder();
                    for(int i = 0; i < mTripProfile.getRecurrence().getDays().size(); i++) {
                        int day = mTripProfile.getRecurrence().getDays().get(i);
                        if(includeRideshare) {
                            // one line per day: two-letter day, tab, driver
                            builder.append(Calendar.get().dayOfWeek2Letter(day));
                            if(i < mTripProfile.getRecurrence().getDrivers().size()) {
                                String driverString = "";
                                int driverCode = mTripProfile.getRecurrence().getDrivers().get(i);
                                switch (driverCode) {
                                    case 0:
                                        driverString = "alternate";
                                        break;
                                    case 1:
                                        driverString = "I drive";
                                        break;
                                    case 2:
                                        driverString = "they drive";
                                        break;
                                    default:
                                        break;
                                }
                                builder.append("\t -  " + driverString);
                                if (i < mTripProfile.getRecurrence().getDrivers().size() - 1) {
                                    builder.append("\n");
                                }
                            }
                        } else {
                            // day format depends on how many days are selected
                            boolean finished = false;
                            switch (mTripProfile.getRecurrence().getDays().size()) {
                                case 1:
                                    // full day name
                                    builder.append(Calendar.get().dayOfWeek(day));
                                    finished = true;
                                    break;
                                case 2:
                                    //Sun & Mon
                                    builder.append(Calendar.get().dayOfWeek3Letter(day));
                                    if (i < mTripProfile.getRecurrence().getDays().size() - 1) {
                                        builder.append(" & ");
                                    }
                                    break;
                                case 6:
                                    // one-letter days joined with "-"
                                    builder.append(Calendar.get().dayOfWeek1Letter(day));
                                    if (i < mTripProfile.getRecurrence().getDays().size() - 1) {
                                        builder.append("-");
                                    }
                                    break;
                                case 7:
                                    builder.append("Everyday");
                                    finished = true;
                                    break;
                                default:
                                    // two-letter days joined with "-"
                                    builder.append(Calendar.get().dayOfWeek2Letter(day));
                                    if (i < mTripProfile.getRecurrence().getDays().size() - 1) {
                                        builder.append("-");
                                    }
                                    break;
                            }
                            if(finished) {
                                break;
                            }
                        }
                    }
                    SpannableString spannableString = new SpannableString(builder.toString());
                    if(mTabStopSpan == null) {
                        mTabStopSpan = new TabStopSpan.Standard((int) Device.scaledDimension(25));
                    }
                    spannableString.setSpan(mTabStopSpan, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mStatusTextView.setText(spannableString);
                }
                mSwitchesConstraintLayout.setVisibility(View.GONE);
                mStatusTextView.setVisibility(View.VISIBLE);
            }
        }

    }








    // rideshare members view holder

    private class RideshareMembersViewHolder extends RecordTripViewHolder {

        private ConstraintLayout mConstraintLayout;
        private TextView mTitleTextView;
        private List<BaseTextViewButton> mNameTextViewButtons;

        public TextView getTitleTextView() {
            return mTitleTextView;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        /**
         * Fourteen name buttons, one per possible other traveler, each tagged with its index.
         */
        private RideshareMembersViewHolder(LayoutInflater inflater, ViewGroup parent, int listItem) {
            super(inflater, parent, R.layout.list_item_rideshare_members);

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mNameTextViewButtons = new ArrayList<>();
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview1));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview2));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview3));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview4));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview5));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview6));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview7));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview8));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview9));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview10));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview11));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview12));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview13));
            mNameTextViewButtons.add((BaseTextViewButton) itemView.findViewById(R.id.name_textview14));

            configureDetailsTitle(mTitleTextView);

            mTitleTextView.setText("Members:");

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);

            for(int i = 0; i < mNameTextViewButtons.size(); i++) {
                BaseTextViewButton nameTextViewButton = mNameTextViewButtons.get(i);

                configureButtonPadding(nameTextViewButton);

                nameTextViewButton.setClickable(true);
                nameTextViewButton.setTag(i);

                updateLayout();

                nameTextViewButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        closeKeyboard();
                        clearFormFocus();

                        Object tagObject = view.getTag();
                        if (tagObject instanceof Integer) {
                            int index = (int) tagObject;
                            // A tap on a slot past the last member opens the member picker, and
                            // mSelectedMemberIndex records which slot it was for changedMembers. A
                            // tap on an existing member opens its options sheet while editing, or
                            // goes straight to its details while viewing.
                            if (mSelectedMembers == null || mSelectedMembers.size() <= 0 || index >= mSelectedMembers.size()) {
                                mSelectedMemberIndex = index;
                                SelectMemberFragment selectMemberFragment = SelectMemberFragment.newInstance(false, false, true, mSelectedMembers);
                                BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
                                if (bottomNavActivity != null) {
                                    bottomNavActivity.changeFragment(selectMemberFragment);
                                }
                            } else {
                                mSelectedMember = mSelectedMembers.get(index);
                                if (mCanEdit) {
                                    showMemberOptionsDialog();
                                } else {
                                    viewMemberDetails();
                                }
                            }
                        }
                    }

                });
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
        }

        /**
         * Button i shows when it holds a member, or when it is the one blank slot after the last
         * member while editing, and only if i is below the traveler count. Example: 3 travelers, 1
         * member and editing show buttons 0 and 1.
         */
        private void updateLayout() {
            for(int i = 0; i < mNameTextViewButtons.size(); i++) {
                BaseTextViewButton nameTextViewButton = mNameTextViewButtons.get(i);

                String name = "";
                if(mSelectedMembers == null) {
                    if(i == 0) {
                        nameTextViewButton.setVisibility(View.VISIBLE);
                    } else {
                        nameTextViewButton.setVisibility(View.GONE);
                    }
                } else {
                    if(i < mSelectedMembers.size()) {
                        name = mSelectedMembers.get(i).getFullname();
                    }

                    if(i < mSelectedMembers.size() || (i == mSelectedMembers.size() && mCanEdit)) {
                        if(i < mSelectedTravelers) {
                            nameTextViewButton.setVisibility(View.VISIBLE);
                        } else {
                            nameTextViewButton.setVisibility(View.GONE);
                        }
                    } else {
                        nameTextViewButton.setVisibility(View.GONE);
                    }
                }

                updateTextViewButton(nameTextViewButton, name, "enter name");
            }
        }

    }

    //---- DaysHoursViewHolder -----------------------------------------------------------------//

    private class DaysHoursViewHolder extends RecordTripViewHolder {

        private int mListItem;

        private ConstraintLayout mConstraintLayout;
        private ConstraintLayout mConstraintLayout440;
        private ConstraintLayout mConstraintLayout980;
        private TextView mTitleTextView;
        private TextView mStatusTextView;
        private RadioGroup mRadioGroup;
        private RadioButton mRadioButton1;
        private RadioButton mRadioButton2;
        private List<ConstraintLayout> m440SelectDateLayouts;
        private List<ConstraintLayout> m980SelectDateLayouts;

        private int mPrimaryColor;

        private boolean mIsTripProfile;
        private List<TextView> m440DateTextViews;
        private List<ImageView> m440CheckImageViews;
        private List<TextView> m980DateTextViews;
        private List<ImageView> m980CheckImageViews;
        private List<Date> mDates;

        private boolean mForceSelection;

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

        /**
         * Compressed-week schedule. Choice 3 is the 4/40 layout with seven day cells, and choice 4
         * the 9/80 layout with fourteen cells over two weeks. Profiles show checkmarks only, and
         * dated entries also show each cell's date.
         */
        private DaysHoursViewHolder(LayoutInflater layoutInflater,
                                    ViewGroup parent,
                                    int listItem) {
            super(layoutInflater, parent, R.layout.list_item_comp_days_hours);

            mListItem = listItem;

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            mConstraintLayout440 = itemView.findViewById(R.id.layout_440);
            mConstraintLayout980 = itemView.findViewById(R.id.layout_980);
            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mStatusTextView = itemView.findViewById(R.id.status_textview);
            mRadioGroup = itemView.findViewById(R.id.radio_group);
            mRadioButton1 = itemView.findViewById(R.id.radio_button1);
            mRadioButton2 = itemView.findViewById(R.id.radio_button2);

            m440SelectDateLayouts = new ArrayList<>();
            m440SelectDateLayouts.add(itemView.findViewById(R.id.sun_layout_440));
            m440SelectDateLayouts.add(itemView.findViewById(R.id.mon_layout_440));
            m440SelectDateLayouts.add(itemView.findViewById(R.id.tue_layout_440));
            m440SelectDateLayouts.add(itemView.findViewById(R.id.wed_layout_440));
            m440SelectDateLayouts.add(itemView.findViewById(R.id.thu_layout_440));
            m440SelectDateLayouts.add(itemView.findViewById(R.id.fri_layout_440));
            m440SelectDateLayouts.add(itemView.findViewById(R.id.sat_layout_440));

            m980SelectDateLayouts = new ArrayList<>();
            m980SelectDateLayouts.add(itemView.findViewById(R.id.sun_layout_980_1));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.mon_layout_980_1));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.tue_layout_980_1));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.wed_layout_980_1));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.thu_layout_980_1));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.fri_layout_980_1));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.sat_layout_980_1));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.sun_layout_980_2));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.mon_layout_980_2));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.tue_layout_980_2));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.wed_layout_980_2));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.thu_layout_980_2));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.fri_layout_980_2));
            m980SelectDateLayouts.add(itemView.findViewById(R.id.sat_layout_980_2));

            itemView.setClickable(false);

            mRadioGroup.setClickable(false);
            mRadioButton1.setClickable(true);
            mRadioButton2.setClickable(true);

            BorderTextView title440 = itemView.findViewById(R.id.title_440);
            title440.strokeEdges(true, true, true, true);

            BorderTextView title980 = itemView.findViewById(R.id.title_980);
            title980.strokeEdges(true, true, true, true);

            BorderTextView week1980 = itemView.findViewById(R.id.week1_980);
            week1980.strokeEdges(false, false, true, true);

            BorderTextView week2980 = itemView.findViewById(R.id.week2_980);
            week2980.strokeEdges(false, false, true, true);

            mPrimaryColor = ResourcesCompat.getColor(getResources(),
                                                     R.color.colorPrimary,
                                                     null);

            // The entry counts as a profile when one is being edited, or when there is neither a
            // trip nor a date.
            mIsTripProfile = mTripProfile != null || (mTrip == null && mDate == null);

            m440DateTextViews = new ArrayList<>();
            m440CheckImageViews = new ArrayList<>();
            m980DateTextViews = new ArrayList<>();
            m980CheckImageViews = new ArrayList<>();

            addImageAndTextViews(m440SelectDateLayouts,
                                 m440CheckImageViews,
                                 m440DateTextViews,
                                 (int)Device.scaledDimension(50));
            addImageAndTextViews(m980SelectDateLayouts,
                                 m980CheckImageViews,
                                 m980DateTextViews,
                                 (int)Device.scaledDimension(12));

            if(!mIsTripProfile) {
                Date firstDate;
                int firstIndex;
                // The anchor is the saved comp day with its depart date, else the given date, else
                // today. Cell firstIndex holds the anchor and the other cells count outward by
                // days. Example: an anchor at index 3 puts index 0 three days earlier and index 10
                // seven days later. The 4/40 cells use the first seven of the fourteen dates.
                if(mSelectedDepartDate != null && mSelectedCompDay >= 0) {
                    firstDate = mSelectedDepartDate;
                    firstIndex = mSelectedCompDay;
                } else if(mDate != null) {
                    firstDate = mDate;
                    firstIndex = Calendar.get().dayOfWeekForDate(firstDate);
                } else {
                    firstDate = mToday;
                    firstIndex = Calendar.get().dayOfWeekForDate(firstDate);
                }

                mDates = new ArrayList<>();
                for(int i = 0; i < m980DateTextViews.size(); i++) {
                    if(i == firstIndex) {
                        mDates.add(firstDate);
                    } else if(i < firstIndex) {
                        mDates.add(Calendar.get().dateDaysBefore(firstIndex - i, firstDate));
                    } else if(i > firstIndex) {
                        mDates.add(Calendar.get().dateDaysAfter(i - firstIndex, firstDate));
                    }
                }

                for(int i = 0; i < m440DateTextViews.size(); i++) {
                    m440DateTextViews.get(i).setText(Format.get().dateDDMM(mDates.get(i)));
                }

                for(int i = 0; i < m980DateTextViews.size(); i++) {
                    m980DateTextViews.get(i).setText(Format.get().dateDDMM(mDates.get(i)));
                }
            }

            configureDetailsTitle(mTitleTextView);

            updateLayout();

            // updateLayout sets mForceSelection before checking a button, so a change made from
            // code passes animate = false. The flag is cleared after every change.
            mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    closeKeyboard();
                    clearFormFocus();
                    mCalloutError.hide();

                    // 3 = 4/40 schedule, 4 = 9/80 schedule
                    if (checkedId == mRadioButton1.getId()) {
                        mSelectedDaysHours = 3;
                    } else if (checkedId == mRadioButton2.getId()) {
                        mSelectedDaysHours = 4;
                    }

                    updateSectionsAndTitlesAndAnimate(!mForceSelection);

                    mForceSelection = false;
                }
            });
        }

        private void bind(int position) {
            super.bind(position);

            mListItem = position;
        }

        /**
         * Adds a checkmark and a date label to each cell at runtime. The cell's tag is its index,
         * which becomes mSelectedCompDay on tap. Both layouts share mSelectedCompDay, so a 9/80
         * index above 6 has no matching 4/40 cell.
         */
        private void addImageAndTextViews(List<ConstraintLayout> layouts,
                                          List<ImageView> imageViews,
                                          List<TextView> dateTextViews,
                                          int checkSideMargin) {

            int checkWidth = (int)Device.scaledDimension(30);
            int textViewSideMargin = (int)Device.scaledDimension(8);

            for(int i = 0; i < layouts.size(); i++) {
                final ConstraintLayout layout = layouts.get(i);
                layout.setTag(i);

                layout.setClickable(true);

                ImageView imageView = new ImageView(getActivity());
                imageView.setId(View.generateViewId());
                imageView.setLayoutParams(new ConstraintLayout.LayoutParams(checkWidth, 0));
                imageView.setImageResource(R.drawable.ic_checkmark);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
                imageView.setVisibility(View.VISIBLE);

                TextView textView = new TextView(getActivity());
                textView.setId(View.generateViewId());
                textView.setLayoutParams(new ConstraintLayout.LayoutParams(0, 0));
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setTextColor(mPrimaryColor);

                layout.addView(imageView);
                layout.addView(textView);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(layout);
                constraintSet.connect(imageView.getId(), ConstraintSet.TOP,
                                      layout.getId(), ConstraintSet.TOP, 0);
                constraintSet.connect(imageView.getId(), ConstraintSet.BOTTOM,
                                      layout.getId(), ConstraintSet.BOTTOM, 0);
                if(mIsTripProfile) {
                    constraintSet.connect(imageView.getId(), ConstraintSet.START,
                                          layout.getId(), ConstraintSet.START, 0);
                    constraintSet.connect(imageView.getId(), ConstraintSet.END,
                                          layout.getId(), ConstraintSet.END, 0);
                    textView.setVisibility(View.GONE);
                } else {
                    constraintSet.connect(imageView.getId(), ConstraintSet.START,
                                          layout.getId(), ConstraintSet.START, checkSideMargin);
                    constraintSet.connect(textView.getId(), ConstraintSet.TOP,
                                          layout.getId(), ConstraintSet.TOP, 0);
                    constraintSet.connect(textView.getId(), ConstraintSet.BOTTOM,
                                          layout.getId(), ConstraintSet.BOTTOM, 0);
                    constraintSet.connect(textView.getId(), ConstraintSet.START,
                                          imageView.getId(), ConstraintSet.END, textViewSideMargin);
                    constraintSet.connect(textView.getId(), ConstraintSet.END,
                                          layout.getId(), ConstraintSet.END, textViewSideMargin);
                }
                constraintSet.applyTo(layout);

                dateTextViews.add(textView);
                imageViews.add(imageView);

                updateCheck(mSelectedCompDay, imageViews);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Object tag = view.getTag();
                        if(tag instanceof Integer) {
                            mSelectedCompDay = (int) tag;
                            updateCheck(mSelectedCompDay, imageViews);
                        }
                    }
                });
            }
        }

        private void updateCheck(int selected, List<ImageView> imageViews) {
            for(int i = 0; i < imageViews.size(); i++) {
                ImageView imageView = imageViews.get(i);
                if(i == selected) {
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Viewing hides both schedule layouts and shows "4/40" or "9/80", taken from whichever
         * button is checked.
         */
        private void updateLayout() {
            switch(mSelectedDaysHours) {
                default: {
                    mConstraintLayout440.setVisibility(View.GONE);
                    mConstraintLayout980.setVisibility(View.GONE);
                    break;
                }

                // 4/40 schedule
                case 3: {
                    mConstraintLayout440.setVisibility(View.VISIBLE);
                    mConstraintLayout980.setVisibility(View.GONE);
                    mForceSelection = true;
                    mRadioButton1.setChecked(true);
                    break;
                }

                // 9/80 schedule
                case 4: {
                    mConstraintLayout440.setVisibility(View.GONE);
                    mConstraintLayout980.setVisibility(View.VISIBLE);
                    mForceSelection = true;
                    mRadioButton2.setChecked(true);
                    break;
                }
            }

            if(mCanEdit) {
                mStatusTextView.setVisibility(View.GONE);
                mRadioGroup.setVisibility(View.VISIBLE);
            } else {
                mStatusTextView.setVisibility(View.VISIBLE);
                mRadioGroup.setVisibility(View.GONE);
                mConstraintLayout440.setVisibility(View.GONE);
                mConstraintLayout980.setVisibility(View.GONE);
            }

            String status = "";
            if(mRadioButton1.isChecked()) {
                status = "4/40";
            } else if(mRadioButton2.isChecked()) {
                status = "9/80";
            }

            mStatusTextView.setText(status);
        }

        /**
         * Returns null without a chosen day or for a profile, which has no dates.
         * saveTripOrProfile then computes the date from the starting date.
         */
        private Date selectedDate() {
            if(mSelectedCompDay > -1 && mDates != null && mSelectedCompDay < mDates.size()) {
                return mDates.get(mSelectedCompDay);
            }
            return null;
        }

    }

    private class TitleSpinnerViewHolder extends RecordTripFragment.RecordTripViewHolder {
        private ConstraintLayout mConstraintLayout;
        private TextView mTitleTextView;
        private TextView mStatusTextView;
        private BaseSpinner mSpinner;
        private ModesSpinnerAdapter mModesSpinnerAdapter;

        private boolean mForceSelection;//When set, the next mode change is not animated; cleared after each selection
        private int mListItem;

        public BaseSpinner getSpinner() {
            return mSpinner;
        }

        public TextView getTitleTextView() {
            return mTitleTextView;
        }

        public ConstraintLayout getConstraintLayout() {
            return mConstraintLayout;
        }

        /**
         * One class for every spinner row; the row id picks the adapter and listener. Any touch on
         * the spinner hides the error callout.
         */
        private TitleSpinnerViewHolder(LayoutInflater layoutinflater, ViewGroup parent, int listItem) {
            super(layoutinflater, parent, R.layout.list_item_title_spinner_status);

            mListItem = listItem;

            mConstraintLayout = itemView.findViewById(R.id.constraint_layout);
            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mStatusTextView = itemView.findViewById(R.id.status_textview);
            mSpinner = itemView.findViewById(R.id.spinner);

            itemView.setClickable(false);
            mTitleTextView.setClickable(false);
            mSpinner.setClickable(true);
            mSpinner.setOnTouchListener(
                    new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            mSpinner.performClick();

                            mCalloutError.hide();
                            return (false);
                        }
                    });

            switch (listItem) {
                case 3://Mode
                    mTitleTextView.setText("Mode:");
                    configureTypeTitle(mTitleTextView);

                    mModesSpinnerAdapter = new ModesSpinnerAdapter();
                    mSpinner.setAdapter(mModesSpinnerAdapter);
                    updateLayout();

                    mSpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                                    closeKeyboard();
                                    clearFormFocus();

                                    // While no mode is chosen, the spinner has a placeholder at 0
                                    // and the modes start at 1. Once a mode is chosen the
                                    // placeholder is gone and positions map straight to mModes.
                                    // Example: a first pick at position 2 selects mModes[1].
                                    if (mSpinner.userMadeSelection() == true) {
                                        if (mSelectedMode == null) {
                                            if (position > 0) {
                                                mSelectedMode = mModes.get(position - 1);
                                            }
                                        } else {
                                            mSelectedMode = mModes.get(position);
                                        }

                                        if (mSelectedMode != null) {
                                            //These modes need an organization location
                                            if (Locations.get().haveOrganizationLocation() == false
                                                    && (mSelectedMode.getMode() == 8
                                                    || mSelectedMode.getMode() == 12
                                                    || mSelectedMode.getMode() == 15)) {

                                                // Modes 8, 12 and 15 need an organization location.
                                                // Without one the choice is undone and the spinner
                                                // goes back to position 0.
                                                if (mSelectedMode.getMode() == 15) {
                                                    showOrgRequiredForBrownBagDialog();
                                                } else {
                                                    showOrgRequiredForTelecommuteCompWeekDialog();
                                                }

                                                mSelectedMode = null;
                                                mModeView.getSpinner().setSelection(0);
                                            } else {
                                                updateSectionsAndTitlesAndAnimate(!mForceSelection);

                                                if (mSelectedMode != null) {
                                                    updateMap();
                                                }
                                            }
                                        }
                                    }

                                    mForceSelection = false;
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                    break;

                case 2://Saved profiles
                    mTitleTextView.setText("New/saved?");
                    configureTypeTitle(mTitleTextView);
                    mSpinner.setAdapter(new SavedProfilesSpinnerAdapter());
                    updateLayout();
                    mSpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                    closeKeyboard();
                                    clearFormFocus();

                                    if (mSpinner.userMadeSelection() == true) {
                                        // Position 0 is "new trip", and profile p sits at position
                                        // p + 1. A picked profile is fetched in full and fills the
                                        // form through onGotTripProfileMessage.
                                        if (position > 0) {
                                            TripProfileListing tripProfileListing = TripProfiles.get().getProfiles().get(position - 1);

                                            //These modes need an organization location
                                            if (Locations.get().haveOrganizationLocation() == false
                                                    && (tripProfileListing.getMode() == 8
                                                    || tripProfileListing.getMode() == 12
                                                    || tripProfileListing.getMode() == 15)) {

                                                if (tripProfileListing.getMode() == 15) {
                                                    showOrgRequiredForBrownBagDialog();
                                                } else {
                                                    showOrgRequiredForTelecommuteCompWeekDialog();
                                                }

                                                mSelectedSavedProfile = null;
                                                mSavedProfilesView.getSpinner().setSelection(0);
                                            } else {
                                                mSelectedSavedProfile = new TripProfile();
                                                mSelectedSavedProfile.setTripProfileId(tripProfileListing.getTripProfileId());
                                                mSelectedSavedProfile.setName(tripProfileListing.getName());

                                                mSystemActivityDialog.showLoading(false);
                                                mSelectedSavedProfile.fetchTripProfile(getActivity());
                                            }
                                        }
                                    }

                                    mForceSelection = false;
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                    break;

                case 16://Depart date
                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new DateSpinnerAdapter());
                    updateLayout();

                    mSpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                                    closeKeyboard();
                                    clearFormFocus();

                                    if (mSpinner.userMadeSelection() == true && position < mAllowableTripDates.size()) {
                                        mSelectedDepartDate = mAllowableTripDates.get(position);

                                        // Changing the depart date moves the return date to the
                                        // same day.
                                        mSelectedReturnDate = new Date(mSelectedDepartDate.getTime());
                                        if (mReturnDateView != null) {
                                            mReturnDateView.updateLayout();
                                        }
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                    break;

                case 18://Return date
                    mTitleTextView.setText("Return date:");
                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new DateSpinnerAdapter());
                    updateLayout();

                    mSpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                                    closeKeyboard();
                                    clearFormFocus();

                                    if (mSpinner.userMadeSelection() == true && position < mAllowableTripDates.size()) {
                                        mSelectedReturnDate = mAllowableTripDates.get(position);
                                        if (mReturnDateView != null) {
                                            mReturnDateView.updateLayout();
                                        }

                                        // A return date earlier than the depart date pulls the
                                        // depart date back to it.
                                        if (mSelectedDepartDate == null || mSelectedDepartDate.getTime() > mSelectedReturnDate.getTime()) {
                                            mSelectedDepartDate = new Date(mSelectedReturnDate.getTime());
                                            if (mDepartDateView != null) {
                                                mDepartDateView.updateLayout();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                    break;

                case 17://Depart time
                    mTitleTextView.setText("Depart time:");

                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new TimeSpinnerAdapter());
                    updateLayout();

                    mSpinner.setOnTouchListener(
                            new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent event) {
                                    mSpinner.performClick();

                                    mCalloutError.hide();

                                    // The first touch with no time chosen picks 7:30 (450 minutes)
                                    // instead of opening the list, and consumes the touch. Later
                                    // touches open the list as usual.
                                    if (mSelectedDepartTime == null) {
                                        hideSpinnerDropDown(mSpinner);

                                        for (TripTime tripTime : mTripTimes) {
                                            if (tripTime.getTime() == 7 * 60 + 30) {//7:30a
                                                mSelectedDepartTime = tripTime;
                                                selectSpinnerViewTime(mTripTimes, mSelectedDepartTime);
                                                updateStatus(null, mSelectedDepartTime);

                                                break;
                                            }
                                        }
                                        return (true);
                                    }

                                    return (false);
                                }
                            });
                    mSpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                                    closeKeyboard();
                                    clearFormFocus();

                                    if (mSpinner.userMadeSelection() == true && position < mTripTimes.size()) {
                                        mSelectedDepartTime = mTripTimes.get(position);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                    break;

                case 19://Return time
                    mTitleTextView.setText("Return time:");

                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new TimeSpinnerAdapter());
                    updateLayout();

                    mSpinner.setOnTouchListener(
                            new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent event) {
                                    mSpinner.performClick();

                                    mCalloutError.hide();

                                    // The first touch with no return time picks 16:00 (960
                                    // minutes) instead of opening the list.
                                    if (mSelectedReturnTime == null) {
                                        hideSpinnerDropDown(mSpinner);

                                        for (TripTime tripTime : mTripTimes) {
                                            if (tripTime.getTime() == 16 * 60) {//4:00p
                                                mSelectedReturnTime = tripTime;
                                                selectSpinnerViewTime(mTripTimes, mSelectedReturnTime);
                                                updateStatus(null, mSelectedReturnTime);

                                                break;
                                            }
                                        }
                                        return (true);
                                    }

                                    return (false);
                                }
                            });
                    mSpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                                    closeKeyboard();
                                    clearFormFocus();

                                    if (mSpinner.userMadeSelection() == true && position < mTripTimes.size()) {
                                        mSelectedReturnTime = mTripTimes.get(position);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                    break;

                case 20://Travelers
                    mTitleTextView.setText("Travelers:");

                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new TravelersSpinnerAdapter());
                    updateLayout();

                    mSpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                                    closeKeyboard();
                                    clearFormFocus();

                                    if (mSpinner.userMadeSelection() == true) {
                                        // Position p means "you + (p + 1)".
                                        mSelectedTravelers = position + 1;

                                        if (mMembersView != null) {
                                            mMembersView.updateLayout();
                                        }
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                    break;

                case 26://Starting date
                    mTitleTextView.setText("Starting on:");

                    configureDetailsTitle(mTitleTextView);
                    mSpinner.setAdapter(new DateSpinnerAdapter());
                    updateLayout();

                    mSpinner.setOnItemSelectedListener(
                            new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                                    closeKeyboard();
                                    clearFormFocus();

                                    if (mSpinner.userMadeSelection() == true && position < mAllowableTripDates.size()) {
                                        mSelectedStartingDate = mAllowableTripDates.get(position);

                                        if (mStartingDateView != null) {
                                            mStartingDateView.updateLayout();
                                        }
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                    break;

                default:
                    break;
            }
        }

        private void bind(int listItem) {
            super.bind(listItem);
            mListItem = listItem;
        }

        /**
         * Selects the spinner entry for the stored value. mForceSelection is set first so the
         * listener treats the change as coming from code.
         */
        private void updateLayout() {

            switch (mListItem) {

                // Saved trip profiles.
                case 2:

                    if (mSelectedSavedProfile != null) {
                        for (int i = 0; i < TripProfiles.get().getProfiles().size(); i++) {
                            if (TripProfiles.get().getProfiles().get(i).getTripProfileId() == mSelectedSavedProfile.getTripProfileId()) {
                                mForceSelection = true;
                                getSpinner().setSelection(i);
                                break;
                            }
                        }
                    } else {
                        mForceSelection = true;
                        getSpinner().setSelection(0);
                    }

                    updateStatus(null, null);

                    break;

                // Number of travelers.
                case 20:

                    for (int i = 1; i <= mTravelers.size(); i++) {
                        if (mSelectedTravelers == i) {
                            mForceSelection = true;
                            getSpinner().setSelection(i - 1);
                            break;
                        }
                    }

                    updateStatus(null, null);

                    break;

                // Travel mode.
                case 3:

                    if (mSelectedMode != null) {
                        // The mode is matched by full name against the adapter items.
                        for (int i = 0; i < getSpinner().getCount(); i++) {
                            Object item = getSpinner().getItemAtPosition(i);
                            if (mSelectedMode.getFullName().equals(item)) {
                                mForceSelection = true;
                                getSpinner().setSelection(i);
                                mModesSpinnerAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    } else {
                        mForceSelection = true;
                        getSpinner().setSelection(0);
                    }

                    updateStatus(null, null);

                    break;

                // Starting date.
                case 26:

                    selectSpinnerViewDate(mAllowableTripDates, mSelectedStartingDate);

                    updateStatus(null, null);

                    break;

                // Depart date.
                case 16:

                    selectSpinnerViewDate(mAllowableTripDates, mSelectedDepartDate);

                    // The depart date title depends on the mode: "Week of" for compressed weeks,
                    // and "Date" for single-day modes and one-way trips.
                    switch (mSelectedMode.getMode()) {
                        case 12:
                            mTitleTextView.setText("Week of:");
                            break;
                        case 8:
                        case 15:
                            mTitleTextView.setText("Date:");
                            break;
                        default:
                            if (mSelectedRoundTrip == 2) {
                                mTitleTextView.setText("Depart date:");
                            } else {
                                mTitleTextView.setText("Date:");
                            }
                            break;
                    }

                    updateStatus(mSelectedDepartDate, null);

                    break;

                // Depart time.
                case 17:

                    selectSpinnerViewTime(mTripTimes, mSelectedDepartTime);

                    updateStatus(null, mSelectedDepartTime);

                    break;

                // Return date.
                case 18:

                    selectSpinnerViewDate(mAllowableTripDates, mSelectedReturnDate);

                    updateStatus(mSelectedReturnDate, null);

                    break;

                // Return time.
                case 19:

                    selectSpinnerViewTime(mTripTimes, mSelectedReturnTime);

                    updateStatus(null, mSelectedReturnTime);

                    break;
            }
        }

        /**
         * Read-only label shown instead of the spinner when not editing. For an imported trip
         * (method 2) being viewed, the mode name gets the source service's name appended.
         */
        private void updateStatus(Date date, TripTime time) {

            if (mListItem == 3) {
                if (mSelectedMode != null) {
                    String modeName = mSelectedMode.getFullName();
                    // Name the service a read-only trip was imported from.
                    if (mTrip != null && !mCanEdit && !(mTrip.getMethod() == 3) && mTrip.getMethod() == 2) {
                        switch (mTrip.getSource()) {
                            case 2:
                                modeName += " (Strava)";
                                break;
                            case 4:
                                modeName += " (UberPOOL)";
                                break;
                            case 5:
                                modeName += " (Lyft Shared)";
                                break;
                            case 3:
                                if (mTrip.getSourceDescription() != null && mTrip.getSourceDescription().length() > 0) {
                                    String courseDescription = mTrip.getSourceDescription().toLowerCase();
                                    if (courseDescription.contains("mywalk")) {
                                        modeName += " (MapMyWalk)";
                                    } else if (courseDescription.contains("myride")) {
                                        modeName += " (MapMyRide)";
                                    } else if (courseDescription.contains("myhike")) {
                                        modeName += " (MapMyHike)";
                                    } else if (courseDescription.contains("myrun")) {
                                        modeName += " (MapMyRun)";
                                    } else if (courseDescription.contains("myfitness")) {
                                        modeName += " (MapMyFitness)";
                                    }
                                }
                                break;
                            case 6:
                                modeName += " (Hytch)";
                                break;
                            case 8:
                                modeName += " (Love to Ride)";
                                break;
                            case 7:
                                modeName += " (Scoop)";
                                break;
                        }
                    }
                    mStatusTextView.setText(modeName);
                } else {
                    mStatusTextView.setText(mModesSpinnerAdapter.getItemSpannableString(getSpinner().getSelectedItemPosition()));
                }
            } else {
                if (date != null) {
                    mStatusTextView.setText(Format.get().dateDDMM(date));
                } else if (time != null) {
                    mStatusTextView.setText(time.getName());
                } else {
                    // Falls back to the spinner's selected item, which is cast to String.
                    mStatusTextView.setText((String) getSpinner().getSelectedItem());
                }
            }

            if (mCanEdit) {
                mSpinner.setVisibility(View.VISIBLE);
                mStatusTextView.setVisibility(View.GONE);
            } else {
                mSpinner.setVisibility(View.GONE);
                mStatusTextView.setVisibility(View.VISIBLE);
            }
        }

        private void selectSpinnerViewDate(List<Date> dates, Date selectedDate) {

            if (selectedDate != null) {
                for (int i = 0; i < dates.size(); i++) {
                    Date date = dates.get(i);
                    if (Calendar.get().dateSameAsDate(date, selectedDate)) {
                        mForceSelection = true;
                        getSpinner().setSelection(i);
                        break;
                    }
                }
            }
        }

        private void selectSpinnerViewTime(List<TripTime> times, TripTime selectedTime) {

            if (selectedTime != null) {
                for (int i = 0; i < times.size(); i++) {
                    TripTime time = times.get(i);
                    if (time.getTime() == selectedTime.getTime()) {
                        mForceSelection = true;
                        getSpinner().setSelection(i);
                        break;
                    }
                }
            }
        }

        final RecordTripFragment getOuterFragment() {
            return RecordTripFragment.this;
        }
    }

    private class TitleRadioGroupViewHolder extends RecordTripViewHolder {
        private ConstraintLayout mConstraintLayout;
        private TextView mTitleTextView;
        private TextView mStatusTextView;
        private RadioGroup mRadioGroup;
        private RadioButton mRadioButton1;
        private RadioButton mRadioButton2;
        private ImageView mImageView;

        // True while the selection is being set from code, so the change isn't animated
        private boolean mForceSelection;
        private int mListItem;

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

        /**
         * Yes/no row. Stored codes are 2 for yes (button 1), 1 for no (button 2) and 0 for
         * unanswered. Answering yes to every week also opens its explanation.
         */
        private TitleRadioGroupViewHolder(LayoutInflater inflater, ViewGroup parent, int position) {
            super(inflater, parent, R.layout.list_item_title_radiogroup_status);

            mListItem = position;

            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);

            mTitleTextView = (TextView) itemView.findViewById(R.id.title_textview);
            mStatusTextView = (TextView) itemView.findViewById(R.id.status_textview);

            mRadioGroup = (RadioGroup) itemView.findViewById(R.id.radio_group);
            mRadioButton1 = (RadioButton) itemView.findViewById(R.id.radio_button1);
            mRadioButton2 = (RadioButton) itemView.findViewById(R.id.radio_button2);

            mImageView = (ImageView) itemView.findViewById(R.id.image_view);
            mImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorGrayLight, null), PorterDuff.Mode.SRC_IN);

            itemView.setClickable(false);
            mRadioGroup.setClickable(false);

            mRadioButton1.setClickable(true);
            mRadioButton2.setClickable(true);
            mImageView.setClickable(true);

            switch (position) {
                case 14: {
                    mTitleTextView.setText("Commuting?");

                    RecordTripFragment.this.configureDetailsTitle(mTitleTextView);

                    updateLayout();

                    mRadioButton1.setText("Yes");
                    mRadioButton2.setText("No");
                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() != null) {
                                if (mCommutingInfoDialog == null) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Commuting?");
                                    builder.setMessage("Select 'Yes' if this trip is between home and work.");
                                    builder.setPositiveButton(android.R.string.ok, null);

                                    mCommutingInfoDialog = builder.create();
                                }

                                mCommutingInfoDialog.show();
                            }
                        }
                    });
                    mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int id) {
                            // Hide keyboard
                            closeKeyboard();
                            clearFormFocus();

                            mCalloutError.hide();
                            if (id == mRadioButton1.getId()) {
                                mSelectedCommuting = 2;
                            } else if (id == mRadioButton2.getId()) {
                                mSelectedCommuting = 1;
                            }
                            updateSectionsAndTitlesAndAnimate(!mForceSelection);
                            mForceSelection = false;
                        }
                    });
                    break;
                }
                case 15:
                    mTitleTextView.setText("Round trip?");

                    RecordTripFragment.this.configureDetailsTitle(mTitleTextView);

                    updateLayout();

                    mRadioButton1.setText("Yes");
                    mRadioButton2.setText("No");

                    mImageView.setVisibility(View.GONE);
                    mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int id) {
                            // Hide keyboard
                            closeKeyboard();
                            clearFormFocus();

                            mCalloutError.hide();
                            if (id == mRadioButton1.getId()) {
                                mSelectedRoundTrip = 2;
                            } else if (id == mRadioButton2.getId()) {
                                mSelectedRoundTrip = 1;
                            }
                            updateSectionsAndTitlesAndAnimate(!mForceSelection);
                            mForceSelection = false;
                        }
                    });

                    break;
                case 22:
                    mTitleTextView.setText("Every week?");

                    RecordTripFragment.this.configureDetailsTitle(mTitleTextView);

                    updateLayout();

                    mRadioButton1.setText("Yes");
                    mRadioButton2.setText("No");

                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            explainRecordWeekly();

                        }
                    });

                    mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int id) {
                            // Hide keyboard
                            closeKeyboard();
                            clearFormFocus();

                            mCalloutError.hide();
                            if (id == mRadioButton1.getId()) {
                                mSelectedRecordWeekly = 2;
                                explainRecordWeekly();

                            } else if (id == mRadioButton2.getId()) {
                                mSelectedRecordWeekly = 1;
                            }
                            updateSectionsAndTitlesAndAnimate(!mForceSelection);
                            mForceSelection = false;
                        }
                    });

                    break;
                case 23:
                    mTitleTextView.setText("You drive?");

                    RecordTripFragment.this.configureDetailsTitle(mTitleTextView);

                    updateLayout();

                    mRadioButton1.setText("Yes");
                    mRadioButton2.setText("No");

                    mImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() != null) {
                                if (mDidDriveInfoDialog == null) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("You drive?");
                                    builder.setMessage("Select 'Yes' if you drive the carpool or vanpool on this day.");
                                    builder.setPositiveButton(android.R.string.ok, null);

                                    mDidDriveInfoDialog = builder.create();
                                }
                                mDidDriveInfoDialog.show();
                            }
                        }
                    });

                    mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int id) {
                            // Hide keyboard
                            closeKeyboard();
                            clearFormFocus();

                            mCalloutError.hide();
                            if (id == mRadioButton1.getId()) {
                                mSelectedDidDrive = 2;
                            } else if (id == mRadioButton2.getId()) {
                                mSelectedDidDrive = 1;
                            }
                            updateSectionsAndTitlesAndAnimate(!mForceSelection);
                            mForceSelection = false;
                        }
                    });
                    break;
                case 24:
                    mTitleTextView.setText("Save profile?");

                    RecordTripFragment.this.configureDetailsTitle(mTitleTextView);

                    updateLayout();

                    mRadioButton1.setText("Yes");
                    mRadioButton2.setText("No");

                    mImageView.setVisibility(View.GONE);

                    mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int id) {
                            // Hide keyboard
                            closeKeyboard();
                            clearFormFocus();

                            mCalloutError.hide();
                            if (id == mRadioButton1.getId()) {
                                mSelectedSaveProfile = 2;
                            } else if (id == mRadioButton2.getId()) {
                                mSelectedSaveProfile = 1;
                            }
                            updateSectionsAndTitlesAndAnimate(!mForceSelection);
                            mForceSelection = false;
                        }
                    });
                    break;
            }
        }

        private void bind(int position) {
            super.bind(position);

            mListItem = position;
        }

        private void updateStatus() {
            // An unanswered group shows an empty status.
            String value = mRadioButton1.isChecked() ? "Yes" : mRadioButton2.isChecked() ? "No" : "";
            mStatusTextView.setText(value);

            if (mCanEdit) {
                mRadioGroup.setVisibility(View.VISIBLE);
                mStatusTextView.setVisibility(View.GONE);

            } else {
                mRadioGroup.setVisibility(View.GONE);
                mStatusTextView.setVisibility(View.VISIBLE);
            }
        }

        // A stored value of 2 checks "Yes", 1 checks "No", anything else leaves the group as it is
        private void updateLayout() {
            switch (mListItem) {
                case 14: {
                    switch (mSelectedCommuting) {
                        case 1:
                            mForceSelection = true;
                            mRadioButton2.setChecked(true);
                            break;
                        case 2:
                            mForceSelection = true;
                            mRadioButton1.setChecked(true);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 15: {
                    switch (mSelectedRoundTrip) {
                        case 1:
                            mForceSelection = true;
                            mRadioButton2.setChecked(true);
                            break;
                        case 2:
                            mForceSelection = true;
                            mRadioButton1.setChecked(true);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 22: {
                    switch (mSelectedRecordWeekly) {
                        case 1:
                            mForceSelection = true;
                            mRadioButton2.setChecked(true);
                            break;
                        case 2:
                            mForceSelection = true;
                            mRadioButton1.setChecked(true);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 23:
                    switch (mSelectedDidDrive) {
                        case 1:
                            mForceSelection = true;
                            mRadioButton2.setChecked(true);
                            break;
                        case 2:
                            mForceSelection = true;
                            mRadioButton1.setChecked(true);
                            break;
                        default:
                            break;
                    }
                    break;
                case 24:
                    switch (mSelectedSaveProfile) {
                        case 1:
                            mForceSelection = true;
                            mRadioButton2.setChecked(true);
                            break;
                        case 2:
                            mForceSelection = true;
                            mRadioButton1.setChecked(true);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            updateStatus();
        }
    }

    private class TitleRadioGroup3ViewHolder extends RecordTripViewHolder {
        private ConstraintLayout mConstraintLayout;
        private TextView mTextView;
        private RadioGroup mRadioGroup;
        private RadioButton mRadioButton1;
        private RadioButton mRadioButton2;
        private RadioButton mRadioButton3;

        private boolean mForceSelection;
        private int mListItem;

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

        /**
         * Leg count for multimode: the buttons give 2, 3 or 4. Anything else sets 0, which hides
         * the later rows and clears the extra map points.
         */
        private TitleRadioGroup3ViewHolder(LayoutInflater inflater, ViewGroup parent, int position) {
            super(inflater, parent, R.layout.list_item_title_radiogroup3);

            mListItem = position;

            mConstraintLayout = (ConstraintLayout) itemView.findViewById(R.id.constraint_layout);
            mTextView = (TextView) itemView.findViewById(R.id.title_textview);

            mRadioGroup = (RadioGroup) itemView.findViewById(R.id.radio_group);
            mRadioButton1 = (RadioButton) itemView.findViewById(R.id.radio_button1);
            mRadioButton2 = (RadioButton) itemView.findViewById(R.id.radio_button2);
            mRadioButton3 = (RadioButton) itemView.findViewById(R.id.radio_button3);

            itemView.setClickable(false);
            mRadioGroup.setClickable(false);

            mRadioButton1.setClickable(true);
            mRadioButton2.setClickable(true);
            mRadioButton3.setClickable(true);

            if (position == 4) {
                mTextView.setText("Modes:");
                RecordTripFragment.this.configureDetailsTitle(mTextView);

                updateLayout();

                mRadioButton1.setText("2");
                mRadioButton2.setText("3");
                mRadioButton3.setText("4");

                mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int id) {
                        // Hide keyboard
                        closeKeyboard();
                        clearFormFocus();

                        mCalloutError.hide();
                        if (id == mRadioButton1.getId()) {
                            mSelectedModes = 2;
                        } else if (id == mRadioButton2.getId()) {
                            mSelectedModes = 3;
                        } else if (id == mRadioButton3.getId()) {
                            mSelectedModes = 4;
                        } else {
                            mSelectedModes = 0;
                        }
                        updateSectionsAndTitlesAndAnimate(!mForceSelection);
                        updateMap();
                        mForceSelection = false;
                    }
                });
            }
        }

        private void bind(int position) {
            super.bind(position);

            mListItem = position;
        }

        private void updateLayout() {
            if (mListItem == 4) {
                switch (mSelectedModes) {
                    case 2:
                        mForceSelection = true;
                        mRadioButton1.setChecked(true);
                        break;
                    case 3:
                        mForceSelection = true;
                        mRadioButton2.setChecked(true);
                        break;
                    case 4:
                        mForceSelection = true;
                        mRadioButton3.setChecked(true);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private class TravelersSpinnerAdapter extends BaseSpinnerAdapter {
        private TravelersSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return mTravelers.size();
        }

        @Override
        public Object getItem(int position) {
            return mTravelers.get(position);
        }
    }//End TravelersSpinnerAdapter

    private class TimeSpinnerAdapter extends BaseSpinnerAdapter {

        private TimeSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return mTripTimes.size();
        }

        @Override
        public Object getItem(int position) {
            TripTime tripTime = mTripTimes.get(position);
            return tripTime.getName();
        }

    }

    private class DateSpinnerAdapter extends BaseSpinnerAdapter {
        private DateSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            return mAllowableTripDates.size();
        }

        @Override
        public Object getItem(int position) {
            Date date = mAllowableTripDates.get(position);
            return Format.get().dateDDMM(date);
        }
    }//End DateSpinnerAdapter

    // =================================
    //       mSavedProfilesView
    // =================================

    private class SavedProfilesSpinnerAdapter extends BaseSpinnerAdapter {
        private SavedProfilesSpinnerAdapter() {
            super(getActivity(), "new trip", 0);
        }

        /**
         * One extra row for "new trip" at position 0.
         */
        @Override
        public int getCount() {
            return (TripProfiles.get().getProfiles().size() + 1);
        }

        @Override
        public Object getItem(int position) {
            Object object = super.getItem(position);
            if (object != null) {
                return object;

            } else if (position == 0) {
                return (getNoSelectionText());

            } else {
                return (TripProfiles.get().getProfiles().get(position - 1).getName());
            }
        }

    }//End SavedProfilesSpinnerAdapter

    private class ModesSpinnerAdapter extends BaseSpinnerAdapter {

        private ModesSpinnerAdapter() {
            super(getActivity(), mSelectLabel, 0);
        }

        /**
         * The placeholder row exists only until a mode is chosen, so the count drops by one after
         * the first pick.
         */
        @Override
        public int getCount() {
            if (mSelectedMode != null) {
                return mModes.size();
            } else {
                return mModes.size() + 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setText(getItemSpannableString(position));
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setText(getItemSpannableString(position));
            }
            return view;
        }

        @Override
        public Object getItem(int position) {
            if (mSelectedMode != null) {
                TripMode mode = mModes.get(position);
                return mode.getFullName();
            }
            Object item = super.getItem(position);
            if (item != null) {
                return item;
            }
            if (position == 0) {
                return getNoSelectionText();
            }
            TripMode mode = mModes.get(position - 1);
            return mode.getFullName();
        }

        public SpannableString getItemSpannableString(int position) {
            if (mSelectedMode != null) {
                TripMode mode = mModes.get(position);
                return mode.nameWithIcon();
            }
            Object item = super.getItem(position);
            if (item != null) {
                return null;
            }
            if (position == 0) {
                return new SpannableString(getNoSelectionText());
            }
            TripMode mode = mModes.get(position - 1);
            return mode.nameWithIcon();
        }

    }

    private class ReturnTimeSpinnerAdapter extends BaseSpinnerAdapter {

        private ReturnTimeSpinnerAdapter() {
            super(getActivity(), null, 0);
        }

        @Override
        public int getCount() {
            if (mSelectedReturnTime == null) {
                return mTripTimes.size() + 1;
            } else {
                return mTripTimes.size();
            }
        }

        @Override
        public Object getItem(int position) {
            if (mSelectedReturnTime == null) {
                if (position == 0) {
                    return "- Select -";
                } else {
                    TripTime tripTime = mTripTimes.get(position - 1);
                    return tripTime.getName();
                }
            } else {
                TripTime tripTime = mTripTimes.get(position);
                return tripTime.getName();
            }
        }

    }

}
