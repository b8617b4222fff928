/*
 * Runs the ride-search screen: a Google map and a switchable list of carpool and vanpool matches
 * for the starting and ending addresses held in the shared Matches singleton's criteria. On
 * resume, checkToRefreshMatches either clears the search, fetches a route and then matches, waits
 * on a running request, refreshes stale results or just redraws. Results arrive as EventBus
 * messages on the main thread, and their handlers redraw markers, radius circles, routes, the
 * title and the list. Map work needs onMapReady to have stored mMap, and redraws wait while a
 * transition animation runs.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.CommuteMileageRate;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.LocationServices;
import com.peldaria.qummute.model.MapOptions;
import com.peldaria.qummute.model.Match;
import com.peldaria.qummute.model.Matches;
import com.peldaria.qummute.model.MatchesCriteria;
import com.peldaria.qummute.model.Member;
import com.peldaria.qummute.model.SpecialLocation;
import com.peldaria.qummute.model.User;
import com.peldaria.qummute.model.Vanpool;
import com.peldaria.qummute.model.VanpoolStop;
import com.peldaria.qummute.model.WelcomeRegions;
import com.peldaria.qummute.view.DividerItemHorizontalLine;
import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.LocationInfoWindow;
import com.peldaria.qummute.view.MatchInfoWindow;
import com.peldaria.qummute.view.SpecialLocationsViewer;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own map-ready callback and as the listener for both custom info windows, so taps on
 * their buttons arrive in the onSelect methods below.
 */
public class RidesFragment extends BaseFragment implements OnMapReadyCallback,
        LocationInfoWindow.LocationInfoWindowListener, MatchInfoWindow.MatchInfoWindowListener {

    public static final int FRAGMENT_CONTAINER_TYPE = 1;
    public static final String TAG = "QM_RidesFragment";
    /**
     * Bundle key written by newInstance and read back in onCreate into mResetSearch.
     */
    private static final String ARGUMENT_RESET_SEARCH = "reset_search";

    /**
     * Upper bound on how often the zoom-privacy toast appears; checkZoomLevelUpdateSelectedMatch
     * counts shows in mNumberOfTimesShowedPrivacyToast, which nothing in this class resets, so one
     * fragment instance shows it at most twice.
     */
    private static final int MAX_TIMES_TO_SHOW_PRIVACY_TOAST = 2;
    /**
     * View types for MemberAdapter: every position below the match count is a match row, and the
     * one extra position after them is the footer.
     */
    private static final int RECYCLER_VIEW_TYPE_MATCH = 1;
    private static final int RECYCLER_VIEW_TYPE_FOOTER = 2;

    private TextView mEmptyListTextView;
    private RecyclerView mRecyclerView;
    private MemberAdapter mAdapter;
    private TextView mLiveFlexTextView;
    private TextView mCommuteFlexTextView;
    private TextView mLiveAddressTextView;
    private TextView mCommuteAddressTextView;
    private ImageView mTransitImageView;
    private ImageView mLyftImageView;
    private ImageView mUberImageView;
    private ImageView mCompareImageView;
    private ImageView mMapOptionsImageView;
    /**
     * Set from outside through setGotoProfile; onResume opens the profile when it is true and the
     * user is logged in, and showProfile clears it so the jump happens once.
     */
    private boolean mGotoProfile;

    /**
     * The address field that was tapped sets exactly one of these two before the location picker
     * opens; updateLocation reads them to decide which criteria location to replace, then clears
     * both.
     */
    private boolean mChangeLiveLocation;
    private boolean mChangeCommuteLocation;
    private MenuItem mRefineItem;
    private AlertDialog mTooManyMatchesDialog;
    /**
     * Match whose member or vanpool details were requested by showMatchDetails; when the load
     * message arrives, onGotMemberMessage calls showMatchDetails with it again, and that call
     * clears this field once the details are present.
     */
    private Match mGettingMatchDetails;

    private AlertDialog mErrorFetchingMatchDialog;
    /**
     * Request to wipe the criteria and results at the next checkToRefreshMatches; it can come from
     * the newInstance argument, setResetSearch, or updateLocation when no location remains, and
     * that check sets it back to false.
     */
    private boolean mResetSearch;
    /**
     * May be supplied by setMapOptions before onCreate runs, so onCreate only creates a default
     * when it is still null; onResume applies map type, traffic and special-location changes when
     * its changed flag is set.
     */
    private MapOptions mMapOptions;
    private SpecialLocationsViewer mSpecialLocationsViewer;
    private Marker mSelectedSpecialLocationMarker;
    private LocationInfoWindow mSpecialLocationMarkerInfoWindow;
    /**
     * Marker queued by the left and right info-window buttons; the info-window close listener
     * opens it after the current window closes, and showSelectedMarker clears it when it is the
     * marker being selected.
     */
    private Marker mNearbyMarkerToShow;
    /**
     * Visible match markers, live and commute, inside a small screen-space box around the selected
     * match marker, rebuilt on each fresh selection; the arrow buttons cycle through this list,
     * and the info window shows arrows only when it holds more than one marker.
     */
    private List<Marker> mNearbyMarkers;
    private Marker mSelectedMatchLocationMarker;
    private MatchInfoWindow mMatchMarkerInfoWindow;
    /**
     * True from camera-move start until idle or cancel; the info-window close listener ignores
     * closes while it is true, so windows closed by hideInfoWindows(false) during a move do not
     * turn into a full deselect or open a queued marker.
     */
    private boolean mMovingMap;
    /**
     * Marker pools indexed like Matches.get().getMatches(): marker i shows match i. The pools only
     * grow, through updateLiveMarkersToSize and updateCommuteMarkersToSize, and surplus markers
     * are hidden rather than removed.
     */
    private List<Marker> mLiveMarkers;
    private List<Marker> mCommuteMarkers;
    /**
     * Route of the selected match, drawn by onGotMatchDirectionsMessage and removed on each redraw
     * or when hideInfoWindows deselects; mUsersRoute is the user's own route, rebuilt from the
     * criteria by updateMapAndTable.
     */
    private Polyline mMatchRoute;
    private Polyline mUsersRoute;
    private MapView mMapView;
    /**
     * A fresh, untouched criteria object used only as a baseline: updateOptionMenuItems compares
     * against it to pick the refine icon, and updateProgressBar to tell an empty search apart from
     * one with no matches.
     */
    private MatchesCriteria mDefaultCriteria;
    /**
     * Markers for the user's own starting and ending addresses; each is created once on first
     * need, then only moved and shown or hidden.
     */
    private Marker mLiveMarker;
    private BitmapDescriptor mLiveMarkerDescriptor;
    private BitmapDescriptor mCommuteMarkerDescriptor;
    private Marker mCommuteMarker;
    /**
     * The circle options are kept and re-centered on each redraw, but the Circle objects are
     * removed and re-added by updateMapAndTable, which nulls them after removal.
     */
    private CircleOptions mLiveCircleOptions;
    private Circle mLiveCircle;
    private Circle mCommuteCircle;
    private CircleOptions mCommuteCircleOptions;
    private MenuItem mListViewItem;
    private MenuItem mMapViewItem;
    private GoogleMap mMap;
    /**
     * Pixel padding for framing both addresses or all matches; single-address framing in
     * adjustMapBounds uses zero padding.
     */
    private int mGoogleMapPadding;
    private Toast mLocationPrivacyToast;
    private int mNumberOfTimesShowedPrivacyToast;
    private Picasso mPicasso;
    /**
     * While a transition animation runs, updateMap and updateAdapter only set mRefreshMap or
     * mRefreshAdapter; onAnimationEnd clears mFragmentAnimating and runs whichever update was
     * deferred.
     */
    private boolean mFragmentAnimating;
    private boolean mRefreshMap;
    private boolean mRefreshAdapter;
    private AlertDialog mFailedToGetMatchesDialog;
    private AlertDialog mHaveALocationToUseCriteriaDialog;
    private AlertDialog mMemberToUserCriteriaDialog;
    private AlertDialog mEnterAddressDialog;
    private SystemActivityDialog mSystemActivityDialog;

    /**
     * Passes the reset flag through the arguments bundle, which the system keeps when it recreates
     * the fragment.
     */
    public static RidesFragment newInstance(boolean resetSearch) {
        Bundle arguments = new Bundle();
        arguments.putBoolean(ARGUMENT_RESET_SEARCH, resetSearch);

        RidesFragment fragment = new RidesFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are null when the fragment is built without newInstance, leaving mResetSearch
        // as it was.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mResetSearch = arguments.getBoolean(ARGUMENT_RESET_SEARCH);
        }

        // Keeps options already supplied through setMapOptions instead of overwriting them.
        if (mMapOptions == null) {
            mMapOptions = new MapOptions();
        }

        mDefaultCriteria = new MatchesCriteria();
        mLiveMarkers = new ArrayList<>();
        mCommuteMarkers = new ArrayList<>();
        mNearbyMarkers = new ArrayList<>();

        // 60 scaled units become the pixel padding passed to newLatLngBounds in adjustMapBounds.
        mGoogleMapPadding = (int) Device.scaledDimension(60);

        // One Picasso instance per fragment, used by MatchViewHolder for member photos; it is
        // built only when an activity is attached at this point.
        if (getActivity() != null) {
            mPicasso = new Picasso.Builder(getActivity()).build();
        }

        // Requests the commute mileage rate when the fragment is created; nothing in this class
        // waits for the result.
        CommuteMileageRate.get().fetchRate(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parent, Bundle savedInstanceState) {

        // Pairs with the unregister in onDestroyView. Because onEvent(Match) is sticky, the last
        // posted Match can be delivered during this call, which is why that handler returns while
        // mAdapter is still null.
        EventBus.getDefault().register(this);

        View rootView = layoutInflater.inflate(R.layout.fragment_rides, parent, false);

        RelativeLayout overlayLayout = rootView.findViewById(R.id.relative_layout);

        mMapView = rootView.findViewById(R.id.mapView);
        // The MapView needs each lifecycle call forwarded, onCreate here and onStart through
        // onLowMemory below; getMapAsync delivers the GoogleMap later in onMapReady, so mMap is
        // null until then and map methods check for it.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
        mMapView.setVisibility(View.VISIBLE);

        matchActivityBackgroundColor(rootView);

        // Both info windows draw into the overlay layout above the map and report button taps back
        // to this fragment through their listener interfaces.
        mSpecialLocationMarkerInfoWindow = new LocationInfoWindow(getActivity(), overlayLayout, false);
        mSpecialLocationMarkerInfoWindow.setLocationInfoWindowListener(this);

        mMatchMarkerInfoWindow = new MatchInfoWindow(getActivity(), overlayLayout);
        mMatchMarkerInfoWindow.setMatchInfoWindowListener(this);

        mRecyclerView = rootView.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DividerItemHorizontalLine divider = new DividerItemHorizontalLine(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(divider);
        // The list starts invisible behind the map; the list and map menu items swap visibility
        // through showRecyclerView and showMapView.
        mRecyclerView.setVisibility(View.INVISIBLE);
        mRecyclerView.setBackgroundColor(getActivityBackgroundColor());
        mRecyclerView.setHasFixedSize(true);

        mLiveAddressTextView = rootView.findViewById(R.id.starting_address_text_view);
        mCommuteAddressTextView = rootView.findViewById(R.id.ending_address_text_view);
        mLiveFlexTextView = rootView.findViewById(R.id.starting_flex_text_view);
        mCommuteFlexTextView = rootView.findViewById(R.id.ending_flex_text_view);
        mTransitImageView = rootView.findViewById(R.id.transit_image_view);
        mLyftImageView = rootView.findViewById(R.id.lyft_image_view);
        mUberImageView = rootView.findViewById(R.id.uber_image_view);
        mCompareImageView = rootView.findViewById(R.id.compare_image_view);
        mMapOptionsImageView = rootView.findViewById(R.id.map_options_image_view);

        // Each address field records which side the picker will change before opening it;
        // updateLocation later applies the picked location to that side.
        mLiveAddressTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChangeLiveLocation = true;
                mChangeCommuteLocation = false;
                showAddLocation();
            }
        });

        mCommuteAddressTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChangeLiveLocation = false;
                mChangeCommuteLocation = true;
                showAddLocation();
            }
        });

        // Flex taps open the radius editor for one side only; showDistanceFlex first asks for the
        // address when that side has no coordinates.
        mLiveFlexTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDistanceFlex(true, false);
            }
        });

        mCommuteFlexTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDistanceFlex(false, true);
            }
        });

        mTransitImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when the transit route has a non-empty URL. The branding flag picks
                // which app package the view intent is pinned to, and startActivityOrAnyApp
                // launches it.
                if (Matches.get().getCriteria().getTransitRoute() != null
                        && Matches.get().getCriteria().getTransitRoute().getUrlString() != null
                        && Matches.get().getCriteria().getTransitRoute().getUrlString().length() > 0) {

                        Intent i = new Intent(Intent.ACTION_VIEW);

                        if (Branding.get(getActivity()).isUseVTTripPlanner()) {
                            i.setPackage("com.android.chrome");
                        } else {
                            i.setPackage("com.google.android.apps.maps");
                        }

                        i.setData(Uri.parse(Matches.get().getCriteria().getTransitRoute().getUrlString()));
                        startActivityOrAnyApp(i);
                }
            }
        });

        mLyftImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a ride-request link from getLyftShared() in the criteria. Pickup
                // coordinates are added only when the live location has them, and destination only
                // inside that branch, so an ending address alone sends neither. The app's own URI
                // scheme is used when Device.isPackageInstalled finds the app, otherwise a web
                // URL. Example: a live location at 40.1, -75.2 adds pickup[latitude]=40.1 and
                // pickup[longitude]=-75.2.
                if (Matches.get().getCriteria().getLyftShared() != null) {

                    Map<String, String> params = new HashMap<>();

                    if (Matches.get().getCriteria().getLyftShared().getProductId() != null) {
                        params.put("id", Matches.get().getCriteria().getLyftShared().getProductId());
                    }

                    if (Matches.get().getCriteria().getLyftShared().getClientId() != null) {
                        params.put("partner", Matches.get().getCriteria().getLyftShared().getClientId());
                    }

                    if (Matches.get().getCriteria().getLiveLocation() != null
                            && Matches.get().getCriteria().getLiveLocation().haveLatitudeAndLongitude()) {

                        params.put("pickup[latitude]", String.valueOf(Matches.get().getCriteria().getLiveLocation().getLatitude()));
                        params.put("pickup[longitude]", String.valueOf(Matches.get().getCriteria().getLiveLocation().getLongitude()));

                        if (Matches.get().getCriteria().getCommuteLocation() != null
                                && Matches.get().getCriteria().getCommuteLocation().haveLatitudeAndLongitude()) {

                            params.put("destination[latitude]", String.valueOf(Matches.get().getCriteria().getCommuteLocation().getLatitude()));
                            params.put("destination[longitude]", String.valueOf(Matches.get().getCriteria().getCommuteLocation().getLongitude()));
                        }
                    }

                    Uri lyftUri;
                    if (getActivity() != null && Device.isPackageInstalled(getActivity(), "me.lyft.android")) {
                        lyftUri = Uri.parse("lyft://ridetype");
                    } else {
                        lyftUri = Uri.parse("https://lyft.com/ride");
                    }

                    Uri.Builder builder = lyftUri.buildUpon();
                    // Parameter order follows HashMap iteration and is unspecified; each key
                    // appears once because the map holds one value per key.
                    for (String key : params.keySet()) {
                        builder.appendQueryParameter(key, params.get(key));
                    }

                    Uri requestUri = builder.build();
                    String requestUrl = requestUri.toString();

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(requestUri);
                    startActivity(i);
                }
            }
        });

        mUberImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same construction as the mLyftImageView handler but with getUberPOOL() keys:
                // product and client ids when present, and action=setPickup plus pickup
                // coordinates only when the live location has coordinates, with dropoff nested
                // inside that case.
                if (Matches.get().getCriteria().getUberPOOL() != null) {

                    Map<String, String> params = new HashMap<>();

                    if (Matches.get().getCriteria().getUberPOOL().getProductId() != null) {
                        params.put("product_id", Matches.get().getCriteria().getUberPOOL().getProductId());
                    }

                    if (Matches.get().getCriteria().getUberPOOL().getClientId() != null) {
                        params.put("client_id", Matches.get().getCriteria().getUberPOOL().getClientId());
                    }

                    if (Matches.get().getCriteria().getLiveLocation() != null
                            && Matches.get().getCriteria().getLiveLocation().haveLatitudeAndLongitude()) {

                        params.put("action", "setPickup");
                        params.put("pickup[latitude]", String.valueOf(Matches.get().getCriteria().getLiveLocation().getLatitude()));
                        params.put("pickup[longitude]", String.valueOf(Matches.get().getCriteria().getLiveLocation().getLongitude()));

                        if (Matches.get().getCriteria().getCommuteLocation() != null
                                && Matches.get().getCriteria().getCommuteLocation().haveLatitudeAndLongitude()) {

                            params.put("dropoff[latitude]", String.valueOf(Matches.get().getCriteria().getCommuteLocation().getLatitude()));
                            params.put("dropoff[longitude]", String.valueOf(Matches.get().getCriteria().getCommuteLocation().getLongitude()));
                        }
                    }

                    Uri uberUri;
                    if (getActivity() != null && Device.isPackageInstalled(getActivity(), "com.ubercab")) {
                        uberUri = Uri.parse("uber://");
                    } else {
                        uberUri = Uri.parse("https://m.uber.com/ul/");
                    }

                    Uri.Builder builder = uberUri.buildUpon();
                    for (String key : params.keySet()) {
                        builder.appendQueryParameter(key, params.get(key));
                    }

                    Uri requestUri = builder.build();
                    String requestUrl = requestUri.toString();

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(requestUri);
                    startActivity(i);
                }
            }
        });

        mCompareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCompareModes();
            }
        });

        mMapOptionsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMapOptions();
            }
        });

        // Starts empty; updateProgressBar writes the status message each time the adapter is
        // updated.
        mEmptyListTextView = rootView.findViewById(R.id.empty_text_view);
        mEmptyListTextView.setText("");
        mEmptyListTextView.setVisibility(View.VISIBLE);

        mSystemActivityDialog = new SystemActivityDialog(getActivity());

        // Lets this fragment add the refine and map/list items through onCreateOptionsMenu.
        setHasOptionsMenu(true);

        // Runs before onMapReady, so mMap is still null and this only clears or sets the
        // deferred-refresh flag; onMapReady centers the map later.
        updateMap();

        return rootView;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // Only real animation resources (nextAnim > 0) get a listener; the listener brackets the
        // transition with mFragmentAnimating so map and list redraws wait until it ends.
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

                    // Replays updates that were requested during the animation, the adapter before
                    // the map.
                    if (mRefreshAdapter) {
                        updateAdapter();
                    }

                    if (mRefreshMap) {
                        updateMap();
                    }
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        // Clearing first keeps items from piling up when the menu is rebuilt while items are
        // already present.
        if (menu != null) {
            menu.clear();
        }

        menuInflater.inflate(R.menu.rides_options, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Cached so updateOptionMenuItems can change icon and visibility later, such as after a
        // view switch.
        mRefineItem = menu.findItem(R.id.refine_item);
        mListViewItem = menu.findItem(R.id.list_item);
        mMapViewItem = menu.findItem(R.id.map_item);

        updateOptionMenuItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean handled = false;

        // Switching views also refreshes the menu so only the item for the hidden view stays
        // visible; unknown ids return false so other handlers can take them.
        switch (menuItem.getItemId()) {
            case R.id.refine_item:
                showCriteria();
                handled = true;
                break;
            case R.id.map_item:
                showMapView();
                updateOptionMenuItems();
                handled = true;
                break;
            case R.id.list_item:
                showRecyclerView();
                updateOptionMenuItems();
                handled = true;
                break;
        }

        return handled;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;

        // The info windows and the special-locations viewer need the map instance, so they are
        // wired here rather than in onCreateView.
        mSpecialLocationMarkerInfoWindow.setMap(mMap);
        mMatchMarkerInfoWindow.setMap(mMap);

        mSpecialLocationsViewer = new SpecialLocationsViewer(getActivity(), mMap, mSpecialLocationMarkerInfoWindow);

        if (mMap != null) {
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setCompassEnabled(false);
            mMap.getUiSettings().setTiltGesturesEnabled(false);
            mMap.getUiSettings().setRotateGesturesEnabled(false);

            // The my-location layer is enabled only when location services are on; updateMap
            // repeats the same check.
            if (LocationServices.servicesEnabled(getActivity())) {
                mMap.setMyLocationEnabled(true);
            }

            // Every info window goes through LocationInfoWindowAdapter, which draws custom views
            // for special-location and match markers.
            mMap.setInfoWindowAdapter(new LocationInfoWindowAdapter());

            // Returning true consumes the tap, so the map neither centers on the marker nor opens
            // its default window; showSelectedMarker decides what to show, possibly after a fetch.
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    showSelectedMarker(marker);
                    return true;
                }
            });

            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                }
            });

            // Fires both when the user closes a window and when an arrow button calls
            // hideInfoWindow. Outside camera moves it deselects everything, then opens a queued
            // nearby marker after 300 ms, which completes the arrow-button cycle.
            mMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
                @Override
                public void onInfoWindowClose(Marker marker) {
                    if (! mMovingMap) {
                        hideInfoWindows(true);

                        if (mNearbyMarkerToShow != null) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showSelectedMarker(mNearbyMarkerToShow);
                                }
                            }, 300);
                        }
                    }
                }
            });

            // Hides windows without deselecting, so the selected match marker can be reopened when
            // the camera stops.
            mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int reason) {
                    mMovingMap = true;
                    hideInfoWindows(false);
                }
            });

            // Cancel and idle end a move the same way: re-check the zoom cap, which also reopens
            // the selected window, and redraw special locations for the new viewport.
            mMap.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {
                @Override
                public void onCameraMoveCanceled() {
                    mMovingMap = false;
                    checkZoomLevelUpdateSelectedMatch();
                    updateSpecialLocations();
                }
            });

            mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    mMovingMap = false;
                    checkZoomLevelUpdateSelectedMatch();
                    updateSpecialLocations();
                }
            });

            // The first camera position is the branding's default center and zoom.
            showDefaultMap();
        }
    }

    @Override
    public void onSelectLocationInfoWindowInfoButton() {

        // Opens the website only when the selected marker's tag is a SpecialLocation with a
        // non-empty website.
        if (mSelectedSpecialLocationMarker != null) {

            Object object = mSelectedSpecialLocationMarker.getTag();

            if (object instanceof SpecialLocation) {

                SpecialLocation specialLocation = (SpecialLocation) object;
                if (specialLocation.getWebsite() != null
                        && specialLocation.getWebsite().length() > 0) {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(specialLocation.getWebsite()));
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * The location info window's second button does nothing on this screen.
     */
    @Override
    public void onSelectLocationInfoWindowMoreButton() {
    }

    @Override
    public void onSelectMatchInfoWindowRightButton() {

        // Finds the selected marker in mNearbyMarkers and queues the next one, wrapping past the
        // end: with three nearby markers and the selection at index 2, index 0 is queued. Hiding
        // the window then fires the close listener, which shows the queued marker. If the
        // selection is not in the list, nothing happens.
        if (mSelectedMatchLocationMarker != null && mNearbyMarkers != null && mNearbyMarkers.size() > 0) {

            int selectedIndex = -1;

            for (int i = 0; i < mNearbyMarkers.size(); i ++) {
                Marker nearbyMarker = mNearbyMarkers.get(i);
                if (mSelectedMatchLocationMarker.equals(nearbyMarker)) {
                    selectedIndex = i;
                    break;
                }
            }

            if (selectedIndex != -1) {
                int nextIndex = selectedIndex + 1;
                if (nextIndex == mNearbyMarkers.size()) {
                    nextIndex = 0;
                }

                mNearbyMarkerToShow = mNearbyMarkers.get(nextIndex);
                mSelectedMatchLocationMarker.hideInfoWindow();
            }
        }
    }

    @Override
    public void onSelectMatchInfoWindowLeftButton() {

        // Mirror of the right button, stepping backward with wrap-around: with three markers and
        // the selection at index 0, index 2 is queued.
        if (mSelectedMatchLocationMarker != null && mNearbyMarkers != null && mNearbyMarkers.size() > 0) {

            int selectedIndex = -1;

            for (int i = 0; i < mNearbyMarkers.size(); i ++) {
                Marker nearbyMarker = mNearbyMarkers.get(i);
                if (mSelectedMatchLocationMarker.equals(nearbyMarker)) {
                    selectedIndex = i;
                    break;
                }
            }

            if (selectedIndex != -1) {
                int previousIndex = selectedIndex - 1;
                if (previousIndex < 0) {
                    previousIndex = mNearbyMarkers.size() - 1;
                }

                mNearbyMarkerToShow = mNearbyMarkers.get(previousIndex);
                mSelectedMatchLocationMarker.hideInfoWindow();
            }
        }
    }

    @Override
    public void onSelectMatchInfoWindowDetailsButton() {

        // Opens details for the match in the selected marker's tag; showMatchDetails loads them
        // first when needed.
        if (mSelectedMatchLocationMarker != null) {

            Object object = mSelectedMatchLocationMarker.getTag();

            if (object instanceof Match) {
                showMatchDetails((Match) object);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // updateRidesFragment gates all resume work, including resuming the MapView.
        if (updateRidesFragment()) {
            if (mMapView != null) {
                mMapView.onResume();
            }

            boolean done = true;

            // The account checks are exclusive and ordered: expired password, then expired
            // profile, then unverified email, then a pending profile jump. The dialogs cannot be
            // cancelled, so their button is the only way out, and the refresh below still runs
            // beneath them.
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

            } else if (User.get(getActivity()).isLoggedIn() && User.get(getActivity()).isProfileExpired()) {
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

            } else if (mGotoProfile && User.get(getActivity()).isLoggedIn()) {
                // Skips the refresh below because another fragment replaces this one after the
                // delay.
                done = false;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showProfile();
                    }
                }, Globals.DELAY_IN_MILLISECONDS_TO_PROCEED_TO_NEXT_FRAGMENT);
            }

            if (done) {
                // Region data is fetched only when the branding has none; the result reaches
                // setTitle through onGotWelcomeRegionsMessage.
                if (getActivity() != null && Branding.get(getActivity()).getWelcomeRegion() == null) {
                    WelcomeRegions.get().fetchRegions(getActivity());
                }

                // Applies changed map options once, clearing the flag first so later resumes do
                // not reapply them; the special-locations toast counter is reset so the new
                // settings can warn again.
                if (mMap != null && mMapOptions != null && mMapOptions.isOptionsChanged()) {
                    mMapOptions.setOptionsChanged(false);

                    mMap.setMapType(mMapOptions.getMapType());
                    mMap.setTrafficEnabled(mMapOptions.isTraffic());

                    if (mSpecialLocationsViewer != null) {
                        mSpecialLocationsViewer.setNumberOfTimesShowedTooManyToast(0);
                        updateSpecialLocations();
                    }
                }

                // Header widgets are refreshed from the criteria before checkToRefreshMatches,
                // which may redraw the map and list.
                setTitle();
                updateFlexButtons();
                updateAddressButtons();
                updateMapOverlayButtons();

                checkToRefreshMatches();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mMapView != null) {
            mMapView.onPause();
        }

        // Only hides the activity dialog; onDestroyView dismisses it.
        mSystemActivityDialog.hide();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each map lifecycle method forwards the fragment callback, guarded because mMapView is
        // null before onCreateView runs.
        if (mMapView != null) {
            mMapView.onStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mMapView != null) {
            mMapView.onStop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (mMapView != null) {
            mMapView.onSaveInstanceState(bundle);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(mDefaultCriteria);

        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismisses the dialog and unregisters from EventBus, matching the register in
        // onCreateView; no message handler runs after this until the view is created again.
        mSystemActivityDialog.dismiss();

        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConfigurationChangedMessage(BottomNavActivity.ConfigurationChangedMessage message) {
        // A configuration change closes every info window and clears the selection.
        hideInfoWindows(true);
    }

    /**
     * Resume-time decision chain, checked in order: a requested reset wins; changed criteria start
     * the route-then-matches pipeline (fetchUsersRoute, onGotUsersRouteMessage, fetchMatches,
     * onGotMatchesMessage); a route or match request already running only shows the searching
     * dialog and refreshes the list; existing results are aged; with no results at all the
     * criteria are cleared.
     */
    private void checkToRefreshMatches() {

        if (mResetSearch) {
            mResetSearch = false;

            hideInfoWindows(true);

            clearSearchCriteriaAndResults();

        } else if (Matches.get().getCriteria().isCriteriaChanged()) {
            hideInfoWindows(true);

            fetchUsersRoute();

        } else if (Matches.get().getCriteria().isGettingUsersRoute()) {
            mSystemActivityDialog.showSearching(false);
            hideInfoWindows(true);
            updateAdapter();

        } else if (Matches.get().isGettingMatches()) {
            mSystemActivityDialog.showSearching(false);
            hideInfoWindows(true);
            updateAdapter();

        } else if (Matches.get().getUpdatedDate() != null) {

            // Matches may have expired based on updated date
            long secondsSince = (new Date().getTime() - Matches.get().getUpdatedDate().getTime()) / 1000;

            // Example: results updated 12 minutes ago give 720 seconds, above 600 but not above
            // 1800, so matches are refreshed; after 45 minutes (2700 seconds) everything is
            // cleared; under 10 minutes only the list is refreshed.
            if (secondsSince > (30 * 60)) { // 30 minutes

                hideInfoWindows(true);
                clearSearchCriteriaAndResults();

            } else if (secondsSince > (10 * 60)) { // 10 minutes

                hideInfoWindows(true);
                Matches.get().refreshMatches(getActivity());

            } else {
                updateAdapter();
            }

        } else {
            hideInfoWindows(true);
            clearSearchCriteriaAndResults();
        }
    }

    /**
     * Enforces the privacy zoom cap when matches exist: at zoom 14 or closer the camera is pulled
     * back to 14 if beyond it and the privacy toast shows, at most MAX_TIMES_TO_SHOW_PRIVACY_TOAST
     * times. Below 14 the selected match window, hidden during the move, is reopened.
     * adjustMapBounds also sets a max zoom preference of 14 whenever matches exist.
     */
    private void checkZoomLevelUpdateSelectedMatch() {

        if (mMap != null
                && getActivity() != null
                && Matches.get().getMatches() != null
                && Matches.get().getMatches().size() > 0) {

            if (mMap.getCameraPosition().zoom >= 14) {

                if (mMap.getCameraPosition().zoom > 14) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.zoomTo(14);
                    mMap.animateCamera(cameraUpdate);
                }

                // The toast is built once and reused for every later show.
                if (mLocationPrivacyToast == null) {
                    mLocationPrivacyToast = Toast.makeText(getActivity(), "For privacy reasons, you cannot zoom in too closely when viewing other people's locations.", Toast.LENGTH_SHORT);
                    mLocationPrivacyToast.setGravity(Gravity.CENTER, 0, 0);
                }

                if (mNumberOfTimesShowedPrivacyToast < MAX_TIMES_TO_SHOW_PRIVACY_TOAST) {
                    mLocationPrivacyToast.show();
                    mNumberOfTimesShowedPrivacyToast ++;
                }

                if (mSelectedMatchLocationMarker != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 300);
                }

            } else if (mSelectedMatchLocationMarker != null) {
                mSelectedMatchLocationMarker.showInfoWindow();
            }
        }
    }

    /**
     * Resets the shared criteria and match list, then refreshes the title, flex and address fields
     * and redraws so the screen shows the empty state.
     */
    private void clearSearchCriteriaAndResults() {
        Matches.get().getCriteria().resetCriteria();
        Matches.get().clearMatches();

        setTitle();
        updateFlexButtons();
        updateAddressButtons();

        updateMapAndTable();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotWelcomeRegionsMessage(WelcomeRegions.GotWelcomeRegionsMessage message) {
        // Success and failure both just retitle; after a failure setTitle falls back to "Find
        // Members" while the branding still has no region.
        setTitle();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetWelcomeRegionsMessage(WelcomeRegions.FailedToGetWelcomeRegionsMessage message) {
        onGotWelcomeRegionsMessage(null);
    }

    private void fetchUsersRoute() {
        // Shows the searching dialog and asks the criteria to check locations, fetch the route and
        // update boundaries; the outcome arrives as GotUsersRouteMessage or
        // FailedToGetUsersRouteMessage.
        mSystemActivityDialog.showSearching(false);
        Matches.get().getCriteria().checkLocationsFetchRouteAndUpdateBoundaries(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotUsersRouteMessage(MatchesCriteria.GotUsersRouteMessage message) {
        fetchMatches();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetUsersRouteMessage(MatchesCriteria.FailedToGetUsersRouteMessage message) {
        // A failed route still goes on to fetchMatches, so matches are searched without the user's
        // route.
        onGotUsersRouteMessage(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotTransitRoutesMessage(MatchesCriteria.GotTransitRoutesMessage message) {
        // Transit and ride-hailing results only change button visibility; the failure handlers
        // reuse the success path because the update methods hide buttons whose data is missing or
        // unavailable.
        updateTransitButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetTransitRoutesMessage(MatchesCriteria.FailedToGetTransitRoutesMessage message) {
        onGotTransitRoutesMessage(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotRideHailingMessage(MatchesCriteria.GotRideHailingMessage message) {
        updateRideHailingButtons();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetRideHailingMessage(MatchesCriteria.FailedToGetRideHailingMessage message) {
        onGotRideHailingMessage(null);
    }

    private void fetchMatches() {

        Matches.get().fetchMatches(getActivity());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMatchesMessage(Matches.GotMatchesMessage message) {

        // Redraws with the new results and closes the searching dialog. A total above 250 also
        // shows a dialog, built once and retitled on each show with the formatted total followed
        // by " Matches".
        setTitle();
        updateMapAndTable();
        mSystemActivityDialog.hide();

        if (Matches.get().getTotal() > 250) {
            if (mTooManyMatchesDialog == null && getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Yikes!");
                builder.setMessage("Your search resulted in so many matches we can't display them all. Try changing your search.");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSystemActivityDialog.hide();
                    }
                });

                mTooManyMatchesDialog = builder.create();
            }

            mTooManyMatchesDialog.setTitle(Format.get().numberWithSignificantDigits(Matches.get().getTotal(), 0) + " Matches");
            mTooManyMatchesDialog.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetMatchesMessage(Matches.FailedToGetMatchesMessage message) {

        // Redraws in the failure state so updateProgressBar can show the connection message, then
        // shows a dialog that is built once and reused.
        setTitle();
        updateMapAndTable();
        mSystemActivityDialog.hide();

        if (mFailedToGetMatchesDialog == null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15  Oops");
            builder.setMessage("Sorry, we couldn't get your matches.  Please check your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mSystemActivityDialog.hide();
                }
            });

            mFailedToGetMatchesDialog = builder.create();
        }

        mFailedToGetMatchesDialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMemberMessage(Member.GotMemberMessage message) {

        // Runs after a member load started by showMatchDetails or showSelectedMarker. A pending
        // details request calls showMatchDetails again, which now finds the member loaded;
        // otherwise the selected marker's window reopens with the new data. Vanpool loads reuse
        // this handler.
        mSystemActivityDialog.hide();

        if (mGettingMatchDetails != null) {
            showMatchDetails(mGettingMatchDetails);
        } else if (mSelectedMatchLocationMarker != null) {
            mSelectedMatchLocationMarker.showInfoWindow();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetMemberMessage(Member.FailedToGetMemberMessage message) {

        // A failed member load shows the shared dialog built by showErrorFetchMatchDialog whether
        // or not a details request is pending.
        mSystemActivityDialog.hide();

        if (mGettingMatchDetails != null) {
            showErrorFetchMatchDialog();
        } else {
            showErrorFetchMatchDialog();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotVanpoolMessage(Vanpool.GotVanpoolMessage message) {

        onGotMemberMessage(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetVanpoolMessage(Vanpool.FailedToGetVanpoolMessage message) {

        mSystemActivityDialog.hide();

        if (mGettingMatchDetails != null) {
            showErrorFetchMatchDialog();
        } else {
            showErrorFetchMatchDialog();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetMatchMessage(Matches.FailedToGetMatchMessage message) {

        // A failed single-match load shows the same dialog as a failed member or vanpool load.
        showErrorFetchMatchDialog();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Match match) {

        // Sticky Match events refresh the list row for the same member or vanpool. Ids must be
        // positive to pair, so two matches with zero ids never match; the first hit ends the scan,
        // and rows beyond the adapter count are skipped. Events before the adapter exists are
        // ignored.
        if (mAdapter == null || (match.getMemberId() <= 0 && match.getVanpoolId() <= 0)) {
            return;
        }

        for (int i = 0; i < Matches.get().getMatches().size(); i ++) {

            Match existingMatch = Matches.get().getMatches().get(i);

            if ((existingMatch.getMemberId() > 0 && existingMatch.getMemberId() == match.getMemberId())
                || (existingMatch.getVanpoolId() > 0 && existingMatch.getVanpoolId() == match.getVanpoolId())) {

                if (i < mAdapter.getItemCount()) {
                    mAdapter.notifyItemChanged(i);
                }

                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMatchDirectionsMessage(Match.GotMatchDirectionsMessage message) {

        // Draws the directions of whichever match sits on the currently selected marker, read from
        // its tag rather than from the message, and replaces any earlier match route. Every
        // encoded polyline is decoded and appended, so they form one line.
        GoogleMap googleMap = mMap;
        if (googleMap != null && getActivity() != null && mSelectedMatchLocationMarker != null) {

            Object object = mSelectedMatchLocationMarker.getTag();
            if (object instanceof Match) {

                Match match = (Match) object;
                if (match.getDirections() != null && match.getDirections().getPolylines() != null) {
                    PolylineOptions polylineOptions = new PolylineOptions();
                    polylineOptions.clickable(false);
                    polylineOptions.color(getActivity().getResources().getColor(R.color.colorMapRoute));

                    for (int i = 0; i < match.getDirections().getPolylines().size(); i ++) {
                        String encodedPolyline = match.getDirections().getPolylines().get(i);
                        polylineOptions.addAll(PolyUtil.decode(encodedPolyline));
                    }

                    if (mMatchRoute != null) {
                        mMatchRoute.remove();
                    }

                    mMatchRoute = googleMap.addPolyline(polylineOptions);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotSpecialLocationMessage(SpecialLocation.GotSpecialLocationMessage message) {

        // Special-location loads, successful or failed, close the loading dialog and reopen the
        // selected marker's window.
        mSystemActivityDialog.hide();

        if (mSelectedSpecialLocationMarker != null) {
            mSelectedSpecialLocationMarker.showInfoWindow();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetSpecialLocationMessage(SpecialLocation.FailedToGetSpecialLocationMessage message) {
        onGotSpecialLocationMessage(null);
    }

    /**
     * Builds the action-bar title. After a search, a total of 1 ends in " Match", 3 in " Matches",
     * and 0 gives "No Matches". Before any search, it shows the welcome region's member count plus
     * " Members", or "Find Members" when no region is known.
     */
    private void setTitle() {
        if (updateRidesFragment() && getActivity() != null) {

            StringBuilder builder = new StringBuilder();
            if (Matches.get().getUpdatedDate() != null) {

                if (Matches.get().getTotal() > 0) {

                    builder.append(Format.get().numberWithSignificantDigits(Matches.get().getTotal(), 0));
                    builder.append(" Match");

                    if (Matches.get().getTotal() != 1) {
                        builder.append("es");
                    }
                } else {
                    builder.append("No Matches");
                }

            } else {
                if (Branding.get(getActivity()).getWelcomeRegion() != null) {
                    builder.append(Format.get().numberWithSignificantDigits(Branding.get(getActivity()).getWelcomeRegion().getMembers(), 0));
                } else {
                    builder.append("Find");
                }

                builder.append(" Members");
            }

            getActivity().setTitle(builder.toString());
        }
    }

    private void updateOptionMenuItems() {
        if (mRefineItem != null) {

            // The refine icon switches to its selected variant whenever the criteria differ from
            // mDefaultCriteria.
            if (Matches.get().getCriteria().hasSameCriteria(mDefaultCriteria)) {
                mRefineItem.setIcon(R.drawable.ic_refine);
            } else {
                mRefineItem.setIcon(R.drawable.ic_refine_selected);
            }

            mRefineItem.setVisible(true);
        }

        // The list and map items offer whichever view is hidden; if neither view is visible, both
        // items keep their current state.
        if (mMapViewItem != null && mListViewItem != null) {
            if (mRecyclerView != null && mRecyclerView.getVisibility() == View.VISIBLE) {
                mMapViewItem.setVisible(true);
                mListViewItem.setVisible(false);

            } else if (mMapView != null && mMapView.getVisibility() == View.VISIBLE) {
                mMapViewItem.setVisible(false);
                mListViewItem.setVisible(true);
            }
        }
    }

    /**
     * Deferred while animating; otherwise re-enables the location layer when allowed and jumps the
     * camera back to the branding's default view, discarding the current viewport.
     */
    public void updateMap() {
        if (! mFragmentAnimating) {
            mRefreshMap = false;

            if (mMap != null) {

                if (LocationServices.servicesEnabled(getActivity())) {
                    mMap.setMyLocationEnabled(true);
                }

                showDefaultMap();
            }

        } else {
            mRefreshMap = true;
        }
    }

    /**
     * Despite its name, this sets the empty-list message, and the first true branch wins: a
     * running search or any shown matches clear it, an error shows the connection message, a
     * positive total with an empty list shows the too-many message, criteria equal to
     * mDefaultCriteria prompt for an address, and anything else reports no matches.
     */
    private void updateProgressBar() {
        if (Matches.get().isGettingMatches()) {
            mEmptyListTextView.setText("");

        } else if (Matches.get().getMatches() != null && Matches.get().getMatches().size() > 0) {
            mEmptyListTextView.setText("");

        } else if (Matches.get().getErrorGettingMatches() != null) {
            mEmptyListTextView.setText("\uD83D\uDE15  Check your Internet connection");

        } else if (Matches.get().getUpdatedDate() != null && Matches.get().getTotal() > 0) {
            mEmptyListTextView.setText("\uD83D\uDE2E Sorry, too many matches to show!");

        } else if (Matches.get().getCriteria().isEqualToMatchesCriteria(mDefaultCriteria)) {
            mEmptyListTextView.setText("\uD83D\uDD0D  Enter an address to search for rides.");

        } else {
            mEmptyListTextView.setText("\uD83D\uDE15  Sorry, no matches");
        }
    }

    private void updateAdapter() {

        // Acts only while the fragment is added; during an animation it sets mRefreshAdapter
        // instead. Otherwise the adapter is created on first use, reattached if the RecyclerView
        // has none, or simply notified, and the empty message is refreshed each time.
        if (isAdded()) {
            if (! mFragmentAnimating) {
                mRefreshAdapter = false;

                if (mAdapter == null) {
                    mAdapter = new MemberAdapter();
                    mRecyclerView.setAdapter(mAdapter);
                    updateProgressBar();

                } else if (mRecyclerView.getAdapter() == null) {
                    mRecyclerView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                    updateProgressBar();

                } else {
                    mAdapter.notifyDataSetChanged();
                    updateProgressBar();
                }

            } else {
                mRefreshAdapter = true;
            }
        }
    }

    /**
     * Redraws the map from the shared criteria and matches, then the list. Routes and circles are
     * removed and re-added on each call, address markers are created once and moved, match markers
     * are placed only after a finished search with results, the camera is reframed, and a first
     * marker is auto-selected 1200 ms later.
     */
    private void updateMapAndTable() {
        GoogleMap googleMap = mMap;

        if (googleMap != null && getActivity() != null) {

            if (mUsersRoute != null) {
                mUsersRoute.remove();
            }

            if (mMatchRoute != null) {
                mMatchRoute.remove();
            }

            if (mLiveCircle != null) {
                mLiveCircle.remove();
                mLiveCircle = null;
            }

            if (mCommuteCircle != null) {
                mCommuteCircle.remove();
                mCommuteCircle = null;
            }

            Marker selectMarker = null;

            if (Matches.get().getCriteria().getLiveLocation() != null
                    && Matches.get().getCriteria().getLiveLocation().haveLatitudeAndLongitude()) {

                // The starting-address marker is created once at 0,0 and then moved to the
                // location; with no starting coordinates it is hidden instead.
                if (mLiveMarker == null) {
                    MarkerOptions markerOptions = new MarkerOptions()
                            .draggable(false)
                            .title("")
                            .snippet("")
                            .position(new LatLng(0, 0))
                            .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.map_marker_live)));

                    mLiveMarker = googleMap.addMarker(markerOptions);
                }

                mLiveMarker.setPosition(Matches.get().getCriteria().getLiveLocation().getLatLng());
                mLiveMarker.setVisible(true);

                if (mLiveCircleOptions == null) {
                    mLiveCircleOptions = new CircleOptions();
                    mLiveCircleOptions.strokeColor(getActivity().getResources().getColor(R.color.colorGreen));
                    mLiveCircleOptions.strokeWidth(1);
                    mLiveCircleOptions.fillColor(getActivity().getResources().getColor(R.color.colorGreenOverlayLight));
                }

                // Radius example: a flex of 2 miles gives 2 / 0.000621371, about 3218.7 meters;
                // the ending circle uses the same conversion.
                mLiveCircleOptions.center(Matches.get().getCriteria().getLiveLocation().getLatLng());
                // Miles to meters
                mLiveCircleOptions.radius((Matches.get().getCriteria().getLiveDistanceFlex() / 0.000621371));

                mLiveCircle = googleMap.addCircle(mLiveCircleOptions);

            } else if (mLiveMarker != null) {
                mLiveMarker.setVisible(false);
            }

            if (Matches.get().getCriteria().getCommuteLocation() != null
                    && Matches.get().getCriteria().getCommuteLocation().haveLatitudeAndLongitude()) {

                if (mCommuteMarker == null) {
                    MarkerOptions markerOptions = new MarkerOptions()
                            .draggable(false)
                            .title("")
                            .snippet("")
                            .position(new LatLng(0, 0))
                            .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.map_marker_commute)));

                    mCommuteMarker = googleMap.addMarker(markerOptions);
                }

                mCommuteMarker.setPosition(Matches.get().getCriteria().getCommuteLocation().getLatLng());
                mCommuteMarker.setVisible(true);

                if (mCommuteCircleOptions == null) {
                    mCommuteCircleOptions = new CircleOptions();
                    mCommuteCircleOptions.strokeColor(getActivity().getResources().getColor(R.color.colorRed));
                    mCommuteCircleOptions.strokeWidth(1);
                    mCommuteCircleOptions.fillColor(getActivity().getResources().getColor(R.color.colorRedOverlayLight));
                }

                mCommuteCircleOptions.center(Matches.get().getCriteria().getCommuteLocation().getLatLng());
                mCommuteCircleOptions.radius((Matches.get().getCriteria().getCommuteDistanceFlex() / 0.000621371));

                mCommuteCircle = googleMap.addCircle(mCommuteCircleOptions);

            } else if (mCommuteMarker != null) {
                mCommuteMarker.setVisible(false);
            }

            // The user's route can span several encoded polylines; they are decoded into one
            // PolylineOptions and render as a single line.
            if (Matches.get().getCriteria().getUsersRoute() != null
                    && Matches.get().getCriteria().getUsersRoute().size() > 0) {

                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.clickable(false);
                polylineOptions.color(getActivity().getResources().getColor(R.color.colorMapRoute));

                for (int i = 0; i < Matches.get().getCriteria().getUsersRoute().size(); i ++) {
                    String encodedPolyline = Matches.get().getCriteria().getUsersRoute().get(i);
                    polylineOptions.addAll(PolyUtil.decode(encodedPolyline));
                }

                mUsersRoute = googleMap.addPolyline(polylineOptions);
            }

            // Called here because the user's route may have just appeared or gone.
            updateCompareButton();

            // Match markers are placed only when no search is running and a completed search
            // returned at least one match; otherwise every pooled marker is hidden.
            if (! Matches.get().isGettingMatches()
                    && Matches.get().getMatches() != null
                    && Matches.get().getUpdatedDate() != null
                    && Matches.get().getMatches().size() > 0) {

                updateLiveMarkersToSize(Matches.get().getMatches().size());
                updateCommuteMarkersToSize(Matches.get().getMatches().size());

                // Looping over the largest of the three sizes hides leftovers: with 5 pooled
                // markers and 3 matches, indexes 3 and 4 get no match and are hidden. Each
                // marker's tag carries its Match so taps and info windows can find it.
                int markerCount = Math.max(Math.max(mCommuteMarkers.size(), mLiveMarkers.size()), Matches.get().getMatches().size());

                for (int i = 0; i < markerCount; i ++) {

                    Match match = null;

                    if (i < Matches.get().getMatches().size()) {
                        match = Matches.get().getMatches().get(i);
                    }

                    if (i < mLiveMarkers.size()) {

                        Marker marker = mLiveMarkers.get(i);

                        boolean visible = false;
                        if (match != null) {

                            marker.setTag(match);

                            // A member match uses the member's live and commute points; a vanpool
                            // match uses its first stop for the live marker. A marker whose
                            // position is missing stays hidden.
                            if (match.getMemberId() > 0) {
                                if (match.getLive() != null && match.getLive().getLatLng() != null) {
                                    marker.setPosition(match.getLive().getLatLng());
                                    visible = true;
                                }

                            } else if (match.getVanpoolId() > 0) {
                                if (match.getVanpoolStops() != null && match.getVanpoolStops().size() > 0) {
                                    VanpoolStop vanpoolStop = match.getVanpoolStops().get(0);
                                    if (vanpoolStop != null && vanpoolStop.getLatLng() != null) {
                                        marker.setPosition(vanpoolStop.getLatLng());
                                        visible = true;
                                    }
                                }
                            }
                        }

                        marker.setVisible(visible);
                    }

                    if (i < mCommuteMarkers.size()) {

                        Marker marker = mCommuteMarkers.get(i);

                        boolean visible = false;
                        if (match != null) {

                            marker.setTag(match);

                            if (match.getMemberId() > 0) {
                                if (match.getCommute() != null && match.getCommute().getLatLng() != null) {
                                    marker.setPosition(match.getCommute().getLatLng());
                                    visible = true;
                                }

                            } else if (match.getVanpoolId() > 0) {
                                if (match.getVanpoolStops() != null) {

                                    VanpoolStop vanpoolStop = null;

                                    // The vanpool commute marker uses the second stop when there
                                    // are exactly two; any count other than one or two leaves it
                                    // hidden.
                                    if (match.getVanpoolStops().size() == 2) {
                                        vanpoolStop = match.getVanpoolStops().get(1);

                                    } else if (match.getVanpoolStops().size() == 1) {
                                        // A single stop is used as the commute stop only when an ending address is set
                                        if (Matches.get().getCriteria().getCommuteLocation() != null && Matches.get().getCriteria().getCommuteLocation().haveLatitudeAndLongitude()) {
                                            vanpoolStop = match.getVanpoolStops().get(0);
                                        }
                                    }

                                    if (vanpoolStop != null && vanpoolStop.getLatLng() != null) {
                                        marker.setPosition(vanpoolStop.getLatLng());
                                        visible = true;
                                    }
                                }
                            }
                        }

                        marker.setVisible(visible);
                    }
                }

            } else {
                if (mLiveMarkers != null && mLiveMarkers.size() > 0) {
                    for (Marker marker : mLiveMarkers) {
                        marker.setVisible(false);
                    }
                }

                if (mCommuteMarkers != null && mCommuteMarkers.size() > 0) {
                    for (Marker marker : mCommuteMarkers) {
                        marker.setVisible(false);
                    }
                }
            }

            // Framing runs after the markers move, so the camera and the zoom cap reflect the new
            // results.
            adjustMapBounds();

            // Picks the marker to auto-select: with a starting address the first live marker wins,
            // falling back to the first commute marker only when both addresses are set; with only
            // an ending address the first commute marker is used. The selection runs through a
            // delayed post.
            if (Matches.get().getCriteria().getLiveLocation() != null
                    && Matches.get().getCriteria().getLiveLocation().haveLatitudeAndLongitude()) {

                if (Matches.get().getCriteria().getCommuteLocation() != null
                        && Matches.get().getCriteria().getCommuteLocation().haveLatitudeAndLongitude()) {

                    if (mLiveMarkers != null && mLiveMarkers.size() > 0) {
                        selectMarker = mLiveMarkers.get(0);
                    } else if (mCommuteMarkers != null && mCommuteMarkers.size() > 0) {
                        selectMarker = mCommuteMarkers.get(0);
                    }

                } else if (mLiveMarkers != null && mLiveMarkers.size() > 0) {
                    selectMarker = mLiveMarkers.get(0);
                }

            } else if (Matches.get().getCriteria().getCommuteLocation() != null
                    && Matches.get().getCriteria().getCommuteLocation().haveLatitudeAndLongitude()) {

                if (mCommuteMarkers != null && mCommuteMarkers.size() > 0) {
                    selectMarker = mCommuteMarkers.get(0);
                }
            }

            if (selectMarker != null) {
                final Marker markerToSelect = selectMarker;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showSelectedMarker(markerToSelect);
                    }
                }, 1200);
            }

            updateAdapter();
        }
    }

    /**
     * Grows the live marker pool to at least desiredSize and never shrinks it: with 4 markers and
     * a desired size of 7, three markers are added at 0,0, and the caller then positions or hides
     * them. The descriptor is built once from the match info window's icon. mMap must be non-null,
     * which updateMapAndTable checks before calling.
     */
    private void updateLiveMarkersToSize(int desiredSize) {

        int markersToAdd = desiredSize - mLiveMarkers.size();

        if (markersToAdd > 0) {

            if (mLiveMarkerDescriptor == null) {
                mLiveMarkerDescriptor = BitmapDescriptorFactory.fromBitmap(mMatchMarkerInfoWindow.getLiveMarkerIcon());
            }

            for (int i = 0; i < markersToAdd; i ++) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .draggable(false)
                        .title("Test")
                        .snippet("Location")
                        .position(new LatLng(0, 0))
                        .icon(mLiveMarkerDescriptor);

                Marker marker = mMap.addMarker(markerOptions);
                mLiveMarkers.add(marker);
            }
        }
    }

    /**
     * Same as updateLiveMarkersToSize for the commute pool, with the commute icon.
     */
    private void updateCommuteMarkersToSize(int desiredSize) {

        int markersToAdd = desiredSize - mCommuteMarkers.size();

        if (markersToAdd > 0) {

            if (mCommuteMarkerDescriptor == null) {
                mCommuteMarkerDescriptor = BitmapDescriptorFactory.fromBitmap(mMatchMarkerInfoWindow.getCommuteMarkerIcon());
            }

            for (int i = 0; i < markersToAdd; i ++) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .draggable(false)
                        .title("Test")
                        .snippet("Location")
                        .position(new LatLng(0, 0))
                        .icon(mCommuteMarkerDescriptor);

                Marker marker = mMap.addMarker(markerOptions);
                mCommuteMarkers.add(marker);
            }
        }
    }

    /**
     * Every overlay button depends on map visibility, so showMapView and showRecyclerView refresh
     * them all through here.
     */
    private void updateMapOverlayButtons() {
        updateTransitButton();
        updateRideHailingButtons();
        updateCompareButton();
        updateMapLayersButton();
    }

    private void updateTransitButton() {

        // Shows only over the visible map and only for a transit route with a non-empty URL;
        // otherwise GONE removes it from the layout.
        if (mMapView.getVisibility() == View.VISIBLE
                && Matches.get().getCriteria().getTransitRoute() != null
                && Matches.get().getCriteria().getTransitRoute().getUrlString() != null
                && Matches.get().getCriteria().getTransitRoute().getUrlString().length() > 0) {

            mTransitImageView.setVisibility(View.VISIBLE);

        } else {
            mTransitImageView.setVisibility(View.GONE);
        }
    }

    private void updateRideHailingButtons() {

        // Each ride-hailing button is decided on its own: it needs the visible map plus service
        // data whose isAvailable() is true.
        if (mMapView.getVisibility() == View.VISIBLE
                && Matches.get().getCriteria().getLyftShared() != null
                && Matches.get().getCriteria().getLyftShared().isAvailable()) {

            mLyftImageView.setVisibility(View.VISIBLE);

        } else {
            mLyftImageView.setVisibility(View.GONE);
        }

        if (mMapView.getVisibility() == View.VISIBLE
                && Matches.get().getCriteria().getUberPOOL() != null
                && Matches.get().getCriteria().getUberPOOL().isAvailable()) {

            mUberImageView.setVisibility(View.VISIBLE);

        } else {
            mUberImageView.setVisibility(View.GONE);
        }
    }

    private void updateCompareButton() {
        // Appears once the user's route exists, even as an empty list, and hides with INVISIBLE so
        // its slot in the layout is kept.
        if (mMapView.getVisibility() == View.VISIBLE
                && Matches.get().getCriteria().getUsersRoute() != null) {

            mCompareImageView.setVisibility(View.VISIBLE);

        } else {
            mCompareImageView.setVisibility(View.INVISIBLE);
        }
    }

    private void updateFlexButtons() {
        // Both flex labels are rebuilt from the current radius values through
        // buttonTitleForFlexibility.
        mLiveFlexTextView.setText(buttonTitleForFlexibility(Matches.get().getCriteria().getLiveDistanceFlex()));
        mCommuteFlexTextView.setText(buttonTitleForFlexibility(Matches.get().getCriteria().getCommuteDistanceFlex()));
    }

    private void updateAddressButtons() {

        // A missing location leaves the field empty; showAddLocation reads this text's length to
        // tell the picker whether an address is already entered.
        mLiveAddressTextView.setText(
                Matches.get().getCriteria().getLiveLocation() != null ? Matches.get().getCriteria().getLiveLocation().formattedDescription() : null);

        mCommuteAddressTextView.setText(
                Matches.get().getCriteria().getCommuteLocation() != null ? Matches.get().getCriteria().getCommuteLocation().formattedDescription() : null);
    }

    private void updateMapLayersButton() {
        // Follows map visibility, keeping its layout slot when hidden.
        if (mMapView.getVisibility() == View.VISIBLE) {
            mMapOptionsImageView.setVisibility(View.VISIBLE);
        } else {
            mMapOptionsImageView.setVisibility(View.INVISIBLE);
        }
    }

    private void updateSpecialLocations() {
        if (mSpecialLocationsViewer != null) {
            // The viewer redraws special locations for the current options and returns the marker
            // to keep as the selection, which is stored back here.
            mSelectedSpecialLocationMarker = mSpecialLocationsViewer.show(mMapOptions, mSelectedSpecialLocationMarker);
        }
    }

    private void showErrorFetchMatchDialog() {
        // Built once, on the first failure with an attached activity, and reused afterwards.
        if (mErrorFetchingMatchDialog == null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15  Oops");
            builder.setMessage("Sorry, we couldn't download the information for this match. Please check your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.ok, null);

            mErrorFetchingMatchDialog = builder.create();
        }

        mErrorFetchingMatchDialog.show();
    }

    private void showDefaultMap() {

        if (mMap != null) {
            // Moves without animation to the branding's center and zoom.
            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(new LatLng(Branding.get(getActivity()).getMapCenterLat(), Branding.get(getActivity()).getMapCenterLng()), Branding.get(getActivity()).getMapCenterZoom());
            mMap.moveCamera(center);
        }
    }

    /**
     * Opens the member or vanpool screen when its data has already loaded (non-null updated date).
     * Otherwise it shows the loading dialog, remembers the match in mGettingMatchDetails, replaces
     * the member or vanpool with a new object carrying only the id, and loads it;
     * onGotMemberMessage or onGotVanpoolMessage then calls back here. A match with neither id
     * positive does nothing.
     */
    private void showMatchDetails(Match match) {
        if (match != null) {

            if (match.getMemberId() > 0) {

                if (match.getMember() != null && match.getMember().getUpdatedDate() != null) {
                    mGettingMatchDetails = null;
                    // Members open through showFragment, vanpools through the activity's
                    // changeFragment.
                    showFragment(MemberFragment.newInstance(match.getMember(), false), true);

                } else {
                    mSystemActivityDialog.showLoading(true);

                    mGettingMatchDetails = match;
                    match.setMember(new Member());
                    match.getMember().setMemberId(match.getMemberId());
                    match.getMember().fetchMember(getActivity());
                }

            } else if (match.getVanpoolId() > 0) {

                if (match.getVanpool() != null && match.getVanpool().getUpdatedDate() != null) {
                    mGettingMatchDetails = null;

                    VanpoolFragment vanpoolFragment = VanpoolFragment.newInstance(match.getVanpool());

                    BottomNavActivity activity = (BottomNavActivity) getActivity();
                    if (activity != null) {
                        activity.changeFragment(vanpoolFragment);
                    }

                } else {
                    mSystemActivityDialog.showLoading(true);

                    mGettingMatchDetails = match;
                    match.setVanpool(new Vanpool());
                    match.getVanpool().setVanpoolId(match.getVanpoolId());
                    match.getVanpool().fetchVanpool(getActivity());
                }
            }
        }
    }

    private void showLocationMarkerInfoWindow(Marker marker) {
        if (mSpecialLocationMarkerInfoWindow != null && marker != null) {
            mSpecialLocationMarkerInfoWindow.show(marker);
        }
    }

    private void showMatchMarkerInfoWindow(Marker marker) {
        if (mMatchMarkerInfoWindow != null && marker != null) {
            mMatchMarkerInfoWindow.show(marker);
        }
    }

    /**
     * Handles a marker tap or a programmatic selection. Special-location markers load their
     * details first when never loaded, otherwise open the window. Match markers rebuild the nearby
     * list, load member or vanpool data when missing so the window opens from the load handler,
     * and always request directions, which onGotMatchDirectionsMessage draws. Markers with any
     * other tag are ignored.
     */
    private void showSelectedMarker(Marker marker) {

        Object object = marker.getTag();

        if (object instanceof SpecialLocation) {

            mSelectedSpecialLocationMarker = marker;
            mSelectedMatchLocationMarker = null;

            SpecialLocation specialLocation = (SpecialLocation) object;
            if (specialLocation.getUpdatedDate() == null) {
                mSystemActivityDialog.showLoading(false);
                specialLocation.fetchSpecialLocation(getActivity());

            } else if (mSelectedSpecialLocationMarker != null) {
                mSelectedSpecialLocationMarker.showInfoWindow();
            }

        } else if (object instanceof Match) {

            mSelectedSpecialLocationMarker = null;
            mSelectedMatchLocationMarker = marker;

            Match match = (Match) object;

            // When this marker was queued by an arrow button, the existing nearby list is kept so
            // cycling stays within the same group.
            if (mNearbyMarkerToShow != null && mNearbyMarkerToShow.equals(marker)) {
                mNearbyMarkerToShow = null;

            } else {
                // Collect the visible match markers close to the selected one on screen
                Point markerPoint = mMap.getProjection().toScreenLocation(marker.getPosition());
                // The box half-size is 1.2 times the live icon height in screen pixels: with a
                // 50-pixel icon, markers within 60 pixels each way count as nearby. Screen y grows
                // downward, so the southwest corner adds to y and the northeast corner subtracts.
                int iconSize = (int) (mMatchMarkerInfoWindow.getLiveMarkerIcon().getHeight() * 1.2F);

                Point sw = new Point(markerPoint.x - iconSize, markerPoint.y + iconSize);
                Point ne = new Point(markerPoint.x + iconSize, markerPoint.y - iconSize);

                LatLng swLatLng = mMap.getProjection().fromScreenLocation(sw);
                LatLng neLatLng = mMap.getProjection().fromScreenLocation(ne);

                mNearbyMarkers.clear();

                if (mLiveMarkers != null && mLiveMarkers.size() > 0) {
                    // Only markers that currently have a match are checked, so pooled extras are
                    // skipped; live markers enter the list first, then commute markers.
                    int markerCount = Math.min(mLiveMarkers.size(), Matches.get().getMatches().size());
                    for (int i = 0; i < markerCount; i ++) {
                        Marker nearbyMarker = mLiveMarkers.get(i);
                        if (nearbyMarker.isVisible()
                                && nearbyMarker.getPosition().latitude > swLatLng.latitude
                                && nearbyMarker.getPosition().longitude > swLatLng.longitude
                                && nearbyMarker.getPosition().latitude < neLatLng.latitude
                                && nearbyMarker.getPosition().longitude < neLatLng.longitude) {

                            mNearbyMarkers.add(nearbyMarker);
                        }
                    }
                }

                if (mCommuteMarkers != null && mCommuteMarkers.size() > 0) {
                    int markerCount = Math.min(mCommuteMarkers.size(), Matches.get().getMatches().size());
                    for (int i = 0; i < markerCount; i ++) {
                        Marker nearbyMarker = mCommuteMarkers.get(i);
                        if (nearbyMarker.isVisible()
                                && nearbyMarker.getPosition().latitude > swLatLng.latitude
                                && nearbyMarker.getPosition().longitude > swLatLng.longitude
                                && nearbyMarker.getPosition().latitude < neLatLng.latitude
                                && nearbyMarker.getPosition().longitude < neLatLng.longitude) {

                            mNearbyMarkers.add(nearbyMarker);
                        }
                    }
                }
            }

            // Missing or never-loaded member data is replaced by an object carrying only the id
            // and loaded; the window then opens from onGotMemberMessage. Vanpools follow the same
            // pattern.
            if (match.getMemberId() > 0) {
                if (match.getMember() == null || match.getMember().getUpdatedDate() == null) {
                    mSystemActivityDialog.showLoading(false);

                    match.setMember(new Member());
                    match.getMember().setMemberId(match.getMemberId());
                    match.getMember().fetchMember(getActivity());

                } else if (mSelectedMatchLocationMarker != null) {
                    mSelectedMatchLocationMarker.showInfoWindow();
                }

            } else if (match.getVanpoolId() > 0) {
                if (match.getVanpool() == null || match.getVanpool().getUpdatedDate() == null) {
                    mSystemActivityDialog.showLoading(false);

                    match.setVanpool(new Vanpool());
                    match.getVanpool().setVanpoolId(match.getVanpoolId());
                    match.getVanpool().fetchVanpool(getActivity());

                } else if (mSelectedMatchLocationMarker != null) {
                    mSelectedMatchLocationMarker.showInfoWindow();
                }
            }

            // Directions are requested on every match selection; the route is drawn when the
            // directions message arrives.
            match.fetchDirections(getActivity());
        }
    }

    private void showMapOptions() {
        // Opens the map options screen with the current MapOptions; onResume applies them when
        // their changed flag is set.
        MapOptionsFragment mapOptionsFragment = MapOptionsFragment.newInstance(mMapOptions);

        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(mapOptionsFragment);
        }
    }

    private void showCompareModes() {

        CompareModesFragment compareModesFragment = CompareModesFragment.newInstance();

        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(compareModesFragment);
        }
    }

    /**
     * Applies a picked location to the side chosen by the last address tap, then clears both
     * flags; with neither flag set the location is dropped. If no location is left afterwards, the
     * next checkToRefreshMatches resets the search instead of fetching.
     */
    public void updateLocation(Location location) {
        if (mChangeLiveLocation) {
            Matches.get().getCriteria().setLiveLocation(location);
        } else if (mChangeCommuteLocation) {
            Matches.get().getCriteria().setCommuteLocation(location);
        }

        mChangeLiveLocation = false;
        mChangeCommuteLocation = false;

        if (! Matches.get().getCriteria().haveALocation()) {
            mResetSearch = true;
        }
    }

    private void showAddLocation() {

        // Tells the picker, along with the login state, whether the tapped field already shows an
        // address, judged by its text length.
        boolean addressCurrentlyEntered = false;

        if (mChangeLiveLocation) {
            if (mLiveAddressTextView.getText().toString().length() > 0) {
                addressCurrentlyEntered = true;
            }
        } else if (mChangeCommuteLocation) {
            if (mCommuteAddressTextView.getText().toString().length() > 0) {
                addressCurrentlyEntered = true;
            }
        }

        SelectLocationFragment fragment = SelectLocationFragment.newInstance(
                User.get(getActivity()).isLoggedIn(), true, addressCurrentlyEntered, false, null, null);

        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }

    /**
     * Advanced criteria need a signed-in user and at least one address. Each missing condition
     * gets its own dialog, built once and reused; the signed-out dialog offers join and sign-in
     * buttons.
     */
    private void showCriteria() {
        if (User.get(getActivity()).isLoggedIn()) {

            if (!Matches.get().getCriteria().haveALocation()) {

                if (mHaveALocationToUseCriteriaDialog == null && getActivity() != null) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Advanced Search");
                    builder.setMessage("Enter a starting or ending address, then you can use advanced search criteria.");
                    builder.setNegativeButton(android.R.string.ok, null);
                    mHaveALocationToUseCriteriaDialog = builder.create();
                }

                mHaveALocationToUseCriteriaDialog.show();

            } else {
                RidesCriteriaFragment ridesCriteriaFragment = RidesCriteriaFragment.newInstance();

                BottomNavActivity activity = (BottomNavActivity) getActivity();
                if (activity != null) {
                    activity.changeFragment(ridesCriteriaFragment);
                }
            }

        } else {
            if (mMemberToUserCriteriaDialog == null && getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Advanced Search");
                builder.setMessage("Please join or sign in to use advanced search criteria.");
                builder.setNegativeButton("Join", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showJoin();
                    }
                });
                builder.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showSignIn();
                    }
                });

                mMemberToUserCriteriaDialog = builder.create();
            }

            mMemberToUserCriteriaDialog.show();
        }
    }

    /**
     * The starting side is checked first, so a call for both sides with no starting coordinates
     * only asks for the starting address. The dialog is created once and its message swapped on
     * each show.
     */
    private void showDistanceFlex(boolean showLive, boolean showCommute) {

        String alertMessage = null;

        if (showLive && (Matches.get().getCriteria().getLiveLocation() == null
                || ! Matches.get().getCriteria().getLiveLocation().haveLatitudeAndLongitude())) {
            alertMessage = "Enter your starting address, then you can modify this radius.";

        } else if (showCommute && (Matches.get().getCriteria().getCommuteLocation() == null
                || ! Matches.get().getCriteria().getCommuteLocation().haveLatitudeAndLongitude())) {
            alertMessage = "Enter your ending address, then you can modify this radius.";
        }

        if (alertMessage == null) {
            RidesFlexFragment ridesFlexFragment = RidesFlexFragment.newInstance(showLive, showCommute);
            BottomNavActivity activity = (BottomNavActivity) getActivity();
            if (activity != null) {
                activity.changeFragment(ridesFlexFragment);
            }

        } else {
            if (mEnterAddressDialog == null && getActivity() != null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Flex Distance");
                builder.setPositiveButton(android.R.string.ok, null);

                mEnterAddressDialog = builder.create();
            }

            mEnterAddressDialog.setMessage(alertMessage);
            mEnterAddressDialog.show();
        }
    }

    /**
     * Showing the map brings back the overlay buttons, which all check map visibility.
     */
    private void showMapView() {
        if (mMapView != null) {
            mMapView.setVisibility(View.VISIBLE);
        }

        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(View.INVISIBLE);
        }

        updateMapOverlayButtons();
    }

    private void showRecyclerView() {
        // Info windows are closed and the selection cleared before the map is hidden; the adapter
        // is refreshed before the list becomes visible.
        if (mMapView != null) {
            hideInfoWindows(true);
            mMapView.setVisibility(View.INVISIBLE);
        }

        if (mRecyclerView != null) {
            updateAdapter();
            mRecyclerView.setVisibility(View.VISIBLE);
        }

        updateMapOverlayButtons();
    }

    /**
     * Clears mGotoProfile so onResume does not jump again, then hands the profile screen to
     * changeBottomNavFragment. The MeFragment flags are positional, and each of these helpers sets
     * a different single one to true.
     */
    private void showProfile() {
        mGotoProfile = false;

        MeFragment meFragment = MeFragment.newInstance(null,
                null, null, false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, true, false, false, false,
                false, false, false, false, false, false,
                false, false, false, false);

        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeBottomNavFragment(meFragment);
        }
    }

    /**
     * Same pattern as showProfile with another single flag set, leaving mGotoProfile untouched.
     */
    private void showPassword() {

        MeFragment meFragment = MeFragment.newInstance(null,
                null, null, false, false, false, false, false,
                false, false, false, false, true, false,
                false, false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false, false);

        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeBottomNavFragment(meFragment);
        }
    }

    private void showJoin() {

        MeFragment meFragment = MeFragment.newInstance(null,
                null, null, false, false, false, false, false,
                false, false, true, false, false, false,
                false, false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false, false);

        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeBottomNavFragment(meFragment);
        }
    }

    private void showSignIn() {

        MeFragment meFragment = MeFragment.newInstance(null,
                null, null, false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false, false, false, false,
                false, false, false, false, false, true,
                false, false, false, false);

        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeBottomNavFragment(meFragment);
        }
    }

    /**
     * With deselect false, as during camera moves, windows close but the selected match marker and
     * its route stay, so they can be reopened when the camera stops; with deselect true both are
     * cleared. The special-location selection is cleared either way.
     */
    private void hideInfoWindows(boolean deselect) {

        if (mSelectedSpecialLocationMarker != null) {
            mSelectedSpecialLocationMarker.hideInfoWindow();
            mSelectedSpecialLocationMarker = null;
        }

        hideLocationMarkerInfoWindow();

        if (mSelectedMatchLocationMarker != null) {
            mSelectedMatchLocationMarker.hideInfoWindow();
            if (deselect) {
                mSelectedMatchLocationMarker = null;
            }
        }

        hideMatchMarkerInfoWindow();

        if (mMatchRoute != null && deselect) {
            mMatchRoute.remove();
        }
    }

    private void hideLocationMarkerInfoWindow() {
        if (mSpecialLocationMarkerInfoWindow != null) {
            mSpecialLocationMarkerInfoWindow.hide();
        }
    }

    private void hideMatchMarkerInfoWindow() {
        if (mMatchMarkerInfoWindow != null) {
            mMatchMarkerInfoWindow.hide();
        }
    }

    /**
     * Frames the camera around what is known: both addresses use the outer corners of both
     * boundaries with mGoogleMapPadding; a single address uses its own boundary with no padding;
     * with no address the camera fits every match's live and commute points. The max zoom is then
     * capped at 14 while matches exist and the cap is cleared otherwise.
     */
    private void adjustMapBounds() {
        if (Matches.get().getCriteria().getLiveLocation() != null
                && Matches.get().getCriteria().getLiveLocation().haveLatitudeAndLongitude()
                && Matches.get().getCriteria().getCommuteLocation() != null
                && Matches.get().getCriteria().getCommuteLocation().haveLatitudeAndLongitude()) {

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(Matches.get().getCriteria().getLiveBoundary().getNortheastOuter());
            builder.include(Matches.get().getCriteria().getLiveBoundary().getSouthwestOuter());
            builder.include(Matches.get().getCriteria().getCommuteBoundary().getNortheastOuter());
            builder.include(Matches.get().getCriteria().getCommuteBoundary().getSouthwestOuter());

            if (mMap != null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), mGoogleMapPadding);
                mMap.animateCamera(cameraUpdate);
            }

        } else if (Matches.get().getCriteria().getLiveLocation() != null
                && Matches.get().getCriteria().getLiveLocation().haveLatitudeAndLongitude()) {

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(Matches.get().getCriteria().getLiveBoundary().getNortheastOuter());
            builder.include(Matches.get().getCriteria().getLiveBoundary().getSouthwestOuter());

            if (mMap != null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
                mMap.animateCamera(cameraUpdate);
            }

        } else if (Matches.get().getCriteria().getCommuteLocation() != null
                && Matches.get().getCriteria().getCommuteLocation().haveLatitudeAndLongitude()) {

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(Matches.get().getCriteria().getCommuteBoundary().getNortheastOuter());
            builder.include(Matches.get().getCriteria().getCommuteBoundary().getSouthwestOuter());

            if (mMap != null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 0);
                mMap.animateCamera(cameraUpdate);
            }

        } else if (Matches.get().getMatches().size() > 0) {

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (Match match : Matches.get().getMatches()) {
                if (match.getLive() != null && match.getLive().haveLatitudeAndLongitude()) {
                    builder.include(match.getLive().getLatLng());
                }
                if (match.getCommute() != null && match.getCommute().haveLatitudeAndLongitude()) {
                    builder.include(match.getCommute().getLatLng());
                }
            }

            if (mMap != null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), mGoogleMapPadding);
                mMap.animateCamera(cameraUpdate);
            }
        }

        if (mMap != null) {
            if (Matches.get().getMatches().size() > 0) {
                mMap.setMaxZoomPreference(14);
            } else {
                mMap.resetMinMaxZoomPreference();
            }
        }
    }

    /**
     * Formats a flex radius for the buttons, such as "+/- " then 3 formatted with zero digits then
     * " mi." for a radius of 3. The quarter and half cases compare floats exactly, which holds
     * because 0.25 and 0.5 are exact binary fractions.
     */
    private String buttonTitleForFlexibility(float flexibility) {

        StringBuilder builder = new StringBuilder();

        builder.append("+/- ");

        if (flexibility == 0.25) {
            builder.append("\u00BC"); // 1/4
        } else if (flexibility == 0.5) {
            builder.append("\u00BD"); // 1/2
        } else {
            builder.append(Format.get().numberWithSignificantDigits(flexibility, 0));
        }

        builder.append(" mi.");

        return builder.toString();
    }

    /**
     * Builds custom info windows, inflating a fresh layout on each call. Special-location markers
     * hand setup and content to mSpecialLocationMarkerInfoWindow; match markers get left and right
     * arrows only when more than one nearby marker exists. Any other marker gets null, and since
     * getInfoContents also returns null, the map falls back to its default window.
     */
    class LocationInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private View mInfoWindow;
        private TextView mTitleTextView;
        private TextView mSubtitleTextView;
        private ImageView mLeftImageView;
        private ImageView mRightImageView;

        @Override
        public View getInfoWindow(Marker marker) {
            Object markerObject = marker.getTag();

            if (markerObject instanceof SpecialLocation) {
                mInfoWindow = getLayoutInflater().inflate(R.layout.map_info_location, mMapView, false);
                mTitleTextView = mInfoWindow.findViewById(R.id.offer_text_view);
                mSubtitleTextView = mInfoWindow.findViewById(R.id.value_text_view);
                mLeftImageView = mInfoWindow.findViewById(R.id.left_image_view);
                mRightImageView = mInfoWindow.findViewById(R.id.right_image_view);

                mSpecialLocationMarkerInfoWindow.setupLocationInfoWindow(
                        mTitleTextView, mSubtitleTextView, mLeftImageView, mRightImageView);

                mSpecialLocationMarkerInfoWindow.updateLocationInfoWindow(
                        marker, mTitleTextView, mSubtitleTextView, mLeftImageView, mRightImageView);

                mSpecialLocationMarkerInfoWindow.updateLocation(mSelectedSpecialLocationMarker);

                showLocationMarkerInfoWindow(mSelectedSpecialLocationMarker);

            } else if (markerObject instanceof Match) {
                mInfoWindow = getLayoutInflater().inflate(R.layout.match_info_location, mMapView, false);
                mTitleTextView = mInfoWindow.findViewById(R.id.offer_text_view);
                mSubtitleTextView = mInfoWindow.findViewById(R.id.value_text_view);
                mLeftImageView = mInfoWindow.findViewById(R.id.left_image_view);
                mRightImageView = mInfoWindow.findViewById(R.id.right_image_view);

                if (mNearbyMarkers.size() > 1) {
                    mMatchMarkerInfoWindow.updateMatch(mSelectedMatchLocationMarker, true);
                    mLeftImageView.setVisibility(View.VISIBLE);
                    mRightImageView.setVisibility(View.VISIBLE);
                } else {
                    mMatchMarkerInfoWindow.updateMatch(mSelectedMatchLocationMarker, false);
                    mLeftImageView.setVisibility(View.INVISIBLE);
                    // The left arrow keeps its space with INVISIBLE while the right one is removed
                    // with GONE.
                    mRightImageView.setVisibility(View.GONE);
                }

                showMatchMarkerInfoWindow(mSelectedMatchLocationMarker);

            } else {
                return null;
            }

            return mInfoWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    /**
     * List adapter reading straight from Matches.get(): one row per match plus a trailing footer,
     * so an empty result still has one item.
     */
    private class MemberAdapter extends RecyclerView.Adapter<MatchHolder> {

        @Override
        public MatchHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

            // Any view type other than RECYCLER_VIEW_TYPE_MATCH gets a footer holder.
            if (viewType != RECYCLER_VIEW_TYPE_MATCH) {
                return new FooterViewHolder(layoutInflater, viewGroup);
            } else {
                return new MatchViewHolder(layoutInflater, viewGroup);
            }
        }

        @Override
        public void onBindViewHolder(MatchHolder holder, int position) {

            // Binding uses the same bound as getItemViewType, so each cast matches the holder
            // created for that position.
            if (position < Matches.get().getMatches().size()) {
                Match match = Matches.get().getMatches().get(position);
                MatchViewHolder memberHolder = (MatchViewHolder) holder;
                memberHolder.bind(match);
            } else {
                FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
                footerViewHolder.bind();
            }
        }

        @Override
        public int getItemCount() {
            return Matches.get().getMatches().size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < Matches.get().getMatches().size()) {
                return RECYCLER_VIEW_TYPE_MATCH;
            } else {
                return RECYCLER_VIEW_TYPE_FOOTER;
            }
        }
    }

    /**
     * Base holder that inflates the layout resource passed as its third argument and routes row
     * taps to onClick, which does nothing unless a subclass overrides it.
     */
    private abstract class MatchHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private MatchHolder(LayoutInflater inflater, ViewGroup parent, int recyclerViewType) {
            super(inflater.inflate(recyclerViewType, parent, false));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
        }
    }

    private class MatchViewHolder extends MatchHolder {

        private ImageView mPhotoImageView;
        private TextView mTitleTextView;
        private TextView mSubtitleTextView;
        private TextView mDetailTextView;
        private ImageView mIconImageView;
        private ProgressBar mProgressBar;

        /**
         * Last match bound to this recycled holder; clicks, the detail load and the photo
         * callbacks all read it.
         */
        private Match mMatch;

        private MatchViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            super(layoutInflater, viewGroup, R.layout.list_item_member_lite);

            mPhotoImageView = itemView.findViewById(R.id.photo_imageview);
            mTitleTextView = itemView.findViewById(R.id.name_textview);
            mSubtitleTextView = itemView.findViewById(R.id.subtitle_textview);
            mDetailTextView = itemView.findViewById(R.id.detail_textview);
            mIconImageView = itemView.findViewById(R.id.icon_imageview);
            mProgressBar = itemView.findViewById(R.id.progress_bar);

            // The icon never shows in this row, and the spinner stays hidden until a load begins.
            mIconImageView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Member rows show the name and a distance string cached on the match after its first
         * build. Without loaded member data the row clears, shows the spinner and asks Matches for
         * details on a background thread; onEvent refreshes the row when a Match with the same id
         * is posted. With data, the organization name and small photo are shown. Vanpool rows show
         * a fixed title and icon and, once loaded, the seat count, so 12 gives "12 person van".
         */
        private void bind(final Match match) {

            if (match == null) {
                return;
            }

            mMatch = match;

            if (mMatch.getMemberId() > 0) {

                mTitleTextView.setText(mMatch.getName());

                if (mMatch.getDistanceString() == null) {
                    mMatch.setDistanceString(distanceString(mMatch.getDistance()));
                }

                mDetailTextView.setText(mMatch.getDistanceString());

                if (mMatch.getMember() == null || mMatch.getMember().getUpdatedDate() == null) {
                    mSubtitleTextView.setText("");
                    mPhotoImageView.setImageDrawable(null);
                    mProgressBar.setVisibility(View.VISIBLE);

                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            Matches.get().fetchMatchDetails(getActivity(), mMatch);
                        }
                    });

                } else {
                    mSubtitleTextView.setText(mMatch.getMember().getOrganization() != null ? mMatch.getMember().getOrganization().getName() : "");

                    if (mMatch.getMember().getMemberPhoto().getSmallURL() != null
                            && mMatch.getMember().getMemberPhoto().getSmallURL().length() > 0) {

                        mProgressBar.setVisibility(View.VISIBLE);

                        // Picasso loads into the image view; success hides the spinner, and
                        // failure falls back to the placeholder.
                        mPicasso.load(mMatch.getMember().getMemberPhoto().getSmallURL()).into(mPhotoImageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                mProgressBar.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onError(Exception e) {
                                loadPhotoPlaceholder();
                            }
                        });

                    } else {
                        // Cancelling first keeps an earlier request for this recycled view from
                        // overwriting the placeholder.
                        mPicasso.cancelRequest(mPhotoImageView);
                        loadPhotoPlaceholder();
                    }
                }

            } else if (mMatch.getVanpoolId() > 0) {

                mTitleTextView.setText("Vanpool");

                mDetailTextView.setText(distanceString(mMatch.getDistance()));

                mPhotoImageView.setImageResource(R.drawable.ic_trip_vanpool);
                mProgressBar.setVisibility(View.INVISIBLE);

                if (mMatch.getVanpool() == null || mMatch.getVanpool().getUpdatedDate() == null) {
                    mSubtitleTextView.setText("");

                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            Matches.get().fetchMatchDetails(getActivity(), mMatch);
                        }
                    });

                } else {
                    String totalSeats = String.valueOf(mMatch.getVanpool().getTotalSeats());

                    String totalSeatsText = totalSeats + " person van";

                    mSubtitleTextView.setText(totalSeatsText);
                }
            }
        }

        /**
         * The placeholder is chosen once per match and cached on it, with 0 meaning not chosen
         * yet; a gender value of 2 or 3 picks one of two specific drawables, and any other value
         * the generic one.
         */
        private void loadPhotoPlaceholder() {
            if (mMatch.getPlaceholderPhoto() == 0) {
                switch (mMatch.getMember().getGender()) {
                    case 2:
                        mMatch.setPlaceholderPhoto(R.drawable.no_photo_male);
                        break;

                    case 3:
                        mMatch.setPlaceholderPhoto(R.drawable.no_photo_female);
                        break;

                    default:
                        mMatch.setPlaceholderPhoto(R.drawable.no_photo);
                        break;
                }
            }

            mPhotoImageView.setImageResource(mMatch.getPlaceholderPhoto());
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Distances are in miles: below 0.1 they are shown in feet, so 0.05 miles becomes 264
         * before formatting; below 10 they are formatted with 1 as the digit argument, and larger
         * values with 0.
         */
        private String distanceString(double distance) {
            String distanceTypeString = "mi.";

            String numberDistance = "";

            if (distance < 0.1) {
                numberDistance = Format.get().numberWithSignificantDigits(distance * 5280.0, 0);
                distanceTypeString = "ft";
            } else if (distance < 10) {
                numberDistance = Format.get().numberWithSignificantDigits(distance, 1);
            } else {
                numberDistance = Format.get().numberWithSignificantDigits(distance, 0);
            }

            return numberDistance + " " + distanceTypeString;
        }

        @Override
        public void onClick(View view) {
            // Tapping a row opens details for its bound match, loading them first when needed.
            showMatchDetails(mMatch);
        }
    }

    private class FooterViewHolder extends MatchHolder {

        private FooterViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
            super(layoutInflater, viewGroup, R.layout.list_item_footer);

            // The footer ignores taps and is painted with the activity background.
            itemView.setClickable(false);
            itemView.setBackgroundColor(getActivityBackgroundColor());
        }

        private void bind() {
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

    public boolean isGotoProfile() {
        return mGotoProfile;
    }

    /**
     * Setting true makes the next onResume open the profile once the user is logged in.
     */
    public void setGotoProfile(boolean gotoProfile) {
        mGotoProfile = gotoProfile;
    }

    /**
     * Replaces the options object; onResume only applies it when its changed flag is set.
     */
    public void setMapOptions(MapOptions mapOptions) {
        mMapOptions = mapOptions;
    }

    public boolean isResetSearch() {
        return mResetSearch;
    }

    /**
     * True makes the next checkToRefreshMatches clear the criteria and results.
     */
    public void setResetSearch(boolean resetSearch) {
        mResetSearch = resetSearch;
    }
}
