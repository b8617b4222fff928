/*
 * Presents a searchable list of places to pick from and hands the chosen place to whichever screen
 * of the host bottom-navigation activity is showing. The list merges saved or caller-supplied
 * locations with autocomplete results, plus optional "current location" and "no location" rows.
 * Work moves forward through EventBus messages: the saved-location fetch, autocomplete searches,
 * device location, place-detail lookups and saves each post a done or failed message, and the
 * @Subscribe handlers turn it into the next step. Flags such as mFetchingLocations,
 * mRequestingCurrentLocation and mAddingLocation record which request this fragment started, so
 * several handlers act only on replies to their own requests. A pick goes through
 * checkToSaveSelectedLocation (fill in missing details), then saveSelectedLocation (reuse a
 * matching known location), then saveLocation (route by selected tab and overlay fragment).
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.LocateMe;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.LocationAutocomplete;
import com.peldaria.qummute.model.LocationServices;
import com.peldaria.qummute.model.Locations;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.DividerItemHorizontalLine;
import com.peldaria.qummute.view.SystemActivityDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SelectLocationFragment extends BaseFragment {

    private static final String TAG = "QM_SelectMember";

    public static final int FRAGMENT_CONTAINER_TYPE = 2;
    /**
     * Keys for the arguments Bundle, written by newInstance and read back in onCreate; the
     * additional-locations key is present only when a non-empty list was passed.
     */
    private static final String ARGUMENT_INCLUDE_SAVED_LOCATIONS = "include_saved_locations";
    private static final String ARGUMENT_INCLUDE_CURRENT_LOCATION = "include_current_locations";
    private static final String ARGUMENT_ALLOW_NO_LOCATIONS = "allow_no_locations";
    private static final String ARGUMENT_PREVENT_NEW_LOCATION = "prevent_new_location";
    private static final String ARGUMENT_LOCATION_TO_CHANGE = "location_to_change";
    private static final String ARGUMENT_ADDITIONAL_LOCATIONS = "additional_location";

    /**
     * Copied from the arguments in onCreate and fixed for the life of the fragment; they decide
     * which extra rows the adapter adds and which lists submitSearch and saveSelectedLocation
     * search.
     */
    private boolean mIncludeSavedLocations;
    private boolean mIncludeCurrentLocation;
    private boolean mAllowNoLocations;
    private boolean mPreventNewLocation;

    /**
     * True when a non-empty additional list was given: the title is plain, the search field is not
     * used, and the adapter shows only those locations plus an optional "Add new location" row.
     * Tapping that row sets it back to false and switches to search mode.
     */
    private boolean mSelectingExistingLocation;
    private List<Location> mAdditionalLocations;
    /**
     * The location being saved; null when nothing is picked, when the "No location" row was
     * tapped, or after a failure resets it.
     */
    private Location mSelectedLocation;

    private RecyclerView mRecyclerView;
    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;

    private EditText mSearchEditText;
    private LocationAutocomplete mLocationAutocomplete;
    /**
     * While true, updateProgressBar treats the screen as busy, so the spinner can show and the
     * empty-list message stays blank.
     */
    private boolean mRequestingLocationPermission;
    /**
     * Makes the automatic permission prompt in checkLocationPermissions happen at most once per
     * fragment instance.
     */
    private boolean mAskedForLocationPermission;
    /**
     * Set only when the "current location" row is tapped; the location handlers ignore replies
     * while it is false, and several paths reset it so a stale request cannot select a place
     * later.
     */
    private boolean mRequestingCurrentLocation;
    private boolean mFetchingLocations;
    private boolean mAddingLocation;
    private Location mLocationToChange;
    private AlertDialog mNameLocationDialog;
    private BaseEditText mNameLocationEditText;
    /**
     * Also used as the row's view tag, so onClick tells the special rows apart by comparing these
     * strings with equals.
     */
    private String mCurrentLocationString = "Current location";
    private String mNoLocationString = "No location";
    private SystemActivityDialog mSystemActivityDialog;

    /**
     * Built lazily on first failure and reused on later failures.
     */
    private AlertDialog mUnabledToGetDetailsDialog;
    private AlertDialog mFailedToGetUsersLocationDialog;
    private AlertDialog mFailedToGetGoogleLocationDetailDialog;
    private AlertDialog mFailedToSaveLocationDialog;

    /**
     * View types shared by getItemViewType and onCreateViewHolder; onBindViewHolder casts holders
     * on the assumption that both use the same position rules.
     */
    private static final int RECYCLER_VIEW_TYPE_LOCATION = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 2;
    private static final int RECYCLER_VIEW_TYPE_GOOGLE_FOOTER = 3;

    private MatchAdapter mAdapter;

    /**
     * Builds the fragment with its options in the arguments Bundle. The list is copied into an
     * ArrayList so it can be stored as Serializable, and a null or empty list is left out, so
     * onCreate leaves mAdditionalLocations null and mSelectingExistingLocation false.
     */
    public static SelectLocationFragment newInstance(boolean includeSavedLocations, boolean includeCurrentLocation, boolean allowNoLocations, boolean preventNewLocation, Location locationToChange, List<Location> additionalLocation) {
        Bundle args = new Bundle();
        args.putBoolean(ARGUMENT_INCLUDE_SAVED_LOCATIONS, includeSavedLocations);
        args.putBoolean(ARGUMENT_INCLUDE_CURRENT_LOCATION, includeCurrentLocation);
        args.putBoolean(ARGUMENT_ALLOW_NO_LOCATIONS, allowNoLocations);
        args.putBoolean(ARGUMENT_PREVENT_NEW_LOCATION, preventNewLocation);
        args.putSerializable(ARGUMENT_LOCATION_TO_CHANGE, locationToChange);
        if (additionalLocation != null && additionalLocation.size() > 0) {
            args.putSerializable(ARGUMENT_ADDITIONAL_LOCATIONS, new ArrayList<>(additionalLocation));
        }
        SelectLocationFragment selectMemberFragment = new SelectLocationFragment();
        selectMemberFragment.setArguments(args);
        return selectMemberFragment;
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
     * Reads the options back from the arguments and creates the autocomplete helper whose location
     * list the adapter later shows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mIncludeSavedLocations = args.getBoolean(ARGUMENT_INCLUDE_SAVED_LOCATIONS);
            mIncludeCurrentLocation = args.getBoolean(ARGUMENT_INCLUDE_CURRENT_LOCATION);
            mAllowNoLocations = args.getBoolean(ARGUMENT_ALLOW_NO_LOCATIONS);
            mPreventNewLocation = args.getBoolean(ARGUMENT_PREVENT_NEW_LOCATION);
            mLocationToChange = (Location) args.getSerializable(ARGUMENT_LOCATION_TO_CHANGE);
            if (args.containsKey(ARGUMENT_ADDITIONAL_LOCATIONS)) {
                mAdditionalLocations = (ArrayList<Location>) args.getSerializable(ARGUMENT_ADDITIONAL_LOCATIONS);
            }
        }

        // Created here, before onCreateView and onResume, because updateProgressBar and
        // updateAdapter read its list on every redraw.
        mLocationAutocomplete = new LocationAutocomplete(getActivity());

        if (mAdditionalLocations != null && mAdditionalLocations.size() > 0) {
            mSelectingExistingLocation = true;
        }
    }

    /**
     * Registers with EventBus here and unregisters in onDestroyView, so the message handlers,
     * which touch views, run only while the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        EventBus.getDefault().register(this);

        View v = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        matchActivityBackgroundColor(v);

        mRecyclerView = v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        DividerItemHorizontalLine dividerItemDecoration = new DividerItemHorizontalLine(mRecyclerView.getContext(), LinearLayoutManager.VERTICAL);
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        // Row count changes do not resize the RecyclerView itself, so setHasFixedSize lets the
        // view skip relayout of its own size.
        mRecyclerView.setHasFixedSize(true);

        SwipeRefreshLayout swipeContainer = v.findViewById(R.id.swipe_container);
        // The shared layout wraps the list in a SwipeRefreshLayout; pull-to-refresh is turned off
        // because this screen has nothing to refresh.
        swipeContainer.setEnabled(false);
        mEmptyListTextView = v.findViewById(R.id.empty_text_view);
        mRecyclerProgressBar = v.findViewById(R.id.progress_bar);
        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // hide all menu items
        if (menu.size() > 0) { for (int i = 0; i < menu.size(); i++) { menu.getItem(i).setVisible(false); } }
    }

    /**
     * Order matters: updateTitle runs first so mSearchEditText exists before enableSearchBar or
     * submitSearch read it. With saved locations, the search bar is enabled only when the fetch
     * reply arrives in onGotLocationsMessage. Otherwise it is enabled at once unless the screen is
     * in existing-location mode.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateTitle();

        if (mIncludeSavedLocations) {
            fetchLocations();
        } else if (!mSelectingExistingLocation) {
            enableSearchBar();
        }

        // Resets any pending current-location request, so checkLocationPermissions takes the
        // prompt-or-search path rather than starting the locator again.
        mRequestingCurrentLocation = false;
        checkLocationPermissions();
        updateUI();
    }

    /**
     * In existing-location mode only the activity title is set. Otherwise the activity's search
     * field replaces the action bar; text typed before (for example before the app was paused) is
     * carried into the new field, and the field stays disabled until enableSearchBar.
     */
    private void updateTitle() {
        if (mSelectingExistingLocation) {
            if (getActivity() != null) {
                getActivity().setTitle("Select Location");
            }
        } else {
            BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
            if (bottomNavActivity != null) {
                String currentSearchString = "";
                if (mSearchEditText != null) {
                    currentSearchString = mSearchEditText.getText().toString();
                }
                mSearchEditText = bottomNavActivity.useSearchActionBar();
                mSearchEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                mSearchEditText.setHint("enter address");
                // The saved text is restored before this call's watcher is attached, so restoring
                // it does not start a search from here; onResume's checkLocationPermissions runs
                // that search instead.
                mSearchEditText.setText(currentSearchString);
                mSearchEditText.setEnabled(false);
                mSearchEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Every edit drops the previous results and starts a fresh search, so the
                        // saved-location matches that submitSearch inserts always go into an empty
                        // list.
                        mRequestingCurrentLocation = false;
                        mLocationAutocomplete.clearLocations();
                        submitSearch();
                    }
                });
                mSearchEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                mSearchEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                        // Pressing Done rechecks permission, which ends in submitSearch when no
                        // prompt is needed; returning true keeps the field from handling the
                        // action itself.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            mRequestingCurrentLocation = false;
                            checkLocationPermissions();
                        }
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hidden, not dismissed, so the same dialog can be shown again after resume; onDestroyView
        // dismisses it for good.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mSystemActivityDialog.dismiss();

        // Puts back the normal action bar that updateTitle swapped for the search field.
        BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
        if (bottomNavActivity != null) {
            bottomNavActivity.useRegularActionBar();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Request code 0 is the one used by requestAccessToLocation. The grant results are not read;
     * the outcome is judged by asking LocationServices again. If the user had tapped "current
     * location", locating starts or an alert explains the services are off; otherwise the pending
     * search runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Cleared first so the progress bar and empty message stop showing the busy state.
        mRequestingLocationPermission = false;
        switch (requestCode) {
            case 0: {
                if (mRequestingCurrentLocation) {
                    if (LocationServices.servicesEnabled(getActivity())) {
                        LocateMe.get(getActivity()).startLocatingMe(getActivity());
                    } else {
                        showLocationServicesTurnedOffAlert();
                    }
                } else {
                    submitSearch();
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * The flag ties the next reply to this request, so onGotLocationsMessage ignores fetch replies
     * this fragment did not ask for.
     */
    private void fetchLocations() {
        mFetchingLocations = true;
        mSystemActivityDialog.showLoading(false);
        Locations.get().fetchLocations(getActivity());
    }

    /**
     * Handles both success and failure (the failure handler forwards null, and the message is
     * never read). In both cases the search bar is enabled and the list redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotLocationsMessage(Locations.GotLocationsMessage message) {
        if (mFetchingLocations) {
            mFetchingLocations = false;
            mSystemActivityDialog.hide();
            enableSearchBar();
            updateUI();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetLocationsMessage(Locations.FailedToGetLocationsMessage message) {
        onGotLocationsMessage(null);
    }

    /**
     * Enables the field at once but posts the focus request and keyboard to the main-thread
     * handler after Globals.DELAY_IN_MILLISECONDS_TO_LOAD_KEYBOARD_FOR_FORM.
     */
    private void enableSearchBar() {
        mSearchEditText.setEnabled(true);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSearchEditText.requestFocus();
                showKeyboard();
            }
        }, Globals.DELAY_IN_MILLISECONDS_TO_LOAD_KEYBOARD_FOR_FORM);
    }

    /**
     * Three paths. If a current-location request is pending, it locates when services are enabled
     * or asks for access. Otherwise, if services are off and no prompt was shown yet, it asks
     * once. In every other case it runs the search. Example: on first resume with services off the
     * user is prompted; later Done presses skip the prompt and search directly.
     */
    private void checkLocationPermissions() {
        if (getActivity() != null) {
            if (mRequestingCurrentLocation) {
                if (LocationServices.servicesEnabled(getActivity())) {
                    LocateMe.get(getActivity()).startLocatingMe(getActivity());
                } else {
                    requestAccessToLocation();
                }
            } else if (!mAskedForLocationPermission && !LocationServices.servicesEnabled(getActivity())) {
                mAskedForLocationPermission = true;
                requestAccessToLocation();
            } else {
                submitSearch();
            }
        }
    }

    /**
     * LOCATION_PERMISSIONS is inherited from BaseFragment; the answer arrives in
     * onRequestPermissionsResult with code 0.
     */
    private void requestAccessToLocation() {
        closeKeyboard(); // hide keyboard before the permission prompt
        clearFormFocus();
        mRequestingLocationPermission = true;
        requestPermissions(LOCATION_PERMISSIONS, 0);
    }

    /**
     * Acts only on a locate this fragment started. The new Location carries just latitude and
     * longitude, so checkToSaveSelectedLocation goes to reverse geocoding when its id is 0 and no
     * place id is set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMyLocationMessage(LocateMe.GotMyLocationMessage message) {
        if (mRequestingCurrentLocation) {
            if (LocateMe.get(getActivity()).haveLatitudeAndLongitude()) {
                mRequestingCurrentLocation = false;
                mSelectedLocation = new Location();
                mSelectedLocation.setLatitude(LocateMe.get(getActivity()).getMyLocation().getLatitude());
                mSelectedLocation.setLongitude(LocateMe.get(getActivity()).getMyLocation().getLongitude());
                checkToSaveSelectedLocation();
            } else {
                // A reply without coordinates is handled the same as a failed locate.
                onFailedToGetMyLocationMessage(null);
            }
        }
    }

    /**
     * Resets the selection and shows an alert; the message is set on every failure because
     * LocationServices builds it from the current device state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetMyLocationMessage(LocateMe.FailedToGetMyLocationMessage message) {
        if (mRequestingCurrentLocation) {
            mRequestingCurrentLocation = false;

            cannotSaveSelectedLocation();

            if (mFailedToGetUsersLocationDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("\uD83D\uDE15  Oops");
                builder.setNegativeButton(android.R.string.ok, null);
                mFailedToGetUsersLocationDialog = builder.create();
            }
            mFailedToGetUsersLocationDialog.setMessage(LocationServices.failedToGetLocationMessage(getActivity()));
            mFailedToGetUsersLocationDialog.show();
        }
    }

    /**
     * Non-empty text: matching saved locations (or, when there are none, matching caller-supplied
     * ones) go to the front of the list. A network autocomplete runs only when nothing local
     * matched; otherwise the done handler runs at once. Example: typing "ho" with a saved "Home"
     * lists Home with no network search. Empty text just clears the list.
     */
    private void submitSearch() {
        if (mSearchEditText != null) {
            if (mSearchEditText.getText().toString().length() > 0) {
                updateUI();

                mRequestingLocationPermission = false;

                mLocationAutocomplete.clearLocations();
                if (mIncludeSavedLocations && Locations.get().getLocations().size() > 0) {
                    searchAdditionalLocations(Locations.get().getLocations());
                } else if (mAdditionalLocations != null && mAdditionalLocations.size() > 0) {
                    searchAdditionalLocations(mAdditionalLocations);
                }

                if (mLocationAutocomplete.getLocations() == null || mLocationAutocomplete.getLocations().size() == 0) {
                    mLocationAutocomplete.searchForLocationsNearby(mSearchEditText.getText().toString());
                    // The lookup is now running, so updateProgressBar shows the spinner while the
                    // list is still empty.
                    updateProgressBar();
                } else {
                    onLocationsAutocompleteDoneMessage(null);
                }
            } else {
                mLocationAutocomplete.clearLocations();
                updateUI();
            }
        }
    }

    /**
     * If the field was emptied while a search was in flight, the late results are discarded so a
     * blank field shows an empty list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationsAutocompleteDoneMessage(LocationAutocomplete.LocationsAutocompleteDoneMessage message) {
        if (mSearchEditText != null && mSearchEditText.getText().toString().length() == 0) {
            mLocationAutocomplete.clearLocations();
        }
        updateUI();
    }

    /**
     * Case-insensitive substring match on the name or full address. Matches are inserted at
     * indexes 0, 1, 2… in their original order, ahead of any entries already in the autocomplete
     * list. Example: matches [A, B] into [X] give [A, B, X].
     */
    private void searchAdditionalLocations(List<Location> additionalLocations) {
        if (mSearchEditText != null) {
            String searchString = mSearchEditText.getText().toString().toLowerCase();

            List<Location> matchingLocations = new ArrayList<>();
            for (Location l : additionalLocations) {
                if (l.getName().toLowerCase().contains(searchString) || l.getAddress().getAddress().toLowerCase().contains(searchString)) {
                    matchingLocations.add(l);
                }
            }

            // add matching locations at the first part of the list
            for (int i = 0; i < matchingLocations.size(); i++) {
                mLocationAutocomplete.getLocations().add(i, matchingLocations.get(i));
            }
        }
    }

    /**
     * A failed autocomplete redraws like a finished one; updateProgressBar then picks the
     * connection message from getErrorGettingLocations.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationsAutocompleteFailedMessage(LocationAutocomplete.LocationsAutocompleteFailedMessage message) {
        onLocationsAutocompleteDoneMessage(null);
    }

    /**
     * Called after every change to the autocomplete list, because the adapter only shows that list
     * and nothing else refreshes it.
     */
    private void updateUI() {
        updateProgressBar();
        updateAdapter();
    }

    /**
     * When idle, the spinner is hidden and the empty text shows, in order of priority, nothing
     * (there are results), a connection message (last lookup failed), or "No matches" only when
     * text was typed. When busy, the text is blank and the spinner shows only while no rows exist
     * yet, so existing results stay visible without a spinner.
     */
    private void updateProgressBar() {
        if (!mLocationAutocomplete.isGettingLocations() && !mRequestingLocationPermission) {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);

            if (mLocationAutocomplete.getLocations().size() > 0) {
                mEmptyListTextView.setText("");
            } else if (mLocationAutocomplete.getErrorGettingLocations() != null) {
                mEmptyListTextView.setText("\uD83D\uDE15  Check your Internet connection");
            } else {
                mEmptyListTextView.setText(mSearchEditText != null && mSearchEditText.getText().toString().length() > 0 ? "\uD83D\uDE15  No matches" : "");
            }
        } else {
            mEmptyListTextView.setText("");

            if (mLocationAutocomplete.getLocations().size() > 0) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * isAdded guards calls from event handlers and posted runnables that can run after the
     * fragment is detached. The adapter is reattached on every call, which makes the RecyclerView
     * rebind all rows from the current lists.
     */
    private void updateAdapter() {
        if (isAdded()) {
            if (mAdapter == null) {
                mAdapter = new MatchAdapter(mLocationAutocomplete.getLocations());
            } else {
                mAdapter.setLocations(mLocationAutocomplete.getLocations());
            }
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Runs after the name dialog. The selection gets id -1, type 3 and the trimmed name before it
     * is passed to Locations; mAddingLocation makes the add handlers respond to the reply.
     */
    private void addNewLocation() {
        if (mSelectedLocation != null) {
            mSelectedLocation.setLocationId(-1);
            mSelectedLocation.setLocationType(3);
            mSelectedLocation.setName(mNameLocationEditText.getText().toString().trim());

            mSystemActivityDialog.showSaving(true);
            mAddingLocation = true;
            Locations.get().addLocation(getActivity(), mSelectedLocation);
        }
    }

    /**
     * The user cancelled naming: the selection is dropped and the list redrawn so another row can
     * be picked.
     */
    private void cancelAddingNewLocation() {
        mSystemActivityDialog.hide();
        mSelectedLocation = null;
        updateUI();
    }

    /**
     * A new dialog is built each time; the Settings button is added only when LocationServices
     * supplies an intent to open.
     */
    private void showLocationServicesTurnedOffAlert() {
        mSystemActivityDialog.hide();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("\uD83D\uDE15  Oops");
        builder.setMessage(LocationServices.failedToGetLocationMessage(getActivity()));
        builder.setNegativeButton(android.R.string.ok, null);
        final Intent intent = LocationServices.fixLocationServicesIntent(getActivity());
        if (intent != null) {
            builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(intent);
                }
            });
        }
        builder.show();
    }

    /**
     * An id of 0 sends the location through a detail lookup first: by place id if one is set, else
     * by reverse geocoding if it has coordinates, else an error dialog and reset. Any other id
     * goes straight to saveSelectedLocation. The place-details done handler below continues with
     * saveSelectedLocation.
     */
    private void checkToSaveSelectedLocation() {
        if (mSelectedLocation != null) {
            if (mSelectedLocation.getLocationId() == 0) {
                if (mSelectedLocation.getGooglePlaceId() != null && mSelectedLocation.getGooglePlaceId().length() > 0) {
                    mSelectedLocation.getPlaceDetails(getActivity());
                } else if (mSelectedLocation.haveLatitudeAndLongitude()) {
                    mSelectedLocation.getPlaceDetailsByReverseGeocode(getActivity());
                } else {
                    cannotSaveSelectedLocation();
                    if (mUnabledToGetDetailsDialog == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("\uD83D\uDE15  Oops");
                        builder.setMessage("Sorry, we're unable to get the required information.  Check your Internet connection and try again.");
                        builder.setNegativeButton(android.R.string.ok, null);
                        mUnabledToGetDetailsDialog = builder.create();
                    }
                    mUnabledToGetDetailsDialog.show();
                }
            } else {
                saveSelectedLocation();
            }
        }
    }

    /**
     * No flag is checked, so any place-details reply continues the save.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGooglePlaceDetailsDoneMessage(Location.GooglePlaceDetailsDoneMessage message) {
        saveSelectedLocation();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetGooglePlaceDetailsMessage(Location.FailedToGetGooglePlaceDetailsMessage message) {
        cannotSaveSelectedLocation();
        if (mFailedToGetGoogleLocationDetailDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15  Oops");
            builder.setMessage("Sorry, there was an error using this location.  Check your Internet connection and try again.");
            builder.setNegativeButton(android.R.string.ok, null);
            mFailedToGetGoogleLocationDetailDialog = builder.create();
        }
        mFailedToGetGoogleLocationDetailDialog.show();
    }

    /**
     * For a location with id 0, a known location with the same address (by sameAddress) takes its
     * place, so an existing entry is reused. Saved locations are checked when included and
     * non-empty, else the caller's list. A null selection (the "No location" row) skips the lookup
     * and is still routed by saveLocation.
     */
    private void saveSelectedLocation() {
        if (mSelectedLocation != null && mSelectedLocation.getLocationId() == 0) {
            if (mIncludeSavedLocations && Locations.get().getLocations() != null && Locations.get().getLocations().size() > 0) {
                for (Location location : Locations.get().getLocations()) {
                    if (location.getAddress().sameAddress(mSelectedLocation.getAddress())) {
                        mSelectedLocation = location;
                        break;
                    }
                }
            } else if (mAdditionalLocations != null && mAdditionalLocations.size() > 0) {
                for (Location location : mAdditionalLocations) {
                    if (location.getAddress().sameAddress(mSelectedLocation.getAddress())) {
                        mSelectedLocation = location;
                        break;
                    }
                }
            }
        }

        // Routing is posted 300 ms later on the main-thread handler in every case, including a
        // null selection.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                saveLocation();
            }
        }, 300);
    }

    /**
     * Routes the result by the activity's selected tab. In the me tab with a LocationsFragment, it
     * either changes the location being edited or asks for a name for a new one; this fragment
     * then closes from the change or add done handler. With the profile overlay it updates the
     * home or organisation location. The rides tab marks the location changed, and the trips tab
     * passes it with type 3 to the trip recorder; those branches close the fragment directly.
     */
    private void saveLocation() {
        if (getActivity() != null) {
            BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
            if (bottomNavActivity != null) {
                if (bottomNavActivity.meTabSelected()) {
                    BaseFragment meFragment = bottomNavActivity.currentMeFragment();
                    if (meFragment instanceof LocationsFragment) {
                        // Editing needs both an existing location and a pick; otherwise the pick
                        // is treated as a new location to name and add.
                        if (mLocationToChange != null && mSelectedLocation != null) {
                            mLocationToChange.changeLocation(getActivity(), mSelectedLocation);
                        } else {
                            showNameLocation();
                        }
                    } else if (meFragment instanceof MeFragment) {
                        BaseFragment overlayFragment = (BaseFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.overlay_fragment_container);
                        if (overlayFragment instanceof ProfileFragment) {
                            ProfileFragment profileFragment = (ProfileFragment) overlayFragment;
                            if (profileFragment.isChangingHomeLocation()) {
                                profileFragment.changedHomeLocation(mSelectedLocation);
                            } else if (profileFragment.isChangingOrgLocation()) {
                                profileFragment.changedOrgLocation(mSelectedLocation);
                            }
                            dismissFragment();
                        } else {
                            dismissFragment();
                        }
                    }
                } else if (bottomNavActivity.ridesTabSelected()) {
                    BaseFragment ridesFragment = bottomNavActivity.currentRidesFragment();
                    if (ridesFragment instanceof RidesFragment) {
                        // A null pick is allowed here and is passed on as is, which is how "No
                        // location" reaches the rides screen.
                        if (mSelectedLocation != null) {
                            mSelectedLocation.setLocationChanged(true);
                        }
                        ((RidesFragment) ridesFragment).updateLocation(mSelectedLocation);
                        dismissFragment();
                    }  else {
                        dismissFragment();
                    }
                } else if (bottomNavActivity.tripsTabSelected()) {
                    BaseFragment overlayFragment = (BaseFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.overlay_fragment_container);
                    if (overlayFragment instanceof RecordTripFragment) {
                        RecordTripFragment recordTripFragment = (RecordTripFragment) overlayFragment;
                        mSelectedLocation.setLocationType(3);
                        recordTripFragment.changedLocation(mSelectedLocation);
                        dismissFragment();
                    }  else {
                        dismissFragment();
                    }
                } else {
                    dismissFragment();
                }
            }
        }
    }

    /**
     * Returns the screen to a pickable state after any failure: selection cleared, saving dialog
     * hidden, keyboard back and list redrawn.
     */
    private void cannotSaveSelectedLocation() {
        mSelectedLocation = null;
        mSystemActivityDialog.hide();
        showKeyboard();
        updateUI();
    }

    /**
     * The dialog is built once and reused; on each call the field is refilled with the selection's
     * name, or left empty. The field's margins are reduced by its own horizontal padding, names
     * are capped at 50 characters, and Save is enabled only while the text is non-empty. Done and
     * Save both add the location; Cancel drops it.
     */
    private void showNameLocation() {
        if (mNameLocationDialog == null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_entry, mRecyclerView, false);
            mNameLocationEditText = view.findViewById(R.id.edit_text);
            mNameLocationEditText.setHint("enter name");
            
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mNameLocationEditText.getLayoutParams();
            layoutParams.leftMargin -= mNameLocationEditText.getPaddingLeft();
            layoutParams.rightMargin -= mNameLocationEditText.getPaddingRight();
            view.setLayoutParams(layoutParams);
            
            mNameLocationEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            mNameLocationEditText.setMaxLength(50);
            mNameLocationEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // getButton can return null until the dialog has been shown, so the Save
                    // button is only toggled once it exists.
                    if (mNameLocationDialog != null && mNameLocationDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                        mNameLocationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled((editable.toString().length() > 0));
                    }
                }
            });
            mNameLocationEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mNameLocationEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        closeDialog(mNameLocationDialog);
                        addNewLocation();
                    }
                    return true;
                }
            });
            builder.setView(view);
            builder.setMessage("Name this location");
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeDialog(mNameLocationDialog);
                    cancelAddingNewLocation();
                }
            });
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeDialog(mNameLocationDialog);
                    addNewLocation();
                }
            });
            mNameLocationDialog = builder.create();
        }
        mNameLocationEditText.setText((mSelectedLocation != null ? mSelectedLocation.getName() : ""));

        showNameLocationDialog();
    }

    /**
     * The saving dialog is hidden first so it does not cover the name prompt; the keyboard is
     * opened for the dialog after the same delay used for the search field.
     */
    private void showNameLocationDialog() {
        mSystemActivityDialog.hide();

        mNameLocationDialog.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(mNameLocationDialog);
            }
        }, Globals.DELAY_IN_MILLISECONDS_TO_LOAD_KEYBOARD_FOR_FORM);
    }

    /**
     * Acts only on an add this fragment started. In the me tab's LocationsFragment the new
     * location is selected and the list refreshed; in every case this fragment then closes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddLocationDoneMessage(Locations.AddLocationDoneMessage message) {
        if (mAddingLocation) {
            mAddingLocation = false;

            if (getActivity() != null) {
                BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
                if (bottomNavActivity != null && bottomNavActivity.meTabSelected()) {
                    BaseFragment meFragment = bottomNavActivity.currentMeFragment();
                    if (meFragment instanceof LocationsFragment) {
                        LocationsFragment locationsFragment = (LocationsFragment) meFragment;
                        if (mSelectedLocation != null) {
                            locationsFragment.setSelectedLocation(mSelectedLocation);
                            locationsFragment.refreshLocations();
                        }
                    }
                }
            }

            dismissFragment();
        }
    }

    /**
     * Ignored unless this fragment is adding; otherwise the selection is reset and the failure
     * alert shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToAddLocationMessage(Locations.FailedToAddLocationMessage message) {
        if (mAddingLocation) {
            mAddingLocation = false;
            failedToSaveLocation();
        }
    }

    /**
     * No flag is checked, so any change-done message closes this fragment. When editing from
     * LocationsFragment, the changed location is selected and that list refreshed first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeLocationDoneMessage(Location.ChangeLocationDoneMessage message) {
        if (getActivity() != null) {
            BottomNavActivity bottomNavActivity = (BottomNavActivity) getActivity();
            if (bottomNavActivity != null && bottomNavActivity.meTabSelected()) {
                BaseFragment meFragment = bottomNavActivity.currentMeFragment();
                if (meFragment instanceof LocationsFragment) {
                    LocationsFragment locationsFragment = (LocationsFragment) meFragment;
                    if (mLocationToChange != null) {
                        locationsFragment.setSelectedLocation(mLocationToChange);
                        locationsFragment.refreshLocations();
                    }
                }
            }
        }
        dismissFragment();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToChangeLocationMessage(Location.FailedToChangeLocationMessage message) {
        mSystemActivityDialog.hide();
        failedToSaveLocation();
    }

    /**
     * Resets the screen first, then shows the reusable failure alert on top.
     */
    private void failedToSaveLocation() {
        cannotSaveSelectedLocation();
        showFailedToSaveLocationAlert();
    }

    private void showFailedToSaveLocationAlert() {
        if (mFailedToSaveLocationDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15  Oops");
            builder.setMessage("Sorry, there's an error with this location.  Check your Internet connection and try again.");
            builder.setNegativeButton(android.R.string.ok, null);
            mFailedToSaveLocationDialog = builder.create();
        }
        mFailedToSaveLocationDialog.show();
    }

    /**
     * Focus is cleared and the keyboard closed for the dialog's window before it is dismissed.
     */
    private void closeDialog(AlertDialog alertDialog) {
        clearFormFocus();
        closeKeyboard(alertDialog);
        alertDialog.dismiss();
    }

    /**
     * When BaseEditText reports that the keyboard was closed, focus is taken off the fields too.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed message) {
        clearFormFocus();
    }

    private void clearFormFocus() {
        mEmptyListTextView.requestFocus(); // remove keyboard
    }

    /**
     * Base row holder that registers itself as the row's click listener; this default onClick does
     * nothing, so the footer rows ignore taps.
     */
    private abstract class MatchHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private MatchHolder(LayoutInflater layoutInflater, ViewGroup parent, int layoutId) {
            super(layoutInflater.inflate(layoutId, parent, false));

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) { }
    }

    /**
     * One row layout serves real locations and three special rows, told apart by the item view's
     * tag: a Location, one of the two label strings, or null for "Add new location".
     */
    private class TitleSubtitleIconImage extends MatchHolder {

        private TextView mTitleTextView;
        private TextView mTitleCenteredTextView;
        private TextView mSubtitleTextView;
        private ImageView mIconImageView;
        private ImageView mCheckImageView;

        private Location mLocation;

        private TitleSubtitleIconImage(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_title_subtitle_icon_image);
            itemView.setClickable(true);
            mTitleTextView = itemView.findViewById(R.id.title_textview);
            mTitleCenteredTextView = itemView.findViewById(R.id.title2_textview);
            mSubtitleTextView = itemView.findViewById(R.id.subtitle_textview);
            mIconImageView = itemView.findViewById(R.id.icon_imageview);
            mCheckImageView = itemView.findViewById(R.id.image_imageview);

            // Child views are made non-clickable so every tap on the row reaches the item view's
            // listener.
            mTitleTextView.setClickable(false);
            mTitleCenteredTextView.setClickable(false);
            mSubtitleTextView.setClickable(false);
            mIconImageView.setClickable(false);
            mCheckImageView.setClickable(false);

            mCheckImageView.setImageResource(R.drawable.ic_checkmark);
            mCheckImageView.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null), PorterDuff.Mode.SRC_IN);
            // The checkmark stays hidden until the row is tapped.
            mCheckImageView.setVisibility(View.INVISIBLE);
        }

        /**
         * Checks in this order: a real location, then the add row (existing-location mode), then
         * current location, then no location. Named locations show name and full address; unnamed
         * ones show the two address lines. A positive id gets the green list icon. The tint is
         * cleared at the start because holders are reused and only that case sets it.
         */
        private void bind(Location location, boolean isCurrentLocation, boolean isNoLocation) {
            mIconImageView.setColorFilter(null);
            if (location != null) {
                mTitleCenteredTextView.setText("");
                mLocation = location;
                if (mLocation.getName() != null && mLocation.getName().length() > 0) {
                    mTitleTextView.setText(mLocation.getName());
                    mSubtitleTextView.setText(mLocation.getAddress().getAddress());
                } else {
                    mTitleTextView.setText(mLocation.getAddress().getAddress1());
                    mSubtitleTextView.setText(mLocation.getAddress().getAddress2());
                }
                if (mLocation.getLocationId() > 0 && getActivity() != null) {
                    mIconImageView.setColorFilter(getActivity().getResources().getColor(R.color.colorGreenIcon), PorterDuff.Mode.SRC_IN);
                    mIconImageView.setImageResource(R.drawable.ic_list_locations);
                } else {
                    mIconImageView.setImageResource(R.drawable.ic_location);
                }
                itemView.setTag(location);
            } else if (mSelectingExistingLocation) {
                mTitleTextView.setText("");
                mTitleCenteredTextView.setText("Add new location");
                mSubtitleTextView.setText("");
                mIconImageView.setImageResource(R.drawable.ic_location_add);
                itemView.setTag(null);
            } else if (isCurrentLocation) {
                mTitleTextView.setText("");
                mTitleCenteredTextView.setText(mCurrentLocationString);
                mSubtitleTextView.setText("");
                mIconImageView.setImageResource(R.drawable.ic_location_current);
                itemView.setTag(mCurrentLocationString);
            } else if (isNoLocation) {
                mTitleTextView.setText("");
                mTitleCenteredTextView.setText(mNoLocationString);
                mSubtitleTextView.setText("");
                mIconImageView.setImageResource(R.drawable.ic_location_none);
                itemView.setTag(mNoLocationString);
            }
        }

        /**
         * Dispatches on the row's tag. A Location is checked and saved. "Current location" sets
         * the request flag and goes through checkLocationPermissions, ending in
         * onGotMyLocationMessage. "No location" saves a null selection. A null tag (the add row)
         * leaves existing-location mode, swapping in the search bar and redrawing from the
         * autocomplete list.
         */
        @Override
        public void onClick(View v) {
            Object object = v.getTag();
            if (object != null) {
                closeKeyboard();
                clearFormFocus();
                mCheckImageView.setVisibility(View.VISIBLE);
                // Shown before the asynchronous work starts; failure paths, onPause and
                // showNameLocationDialog hide it again.
                mSystemActivityDialog.showSaving(true);
                if (object instanceof Location) {
                    Location location = (Location) object;
                    mSelectedLocation = location;
                    checkToSaveSelectedLocation();
                } else if (object instanceof String) {
                    String text = (String) object;
                    mSelectedLocation = null;
                    if (text.equals(mCurrentLocationString)) {
                        mRequestingCurrentLocation = true;
                        checkLocationPermissions();
                    } else if (text.equals(mNoLocationString)) {
                        saveSelectedLocation();
                    }
                }
            } else {
                // add new location
                if (mSelectingExistingLocation) {
                    mSelectingExistingLocation = false;
                    updateTitle();
                    updateUI();
                    enableSearchBar();
                }
            }
        }
    }

    /**
     * Blank, non-clickable last row in existing-location mode, painted in the activity's
     * background colour.
     */
    private class FooterViewHolder extends MatchHolder {
        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_footer);
            itemView.setClickable(false);
            itemView.setBackgroundColor(getActivityBackgroundColor());
        }

        private void bind() { }
    }

    /**
     * Last row of the search list, showing the Google attribution image.
     */
    private class FooterImageViewHolder extends MatchHolder {

        private FooterImageViewHolder(LayoutInflater layoutInflater, ViewGroup parent) {
            super(layoutInflater, parent, R.layout.list_item_footer_image);
            itemView.setClickable(false);
            itemView.setBackgroundColor(getActivityBackgroundColor());

            ImageView imageView =  itemView.findViewById(R.id.imageView);
            imageView.setImageResource(R.drawable.powered_by_google_on_white);
        }

        private void bind() { }
    }

    /**
     * Positions: in existing-location mode, the caller's locations, then the add row unless
     * prevented, then a blank footer. Otherwise, an optional current-location row, the search
     * results, an optional "No location" row, then the Google footer. Example: current and none
     * rows on with 2 results give 5 rows: 0 current, 1–2 results, 3 none, 4 footer.
     */
    private class MatchAdapter extends RecyclerView.Adapter<MatchHolder> {

        private List<Location> mLocations;

        private MatchAdapter(List<Location> locations) {
            mLocations = locations;
        }

        @Override
        public MatchHolder onCreateViewHolder(ViewGroup container, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_LOCATION:
                    return new TitleSubtitleIconImage(layoutInflater, container);
                case RECYCLER_VIEW_TYPE_FOOTER:
                    return new FooterViewHolder(layoutInflater, container);
                case RECYCLER_VIEW_TYPE_GOOGLE_FOOTER:
                default:
                    return new FooterImageViewHolder(layoutInflater, container);
            }
        }

        /**
         * In existing-location mode rows come from mAdditionalLocations rather than mLocations.
         * The casts hold only because getItemViewType applies the same position tests.
         */
        @Override
        public void onBindViewHolder(MatchHolder holder, int position) {
            if (mSelectingExistingLocation) {
                if (position < mAdditionalLocations.size()) {
                    Location location = mAdditionalLocations.get(position);
                    ((TitleSubtitleIconImage) holder).bind(location, false, false);
                } else if (position == mAdditionalLocations.size() && !mPreventNewLocation) {
                    ((TitleSubtitleIconImage) holder).bind(null, false, false);
                } else {
                    ((FooterViewHolder) holder).bind();
                }
            } else {
                // With the current-location row on, result rows start at position 1, so the index
                // is shifted down by one before reading mLocations. The "No location" row is the
                // one just before the footer.
                if (position == 0 && mIncludeCurrentLocation) { // current location first
                    ((TitleSubtitleIconImage) holder).bind(null, true, false);
                } else if ((mIncludeCurrentLocation && position - 1 < mLocations.size()) || (!mIncludeCurrentLocation && position < mLocations.size())) { // add other locations
                    if (mIncludeCurrentLocation) {
                        position--;
                    }
                    if (position < mLocations.size()) {
                        Location location = mLocations.get(position);
                        ((TitleSubtitleIconImage) holder).bind(location, false, false);
                    }
                } else if (mAllowNoLocations && position + 1 < getItemCount()) {
                    ((TitleSubtitleIconImage) holder).bind(null, false, true);
                } else {
                    ((FooterImageViewHolder) holder).bind();
                }
            }
        }

        /**
         * The footer is counted in every mode, so the list has at least one row even with no
         * results.
         */
        @Override
        public int getItemCount() {
            int count;
            if (mSelectingExistingLocation) {
                count = mAdditionalLocations.size();
                if (!mPreventNewLocation) {
                    count++;
                }
            } else {
                count = mLocations.size();
                if (mIncludeCurrentLocation) {
                    count++;
                }
                if (mAllowNoLocations) {
                    count++;
                }
            }
            count++; // footer
            return count;
        }

        /**
         * Must stay in step with onBindViewHolder, which casts each holder based on these same
         * tests.
         */
        @Override
        public int getItemViewType(int position) {
            if (mSelectingExistingLocation) {
                if (position < mAdditionalLocations.size()) {
                    return RECYCLER_VIEW_TYPE_LOCATION;
                } else if (position == mAdditionalLocations.size() && !mPreventNewLocation) {
                    return RECYCLER_VIEW_TYPE_LOCATION;
                } else {
                    return RECYCLER_VIEW_TYPE_FOOTER;
                }
            } else  // include current location and/or full list
                if (position == 0 && mIncludeCurrentLocation) { // current location first
                    return RECYCLER_VIEW_TYPE_LOCATION;
                } else if ((mIncludeCurrentLocation && position - 1 < mLocations.size()) || (!mIncludeCurrentLocation && position < mLocations.size())) { // add other locations
                    return RECYCLER_VIEW_TYPE_LOCATION;
                } else if (mAllowNoLocations && position + 1 < getItemCount()) {
                    return RECYCLER_VIEW_TYPE_LOCATION;
                } else {
                    return RECYCLER_VIEW_TYPE_GOOGLE_FOOTER;
                }
        }

        /**
         * Only swaps the list reference; updateAdapter then reattaches the adapter so the rows are
         * rebound.
         */
        void setLocations(List<Location> locations) {
            mLocations = locations;
        }
    }
}
