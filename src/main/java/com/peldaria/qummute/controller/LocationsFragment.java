/*
 * Shows the user's saved locations as a list and on a map, and lets the user select, reposition,
 * rename, delete or add them. Data comes from the Locations singleton: a refresh request is
 * answered by EventBus messages that arrive on the main thread, and each handler then redraws the
 * progress bar, map and list. Tapping a row or a marker sets mSelectedLocation and
 * mSelectedMarker, which the info-window buttons, options sheet and dialogs all read. Each server
 * change (delete, rename, reposition, add) shows mSystemActivityDialog and then waits for a done
 * or failed message. While the fragment's transition animation runs, list and map refreshes are
 * postponed through flags and replayed when the animation ends.
 */
package com.peldaria.qummute.controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Device;
import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.LocationServices;
import com.peldaria.qummute.model.Locations;
import com.peldaria.qummute.model.MapOptions;
import com.peldaria.qummute.model.SpecialLocation;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.LocationInfoWindow;
import com.peldaria.qummute.view.SpecialLocationsViewer;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

//region - class
public class LocationsFragment
        extends BaseFragment
        implements OnMapReadyCallback,
        LocationInfoWindow.LocationInfoWindowListener {
    
    //region - private constants
    static private final String TAG = "QM_" + LocationsFragment.class.getSimpleName();
    
    /**
     * Bundle keys that newInstance writes and onCreate reads back, so the selection and map
     * options survive fragment re-creation.
     */
    static private final String ARGUMENT_SELECTED_LOCATION = "selected_location";
    static private final String ARGUMENT_MAP_OPTIONS = "map_options";
    
    /**
     * View types that getItemViewType returns: the title type for every row backed by a Location,
     * and the footer type for the single extra row after them.
     */
    static private final int RECYCLER_VIEW_TYPE_TITLE = 0X01;
    static private final int RECYCLER_VIEW_TYPE_FOOTER = 0X02;
    //endregion
    
    //region - private properties
    private MapView mMapView;
    /**
     * Null until onMapReady runs; updateMap and showDefaultMap check for null before using it.
     */
    private GoogleMap mMap;
    
    /**
     * onCreate replaces a missing argument with a fresh MapOptions; onResume applies its map type
     * and traffic setting only when its changed flag is set.
     */
    private MapOptions mMapOptions;
    
    /**
     * Created in onMapReady; updateSpecialLocations asks it to redraw special-location markers and
     * takes back the marker to treat as selected.
     */
    private SpecialLocationsViewer mSpecialLocationsViewer;
    
    
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mEmptyListTextView;
    private ProgressBar mRecyclerProgressBar;
    
    /**
     * Created on the first updateAdapter call and reused afterwards, with its list swapped through
     * setLocations.
     */
    private LocationAdapter mAdapter;
    
    private LocationInfoWindow mLocationMarkerInfoWindow;
    
    private SystemActivityDialog mSystemActivityDialog;
    
    /**
     * The saved location that is highlighted in the list and marked on the map. It can come from
     * the arguments, setSelectedLocation, a row tap, or a special location being added, and it is
     * cleared when the location is gone after a delete or has no coordinates.
     */
    private Location mSelectedLocation;
    
    /**
     * Marker whose info window is currently wanted, either the saved-location marker or a
     * special-location marker. Code compares it by identity with mSelectedLocationMarker before
     * clearing it, so that removing one marker does not drop a different selection.
     */
    private Marker mSelectedMarker;
    /**
     * Single draggable marker reused for whichever location is selected; showLocation creates it
     * when it is null, and it is removed and nulled whenever the selection is cleared.
     */
    private Marker mSelectedLocationMarker;
    
    /**
     * Bottom sheet built once on the first showLocationOptions call. The rename and delete rows
     * are kept in fields so their visibility can be switched per location type each time the sheet
     * is shown.
     */
    private BottomSheetDialog mLocationOptionsDialog;
    private TextView mLocationOptionsDialogTextView;
    private LinearLayout mRenameLocationLinearLayout;
    private LinearLayout mDeleteLayoutLinearLayout;
    
    /**
     * Built once by showRenameLocation and reused; its edit text is refilled with the current name
     * before each showing.
     */
    private AlertDialog mRenameLocationDialog;
    private BaseEditText mRenameLocationEditText;
    private AlertDialog mErrorRenamingLocationDialog;
    
    /**
     * Built lazily on the first delete failure and shown again on later failures.
     */
    private Dialog mErrorDeletingLocationDialog;
    
    private AlertDialog mCantDeleteLocationDialog;
    private AlertDialog mErrorRepositioningLocationDialog;
    private AlertDialog mSaveSpecialLocationDialog;
    private AlertDialog mNameSpecialLocationDialog;
    private AlertDialog mErrorAddingSpecialLocationDialog;
    
    /**
     * Special location taken from the selected marker's tag in selectSpecialLocation;
     * nameSpecialLocation and addSpecialLocationAsLocation build the default name and the new
     * Location from it.
     */
    private SpecialLocation mSelectedSpecialLocation;
    
    /**
     * Assigned in onPrepareOptionsMenu; updateOptionMenuItems does nothing while it is still null.
     */
    private MenuItem mAddLocationMenuItem;
    
    /**
     * True between the start and end of the fragment transition animation. While it is set,
     * updateAdapter and updateMap only raise mRefreshAdapter or mRefreshMap, and the animation-end
     * listener replays the deferred work.
     */
    private boolean mFragmentAnimating;
    private boolean mRefreshAdapter;
    private boolean mRefreshMap;
    
    private BaseEditText mNameSpecialLocationEditText;
    
    /**
     * Set just before addLocation so the add-done and add-failed handlers react only to adds
     * started from this screen; results of adds made elsewhere are ignored here.
     */
    private boolean mAddingLocation;
    //endregion
    
    //region - newInstance
    public static LocationsFragment newInstance(Location location, MapOptions mapOptions) {
        // A null location is still stored under its key, so onCreate finds the key and reads null
        // back, leaving nothing selected.
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_SELECTED_LOCATION, location);
        args.putSerializable(ARGUMENT_MAP_OPTIONS, mapOptions);
        
        LocationsFragment fragment = new LocationsFragment();
        fragment.setArguments(args);
        
        return fragment;
    }
    //endregion
    
    //region - onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Arguments are optional; without them nothing is selected and default map options are
        // used.
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey(ARGUMENT_SELECTED_LOCATION)) {
                mSelectedLocation =
                        (Location) arguments.getSerializable(ARGUMENT_SELECTED_LOCATION);
            }
            
            if (arguments.containsKey(ARGUMENT_MAP_OPTIONS)) {
                mMapOptions =
                        (MapOptions) arguments.getSerializable(ARGUMENT_MAP_OPTIONS);
            }
        }
        
        // Guarantees non-null options after creation, because onMapReady, onResume and
        // showMapOptions pass mMapOptions on without checking it.
        if (mMapOptions == null) {
            mMapOptions = new MapOptions();
        }
    }
    //endregion
    
    //region - onCreateView
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // Registration happens before fetchLocations at the end of this method, so the locations
        // result always has a subscriber; onDestroyView removes the registration.
        EventBus.getDefault().register(this);
        
        View v = inflater.inflate(R.layout.fragment_locations, container, false);
        
        RelativeLayout relativeLayout = (RelativeLayout) v.findViewById(R.id.relative_layout);
        
        mMapView = (MapView) v.findViewById(R.id.map_view);
        // MapView needs every lifecycle callback forwarded to it; onCreate is forwarded here with
        // the saved state, and the others are forwarded in onStart through onDestroy. getMapAsync
        // calls onMapReady later, once the map exists.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
        
        // The custom info-window overlay draws inside relativeLayout, and its info and more
        // buttons call back into this fragment.
        mLocationMarkerInfoWindow = new LocationInfoWindow(getActivity(), relativeLayout, true);
        mLocationMarkerInfoWindow.setLocationInfoWindowListener(this);
        
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setEnabled(true);
        // The pull distance needed to trigger a refresh comes from Device rather than the widget's
        // default.
        mSwipeRefreshLayout.setDistanceToTriggerSync(Device.swipeDistance());
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull starts a new fetch only when none is running. If one is running
                        // and the centre progress bar is already visible, the swipe spinner is
                        // stopped so two indicators do not show; otherwise the spinner keeps going
                        // until the result handlers clear it.
                        if (!Locations.get().isGettingLocations()) {
                            refreshLocations();
                        } else {
                            if (mRecyclerProgressBar != null) {
                                if (mRecyclerProgressBar.getVisibility() == View.VISIBLE) {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                }
                            }
                        }
                    }
                });
        
        ImageView mapOptionsImageView = (ImageView) v.findViewById(R.id.map_options_image_view);
        mapOptionsImageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showMapOptions();
                    }
                });
        
        // No drag directions and only left swipes, so rows can be swiped away but never reordered.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0 /* drag dirs */,
                ItemTouchHelper.LEFT /* swipe dirs */) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Never called because dragging is disabled; returning false means no move
                // happens.
                return false;
            }
            
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // This callback and the three below pass only mForegroundView to the default UI
                // helper, so the foreground slides while the row's background stays in place; the
                // footer row is skipped because it is not a TitleSubtitleImageViewHolder.
                if (viewHolder != null) {
                    if (viewHolder instanceof TitleSubtitleImageViewHolder) {
                        TitleSubtitleImageViewHolder titleSubtitleImageViewHolder = (TitleSubtitleImageViewHolder) viewHolder;
                        getDefaultUIUtil().onSelected(titleSubtitleImageViewHolder.mForegroundView);
                    }
                }
            }
            
            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView,
                                        RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (viewHolder != null) {
                    if (viewHolder instanceof TitleSubtitleImageViewHolder) {
                        TitleSubtitleImageViewHolder titleSubtitleImageViewHolder = (TitleSubtitleImageViewHolder) viewHolder;
                        getDefaultUIUtil().onDrawOver(c, recyclerView, titleSubtitleImageViewHolder.mForegroundView, dX, dY,
                                actionState, isCurrentlyActive);
                    }
                }
            }
            
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (viewHolder != null) {
                    if (viewHolder instanceof TitleSubtitleImageViewHolder) {
                        TitleSubtitleImageViewHolder titleSubtitleImageViewHolder = (TitleSubtitleImageViewHolder) viewHolder;
                        getDefaultUIUtil().clearView(titleSubtitleImageViewHolder.mForegroundView);
                    }
                }
            }
            
            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean
                    isCurrentlyActive) {
                if (viewHolder != null) {
                    if (viewHolder instanceof TitleSubtitleImageViewHolder) {
                        TitleSubtitleImageViewHolder titleSubtitleImageViewHolder = (TitleSubtitleImageViewHolder) viewHolder;
                        getDefaultUIUtil().onDraw(c, recyclerView, titleSubtitleImageViewHolder.mForegroundView, dX, dY, actionState,
                                isCurrentlyActive);
                    }
                }
            }
            
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // A swipe only asks deleteLocation to delete; if deletion is refused, the dialog's
                // buttons call updateAdapter, which rebinds the swiped row back into view.
                if (viewHolder instanceof TitleSubtitleImageViewHolder) {
                    TitleSubtitleImageViewHolder titleSubtitleImageViewHolder = (TitleSubtitleImageViewHolder) viewHolder;
                    Location location = titleSubtitleImageViewHolder.mLocation;
                    deleteLocation(location);
                }
            }
            
            @Override
            public int convertToAbsoluteDirection(int flags, int layoutDirection) {
                // Defers to the superclass unchanged.
                return super.convertToAbsoluteDirection(flags, layoutDirection);
            }
        };
        
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
        
        mEmptyListTextView = (TextView) v.findViewById(R.id.empty_text_view);
        
        mRecyclerProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        // Visible from the start so the list shows progress until updateProgressBar sets the real
        // state.
        mRecyclerProgressBar.setVisibility(View.VISIBLE);
        
        mSystemActivityDialog = new SystemActivityDialog(getActivity());
        
        // Makes the host call onCreateOptionsMenu and onPrepareOptionsMenu, which set up the
        // add-location item.
        setHasOptionsMenu(true);
        
        // Starts the first load; the result arrives later as an EventBus message handled below.
        fetchLocations();
        
        return v;
    }
    //endregion
    
    //region - onCreateAnimation
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A positive nextAnim is an animation resource id; with none, mFragmentAnimating keeps its
        // current value, which is false by default, so updates are not deferred.
        if (nextAnim > 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            
            animation.setAnimationListener(
                    new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            mFragmentAnimating = true;
                        }
                        
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Cleared before the replay so updateAdapter and updateMap run for
                            // real instead of deferring themselves again.
                            mFragmentAnimating = false;
                            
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
    //endregion
    
    //region - onCreateOptionsMenu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The shared single-item menu is inflated here; its item is retitled and enabled in
        // onPrepareOptionsMenu.
        inflater.inflate(R.menu.single_option, menu);
        
        super.onCreateOptionsMenu(menu, inflater);
    }
    //endregion
    
    //region - onPrepareOptionsMenu
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The generic menu item becomes the add button, and its enabled state depends on the load
        // state checked in updateOptionMenuItems.
        mAddLocationMenuItem = menu.findItem(R.id.menu_item1);
        mAddLocationMenuItem.setTitle("Add location");
        
        updateOptionMenuItems();
    }
    //endregion
    
    //region - onOptionsItemSelected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add item opens the location picker with no location, which creates a new one; other
        // items return false so the host can handle them.
        boolean returnValue = false;
        
        switch (item.getItemId()) {
            case R.id.menu_item1: {
                showAddLocation(null);
                
                returnValue = true;
            }
            break;
        }
        
        return returnValue;
    }
    //endregion
    
    //region - onMapReady
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is handed to the info-window overlay and to the special-locations viewer before
        // any listeners are attached, because the listeners below call into both.
        mMap = googleMap;
        
        mLocationMarkerInfoWindow.setMap(mMap);
        
        mSpecialLocationsViewer = new SpecialLocationsViewer(
                getActivity(),
                mMap,
                mLocationMarkerInfoWindow);
        
        // Interface controls are disabled to leave the map to the app's own controls.
        if (mMap != null) {
            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setIndoorLevelPickerEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
            mMap.getUiSettings().setCompassEnabled(false);
            mMap.getUiSettings().setTiltGesturesEnabled(false);
            mMap.getUiSettings().setRotateGesturesEnabled(false);
            
            // The my-location layer is enabled only when location services are on; updateMap
            // repeats the check, because services may be turned on later.
            if (LocationServices.servicesEnabled(getActivity())) {
                mMap.setMyLocationEnabled(true);
            }
            
            // Every marker's info window is produced by LocationInfoWindowAdapter below.
            mMap.setInfoWindowAdapter(new LocationInfoWindowAdapter());
            
            // Returning true consumes the tap, so the map's default camera move and info window do
            // not happen and the window is opened here instead. A special location whose updated
            // date is still null is fetched first, and onGotSpecialLocationMessage opens its
            // window when the details arrive.
            mMap.setOnMarkerClickListener(
                    new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            mSelectedMarker = marker;
                            
                            Object tag = marker.getTag();
                            
                            if (tag instanceof SpecialLocation) {
                                SpecialLocation specialLocation = (SpecialLocation) tag;
                                if (specialLocation.getUpdatedDate() == null) {
                                    mSystemActivityDialog.showLoading(false);
                                    specialLocation.fetchSpecialLocation(getActivity());
                                } else {
                                    mSelectedMarker.showInfoWindow();
                                }
                            } else if (tag instanceof Location) {
                                mSelectedMarker.showInfoWindow();
                            }
                            
                            return true;
                        }
                    });
            
            // Only the selected-location marker is created draggable. At drag start the overlay is
            // hidden; at the end it is shown again, and the dropped position is sent to the server
            // through repositionLocation.
            mMap.setOnMarkerDragListener(
                    new GoogleMap.OnMarkerDragListener() {
                        @Override
                        public void onMarkerDragStart(Marker marker) {
                            mSelectedMarker = marker;
                            
                            hideLocationMarkerInfoWindow();
                        }
                        
                        @Override
                        public void onMarkerDrag(Marker marker) {
                        }
                        
                        @Override
                        public void onMarkerDragEnd(Marker marker) {
                            showLocationMarkerInfoWindow(mSelectedMarker);
                            
                            if (mSelectedLocation != null) {
                                repositionLocation(marker.getPosition());
                            }
                        }
                    });
            
            // Tapping empty map clears the selection, so later camera events do not reopen a
            // window.
            mMap.setOnMapClickListener(
                    new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng latLng) {
                            mSelectedMarker = null;
                        }
                    });
            
            mMap.setOnInfoWindowCloseListener(
                    new GoogleMap.OnInfoWindowCloseListener() {
                        @Override
                        public void onInfoWindowClose(Marker marker) {
                            // Closing a window clears the selection and also hides the custom
                            // overlay that goes with it.
                            mSelectedMarker = null;
                            
                            hideLocationMarkerInfoWindow();
                        }
                    });
            
            mMap.setOnCameraMoveStartedListener(
                    new GoogleMap.OnCameraMoveStartedListener() {
                        @Override
                        public void onCameraMoveStarted(int i) {
                            // When the camera starts moving, a special-location window is closed
                            // and deselected, but a saved-location marker stays selected so the
                            // idle or cancel handlers can reopen its overlay.
                            if (mSelectedMarker != null) {
                                if (mSelectedMarker.getTag() instanceof SpecialLocation) {
                                    mSelectedMarker.hideInfoWindow();
                                    mSelectedMarker = null;
                                }
                            }
                            
                            hideLocationMarkerInfoWindow();
                        }
                    });
            
            mMap.setOnCameraMoveCanceledListener(
                    new GoogleMap.OnCameraMoveCanceledListener() {
                        @Override
                        public void onCameraMoveCanceled() {
                            // A cancelled move is treated like an idle camera: the overlay comes
                            // back and special locations are redrawn for the new view.
                            showLocationMarkerInfoWindow(mSelectedMarker);
                            
                            updateSpecialLocations();
                        }
                    });
            
            mMap.setOnCameraIdleListener(
                    new GoogleMap.OnCameraIdleListener() {
                        @Override
                        public void onCameraIdle() {
                            // Runs after each camera move ends; special locations are redrawn for
                            // the visible area, and the viewer may replace the selected marker.
                            showLocationMarkerInfoWindow(mSelectedMarker);
                            
                            updateSpecialLocations();
                        }
                    });
            
            // Start at the default view; updateMap later moves to the selected location if there
            // is one.
            showDefaultMap();
        }
    }
    //endregion
    
    //region - updateSpecialLocations
    private void updateSpecialLocations() {
        // The viewer returns the marker to keep as selected, given the current map options and the
        // previous selection, and that marker replaces mSelectedMarker.
        if (mSpecialLocationsViewer != null) {
            mSelectedMarker =
                    mSpecialLocationsViewer.show(
                            mMapOptions,
                            mSelectedMarker);
        }
    }
    //endregion
    
    //region - showLocation
    private void showLocation(Location location) {
        // Expects mMap to be set, since the marker is added to it without a check; callers reach
        // this only after the map is ready or through a row tap.
        if (location != null) {
            mSelectedLocation = location;
            
            if (mSelectedLocationMarker == null) {
                // Created at 0,0 with empty text only as a placeholder; the real position is set
                // right after, on every call.
                MarkerOptions markerOptions = new MarkerOptions()
                        .draggable(true)
                        .title("")
                        .snippet("")
                        .position(new LatLng(0, 0))
                        .icon(BitmapDescriptorFactory.fromBitmap(mLocationMarkerInfoWindow.getLocationMarkerIcon()));
                
                mSelectedLocationMarker = mMap.addMarker(markerOptions);
            }
            
            mSelectedLocationMarker.setPosition(mSelectedLocation.getLatLng());
            
            // The tag is how marker clicks and info-window buttons tell a saved Location from a
            // SpecialLocation.
            mSelectedLocationMarker.setTag(mSelectedLocation);
            
            if (mSelectedMarker != null) {
                // The previous selection's window is closed before switching, so only one window
                // is open at a time.
                mSelectedMarker.hideInfoWindow();
            }
            
            mSelectedMarker = mSelectedLocationMarker;
            mSelectedMarker.showInfoWindow();
            
            // Jumps to a fixed zoom of 16.5 centred on the location; moveCamera changes the view
            // at once, without animation.
            CameraUpdate update =
                    CameraUpdateFactory.newLatLngZoom(
                            mSelectedLocation.getLatLng(),
                            16.5F);
            
            mMap.moveCamera(update);
        }
    }
    //endregion
    
    //region - onSelectLocationInfoWindowInfoButton
    @Override
    public void onSelectLocationInfoWindowInfoButton() {
        // The info button acts only on special locations with a non-empty website, opening it in a
        // viewer app; for saved locations it does nothing.
        if (mSelectedMarker != null) {
            Object object = mSelectedMarker.getTag();
            
            if (object instanceof SpecialLocation) {
                SpecialLocation specialLocation = (SpecialLocation) object;
                
                if (specialLocation.getWebsite() != null) {
                    if (specialLocation.getWebsite().length() > 0) {
                        final Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(specialLocation.getWebsite()));
                        startActivity(intent);
                    }
                }
            }
        }
    }
    //endregion
    
    //region - onSelectLocationInfoWindowMoreButton
    @Override
    public void onSelectLocationInfoWindowMoreButton() {
        // The more button offers to save a special location, or opens the edit options sheet for a
        // saved location.
        if (mSelectedMarker != null) {
            Object object = mSelectedMarker.getTag();
            
            if (object instanceof SpecialLocation) {
                selectSpecialLocation();
            } else if (object instanceof Location) {
                showLocationOptions();
            }
        }
    }
    //endregion
    
    //region - onResume
    @Override
    public void onResume() {
        super.onResume();
        
        // All resume work is gated by updateMeFragment from BaseFragment; onPause, by contrast,
        // forwards to the map unconditionally.
        if (updateMeFragment()) {
            if (mMapView != null) {
                mMapView.onResume();
            }
            
            setTitle();
            
            if (mMap != null) {
                if (mMapOptions != null) {
                    if (mMapOptions.isOptionsChanged()) {
                        // The flag is reset before the options are applied, so each change is
                        // applied once. Resetting the viewer's too-many count to 0 lets its
                        // warning toast show again for the new options.
                        mMapOptions.setOptionsChanged(false);
                        
                        mMap.setMapType(mMapOptions.getMapType());
                        
                        mMap.setTrafficEnabled(mMapOptions.isTraffic());
                        
                        if (mSpecialLocationsViewer != null) {
                            mSpecialLocationsViewer.setNumberOfTimesShowedTooManyToast(0);
                            updateSpecialLocations();
                        }
                    }
                }
            }
        }
    }
    //endregion
    
    //region - onPause
    @Override
    public void onPause() {
        super.onPause();
        
        if (mMapView != null) {
            mMapView.onPause();
        }
        
        // Any progress dialog is hidden when the screen pauses; a result that arrives later still
        // calls hide again.
        mSystemActivityDialog.hide();
    }
    //endregion
    
    //region - onStart
    @Override
    public void onStart() {
        super.onStart();
        
        if (mMapView != null) {
            // The MapView lifecycle forwarding here and in the next methods follows the fragment's
            // own callbacks one for one.
            mMapView.onStart();
        }
    }
    //endregion
    
    //region - onStop
    @Override
    public void onStop() {
        super.onStop();
        
        if (mMapView != null) {
            mMapView.onStop();
        }
    }
    //endregion
    
    //region - onSaveInstanceState
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (mMapView != null) {
            // Lets the MapView save its camera and state into the same bundle that onCreateView
            // later passes to mMapView.onCreate.
            mMapView.onSaveInstanceState(outState);
        }
    }
    //endregion
    
    //region - onLowMemory
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }
    //endregion
    
    //region - onDestroy
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (mMapView != null) {
            // The map is destroyed with the fragment, not with its view, while the EventBus
            // registration ends in onDestroyView.
            mMapView.onDestroy();
        }
    }
    //endregion
    
    //region - onDestroyView
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        
        // Pairs with the register call in onCreateView, so no message handler touches views after
        // they are destroyed.
        mSystemActivityDialog.dismiss();
        
        EventBus.getDefault().unregister(this);
    }
    //endregion
    
    //region - fetchLocations
    private void fetchLocations() {
        // Called once from onCreateView; other paths call refreshLocations directly.
        refreshLocations();
    }
    
    public void refreshLocations() {
        // The Locations singleton does the loading, and the outcome comes back as
        // GotLocationsMessage or FailedToGetLocationsMessage. It also reloads after a rename or
        // reposition, whose progress dialog is hidden by the success handler below.
        Locations.get().refreshLocations(getActivity());
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotLocationsMessage(Locations.GotLocationsMessage message) {
        // A success clears both the progress dialog and the pull spinner, re-enables the add item,
        // and redraws the progress bar, map and list.
        mSystemActivityDialog.hide();
        
        mSwipeRefreshLayout.setRefreshing(false);
        
        updateOptionMenuItems();
        
        updateUI();
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetLocationsMessage(Locations.FailedToGetLocationsMessage message) {
        mSystemActivityDialog.hide();
        
        mSwipeRefreshLayout.setRefreshing(false);
        
        // Only the OK button calls dismissFragment to leave the screen; cancelling the dialog
        // leaves the fragment open with its empty-list message.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("\uD83D\uDE15" + "  " + "Oops");
        builder.setMessage("Sorry, we couldn't download your locations. Please check your Internet connection and try again.");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismissFragment();
            }
        });
        builder.show();
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotSpecialLocationMessage(SpecialLocation.GotSpecialLocationMessage message) {
        // Shows the window on whatever marker is selected now, which may differ from the one
        // tapped if the selection changed during the fetch.
        mSystemActivityDialog.hide();
        
        if (mSelectedMarker != null) {
            mSelectedMarker.showInfoWindow();
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetSpecialLocationMessage(SpecialLocation.FailedToGetSpecialLocationMessage message) {
        // A failed fetch takes the same path as success, with a null message that the handler
        // ignores, so the window opens with whatever details the marker already has.
        onGotSpecialLocationMessage(null);
    }
    
    private void deleteLocation(Location location) {
        // Locations of type 1 or 2 are always refused with a fixed message, and a location used by
        // any trip profile is refused with a list of those profiles; only other locations are sent
        // to the server.
        if (location.getLocationType() == 1) {
            showCantDeleteLocationDialog("Your home address is required and can't be deleted.");
        } else if (location.getLocationType() == 2) {
            showCantDeleteLocationDialog("Your organization's location is required.");
        } else if ((location.getTripProfiles() != null) &&
                (location.getTripProfiles().size() > 0)) {
            // Builds the refusal text naming at most two profiles. For four profiles A, B, C, D
            // the loop appends "A" and "B", then at i = 2 appends "plus 2 others" and stops; with
            // several profiles the verb stays "use", and with exactly one it becomes "uses".
            StringBuilder stringBuilder = new StringBuilder();
            
            stringBuilder.append("Your trip profile");
            if (location.getTripProfiles().size() != 1) {
                stringBuilder.append("s");
            }
            stringBuilder.append("\n");
            stringBuilder.append("\n");
            
            for (int i = 0; i < location.getTripProfiles().size(); i++) {
                String tripProfileName = location.getTripProfiles().get(i);
                
                if (i < 2) {
                    stringBuilder.append('\"');
                    stringBuilder.append(tripProfileName);
                    stringBuilder.append('\"');
                    stringBuilder.append("\n");
                } else {
                    // The remaining count includes the profile at i, which is not printed; with
                    // exactly three profiles it is 3 - 2 = 1, giving "plus 1 other".
                    int numberOfOthers = location.getTripProfiles().size() - i;
                    
                    stringBuilder.append("plus ");
                    stringBuilder.append(String.valueOf(numberOfOthers));
                    stringBuilder.append(" other");
                    if (numberOfOthers != 1) {
                        stringBuilder.append("s");
                    }
                    break;
                }
            }
            
            stringBuilder.append("\n");
            stringBuilder.append("currently use");
            if (location.getTripProfiles().size() == 1) {
                stringBuilder.append("s");
            }
            stringBuilder.append(" this location. ");
            
            stringBuilder.append("You'll need to remove this location from your trip profile");
            if (location.getTripProfiles().size() > 1) {
                stringBuilder.append("s");
            }
            stringBuilder.append(" before you can delete it.");
            
            showCantDeleteLocationDialog(stringBuilder.toString());
        } else {
            // The result arrives as DeletedLocationDoneMessage or FailedToDeleteLocationMessage,
            // and both hide this dialog.
            mSystemActivityDialog.showDeleting(true);
            Locations.get().deleteLocation(getActivity(), location);
        }
    }
    
    private void showCantDeleteLocationDialog(String message) {
        // Built once, with an empty message so the dialog has a message view that the later
        // setMessage call can fill with each refusal text.
        if (mCantDeleteLocationDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\u274C  Can't Delete Location");
            builder.setMessage("");
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both closing paths call updateAdapter, so a row that was swiped away is
                    // rebound into view, because it was never deleted.
                    updateAdapter();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    updateAdapter();
                }
            });
            
            mCantDeleteLocationDialog = builder.create();
        }
        
        mCantDeleteLocationDialog.setMessage(message);
        mCantDeleteLocationDialog.show();
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedLocationDoneMessage(Locations.DeletedLocationDoneMessage message) {
        // The selection is kept only if its id is still in the reloaded list. For example,
        // deleting the selected location with id 7 leaves no match, so its marker is removed and
        // the selection cleared; with nothing selected, any leftover marker is removed as well.
        boolean deselectLocations = false;
        
        if (mSelectedLocation != null) {
            deselectLocations = true;
            
            for (Location location : Locations.get().getLocations()) {
                if (location.getLocationId() == mSelectedLocation.getLocationId()) {
                    deselectLocations = false;
                    break;
                }
            }
        } else {
            deselectLocations = true;
        }
        
        if (deselectLocations) {
            if (mSelectedLocationMarker != null) {
                mSelectedLocationMarker.remove();
                // mSelectedMarker is cleared only when it was this marker, so a selected
                // special-location marker stays selected.
                if (mSelectedMarker == mSelectedLocationMarker) {
                    mSelectedMarker = null;
                }
                mSelectedLocationMarker = null;
            }
            
            mSelectedLocation = null;
        }
        
        updateAdapter();
        
        mSystemActivityDialog.hide();
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDeleteLocationMessage(Locations.FailedToDeleteLocationMessage message) {
        // The swiped row is rebound first so it reappears before the error dialog shows.
        updateAdapter();
        
        mSystemActivityDialog.hide();
        
        if (mErrorDeletingLocationDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15" + "  " + "Oops");
            builder.setMessage("Sorry, we couldn't delete this location. Please check your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.ok, null);
            
            mErrorDeletingLocationDialog = builder.create();
        }
        
        mErrorDeletingLocationDialog.show();
    }
    //endregion
    
    //region - updateOptionMenuItems
    private void updateOptionMenuItems() {
        if (mAddLocationMenuItem != null) {
            // The add item stays disabled until a first load has completed, which sets the updated
            // date, and while any load is running.
            if ((Locations.get().getUpdatedDate() == null) || Locations.get().isGettingLocations()) {
                mAddLocationMenuItem.setEnabled(false);
                mAddLocationMenuItem.setIcon(R.drawable.ic_add_disabled);
            } else {
                mAddLocationMenuItem.setEnabled(true);
                mAddLocationMenuItem.setIcon(R.drawable.ic_add);
            }
        }
    }
    //endregion
    
    //region - onConfigurationChangedMessage
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConfigurationChangedMessage(BottomNavActivity.ConfigurationChangedMessage message) {
        // On a configuration change every window and the location marker are removed, but
        // mSelectedLocation is kept, so the next showLocation call creates a fresh marker.
        if (mSelectedMarker != null) {
            mSelectedMarker.hideInfoWindow();
            mSelectedMarker = null;
            
            hideLocationMarkerInfoWindow();
        }
        
        if (mSelectedLocationMarker != null) {
            mSelectedLocationMarker.hideInfoWindow();
            mSelectedLocationMarker.remove();
            mSelectedLocationMarker = null;
            
            hideLocationMarkerInfoWindow();
        }
    }
    //endregion
    
    //region - setTitle
    private void setTitle() {
        // Skipped when updateMeFragment reports false, or when the fragment has no activity to
        // title.
        if (updateMeFragment()) {
            if (getActivity() != null) {
                getActivity().setTitle("Locations");
            }
        }
    }
    //endregion
    
    //region - updateUI
    private void updateUI() {
        // The progress bar is updated first, so the empty-list text is correct before the list is
        // rebuilt.
        updateProgressBar();
        
        updateMap();
        
        updateAdapter();
    }
    //endregion
    
    //region - updateMap
    public void updateMap() {
        // During the transition only mRefreshMap is raised, and the animation-end listener calls
        // this method again. Afterwards a located selection is shown; otherwise any marker is
        // removed, the selection is dropped and the default view is shown.
        if (!mFragmentAnimating) {
            mRefreshMap = false;
            
            if (mMap != null) {
                if (LocationServices.servicesEnabled(getActivity())) {
                    mMap.setMyLocationEnabled(true);
                }
                
                // A selection without coordinates is dropped here, because there is no position to
                // put a marker on.
                if (mSelectedLocation != null &&
                        mSelectedLocation.haveLatitudeAndLongitude()) {
                    showLocation(mSelectedLocation);
                } else {
                    if (mSelectedLocationMarker != null) {
                        mSelectedLocationMarker.remove();
                        if (mSelectedMarker == mSelectedLocationMarker) {
                            mSelectedMarker = null;
                        }
                        mSelectedLocationMarker = null;
                    }
                    
                    mSelectedLocation = null;
                    
                    showDefaultMap();
                }
            }
        } else {
            mRefreshMap = true;
        }
    }
    //endregion
    
    //region - deselectLocationFromList
    private void deselectLocationFromList() {
        // Only rows on screen have view holders to clear; rows bound later get their check state
        // from bind, which compares them with mSelectedLocation.
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        
        // find the position of what's visible
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        
        // then loop over only what's visible
        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
            RecyclerView.ViewHolder viewHolder =
                    mRecyclerView.findViewHolderForAdapterPosition(i);
            
            // The footer holder has no check mark, so it is skipped.
            if (viewHolder instanceof LocationsFragment.TitleSubtitleImageViewHolder) {
                LocationsFragment.TitleSubtitleImageViewHolder titleSubtitleImageViewHolder = (LocationsFragment.TitleSubtitleImageViewHolder) viewHolder;
                titleSubtitleImageViewHolder.hideCheckMark();
            }
        }
    }
    //endregion
    
    //region - showDefaultMap
    private void showDefaultMap() {
        if (mMap != null) {
            // The default centre and zoom come from the Branding settings for the current
            // activity.
            CameraUpdate update =
                    CameraUpdateFactory.newLatLngZoom(
                            new LatLng(Branding.get(getActivity()).getMapCenterLat(), Branding.get(getActivity()).getMapCenterLng()),
                            Branding.get(getActivity()).getMapCenterZoom());
            
            mMap.moveCamera(update);
        }
    }
    //endregion
    
    //region - showLocationMarkerInfoWindow
    private void showLocationMarkerInfoWindow(final Marker marker) {
        // Many callers pass mSelectedMarker, which is often null, so a null marker is silently
        // ignored.
        if (mLocationMarkerInfoWindow != null && marker != null) {
            mLocationMarkerInfoWindow.show(marker);
        }
    }
    //endregion
    
    //region - hideLocationMarkerInfoWindow
    private void hideLocationMarkerInfoWindow() {
        if (mLocationMarkerInfoWindow != null) {
            mLocationMarkerInfoWindow.hide();
        }
    }
    //endregion
    
    //region - updateProgressBar
    private void updateProgressBar() {
        // While loading with rows already present, only the pull spinner shows and the centre bar
        // is hidden; while loading an empty list, the centre bar shows. After loading, an empty
        // list shows an error text if the last load failed, or else a prompt to add one.
        if (Locations.get().isGettingLocations()) {
            mEmptyListTextView.setText("");
            
            if (Locations.get().getLocations().size() > 0) {
                mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            } else {
                mRecyclerProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            mRecyclerProgressBar.setVisibility(View.INVISIBLE);
            
            if (Locations.get().getLocations().size() > 0) {
                mEmptyListTextView.setText("");
            } else {
                if (Locations.get().getErrorGettingLocations() != null) {
                    mEmptyListTextView.setText("\uD83D\uDE15" + "  " + "Check your Internet connection");
                } else {
                    mEmptyListTextView.setText("\uD83D\uDE0A" + "  " + "Come on, add a location");
                }
            }
        }
    }
    //endregion
    
    //region - updateAdapter
    private void updateAdapter() {
        // Can be reached from dialog buttons and EventBus handlers, so it does nothing once the
        // fragment is detached; during the transition it only raises mRefreshAdapter.
        if (isAdded()) {
            if (!mFragmentAnimating) {
                mRefreshAdapter = false;
                
                if (mAdapter == null) {
                    mAdapter = new LocationAdapter(Locations.get().getLocations());
                } else {
                    mAdapter.setLocations(Locations.get().getLocations());
                }
                
                // Setting the adapter again makes the RecyclerView rebind every row, which also
                // restores rows that were swiped away.
                mRecyclerView.setAdapter(mAdapter);
                
                if (mSelectedLocation != null) {
                    int position = positionForLocation(mSelectedLocation);
                    if (position >= 0) {
                        if (!positionCompletelyVisible(position)) {
                            // The scroll is delayed 300 ms so it runs after the new adapter has
                            // laid out. scrollToPositionWithOffset(position, 0) puts the selected
                            // row at the top; a row already fully on screen is left where it is.
                            Handler handler = new Handler();
                            handler.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                                            linearLayoutManager.scrollToPositionWithOffset(position, 0);
                                        }
                                    },
                                    300);
                        }
                    }
                }
            } else {
                mRefreshAdapter = true;
            }
        }
    }
    //endregion
    
    //region - positionForLocation
    private int positionForLocation(Location location) {
        // Linear search by id, returning -1 when absent. The list index equals the adapter
        // position because the footer comes after every location row.
        int returnValue = -1;
        
        for (int i = 0; i < Locations.get().getLocations().size(); i++) {
            Location loopLocation = Locations.get().getLocations().get(i);
            
            if (loopLocation.getLocationId() == location.getLocationId()) {
                returnValue = i;
                break;
            }
        }
        
        return returnValue;
    }
    //endregion
    
    //region - positionCompletelyVisible
    private boolean positionCompletelyVisible(int position) {
        // When no row is fully visible, both find calls return -1 (RecyclerView.NO_POSITION), so
        // the range is -1 to -1 and any real position of 0 or more counts as not visible.
        boolean returnValue = false;
        
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        if (position >= linearLayoutManager.findFirstCompletelyVisibleItemPosition() &&
                position <= linearLayoutManager.findLastCompletelyVisibleItemPosition()) {
            returnValue = true;
        }
        
        return returnValue;
    }
    //endregion
    
    //region - showAddLocation
    private void showAddLocation(Location location) {
        // A null location starts a new one; a given location is passed in so its address can be
        // set or changed. The boolean flags are passed to SelectLocationFragment as they stand.
        SelectLocationFragment fragment =
                SelectLocationFragment.newInstance(false,
                        true,
                        false,
                        false,
                        location,
                        null);
        
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }
    //endregion
    
    //region - showMapOptions
    private void showMapOptions() {
        // The map options screen receives mMapOptions, and onResume applies the result once the
        // options object reports a change.
        MapOptionsFragment fragment =
                MapOptionsFragment.newInstance(mMapOptions);
        
        BottomNavActivity activity = (BottomNavActivity) getActivity();
        if (activity != null) {
            activity.changeFragment(fragment);
        }
    }
    //endregion
    
    //region - selectSpecialLocation
    private void selectSpecialLocation() {
        // Runs only for a selected marker tagged with a SpecialLocation; that location is stored
        // so the naming and saving steps that follow use it.
        if (mSelectedMarker != null) {
            if (mSelectedMarker.getTag() != null) {
                if (mSelectedMarker.getTag() instanceof SpecialLocation) {
                    mSelectedSpecialLocation = (SpecialLocation) mSelectedMarker.getTag();
                    
                    if (mSaveSpecialLocationDialog == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Add Location?");
                        // An empty message when the dialog is created lets setMessage fill the
                        // message view later. The switch has no default, so an unlisted type keeps
                        // the message from the last showing.
                        builder.setMessage("");
                        builder.setNegativeButton("No", null);
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                nameSpecialLocation();
                            }
                        });
                        
                        mSaveSpecialLocationDialog = builder.create();
                    }
                    
                    switch (mSelectedSpecialLocation.getLocationType()) {
                        case Globals.SPECIAL_LOCATION_TYPE_PARK_RIDE: {
                            mSaveSpecialLocationDialog.setMessage(
                                    "Do you want to add this park-n-ride lot as one of your saved locations?");
                        }
                        break;
                        
                        case Globals.SPECIAL_LOCATION_TYPE_BIKE_SHARE: {
                            mSaveSpecialLocationDialog.setMessage(
                                    "Do you want to add this bike share station as one of your saved locations?");
                        }
                        break;
                        
                        case Globals.SPECIAL_LOCATION_TYPE_CAR_SHARE: {
                            mSaveSpecialLocationDialog.setMessage(
                                    "Do you want to add this car share location as one of your saved locations?");
                        }
                        break;
                        
                        case Globals.SPECIAL_LOCATION_TYPE_EV_CHARGE: {
                            mSaveSpecialLocationDialog.setMessage(
                                    "Do you want to add this EV charging station as one of your saved locations?");
                        }
                        break;
                    }
                    
                    mSaveSpecialLocationDialog.show();
                }
            }
        }
    }
    //endregion
    
    //region - nameSpecialLocation
    private void nameSpecialLocation() {
        // The naming dialog is built once, and only when an activity exists; the default name and
        // prompt are refilled on every call.
        if (mNameSpecialLocationDialog == null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            
            View textEntryView = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_entry, mRecyclerView, false);
            
            mNameSpecialLocationEditText = (BaseEditText) textEntryView.findViewById(R.id.edit_text);
            mNameSpecialLocationEditText.setHint("enter name");
            
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mNameSpecialLocationEditText.getLayoutParams();
            // Each margin shrinks by the edit text's own padding so the text lines up with the
            // dialog's message; for example, a left margin of 24 with left padding of 8 becomes
            // 16.
            marginLayoutParams.leftMargin -= mNameSpecialLocationEditText.getPaddingLeft();
            marginLayoutParams.rightMargin -= mNameSpecialLocationEditText.getPaddingRight();
            
            textEntryView.setLayoutParams(marginLayoutParams);
            
            mNameSpecialLocationEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
            // Input is capped at 50 characters, the same limit used when truncating the default
            // name below.
            mNameSpecialLocationEditText.setMaxLength(50);
            
            mNameSpecialLocationEditText.addTextChangedListener(
                    new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                        
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                        
                        @Override
                        public void afterTextChanged(Editable s) {
                            if (mNameSpecialLocationDialog != null) {
                                if (mNameSpecialLocationDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                                    // The Save button is enabled only while the field is not
                                    // empty; getButton is null until the dialog has been shown,
                                    // hence the check.
                                    mNameSpecialLocationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.toString().length() > 0);
                                }
                            }
                        }
                    });
            
            mNameSpecialLocationEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mNameSpecialLocationEditText.setOnEditorActionListener(
                    new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // The keyboard's done key saves just as the Save button does; true is
                            // returned for every action, so all actions are consumed.
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                closeDialog(mNameSpecialLocationDialog);
                                
                                addSpecialLocationAsLocation();
                            }
                            
                            return true;
                        }
                    });
            
            builder.setView(textEntryView);
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeDialog(mNameSpecialLocationDialog);
                    
                    // After cancelling, the overlay is reopened after 300 ms, giving the dialog
                    // and keyboard time to close.
                    final Handler handler = new Handler();
                    handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    showLocationMarkerInfoWindow(mSelectedMarker);
                                }
                            },
                            300);
                }
            });
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeDialog(mNameSpecialLocationDialog);
                    addSpecialLocationAsLocation();
                }
            });
            
            mNameSpecialLocationDialog = builder.create();
        }
        
        StringBuilder stringBuilder = new StringBuilder();
        
        switch (mSelectedSpecialLocation.getLocationType()) {
            // The default name starts with a type label, and share types use the provider name
            // when it is non-empty. For example, a park-and-ride lot in Springfield, IL becomes
            // "Park-n-ride - Springfield, IL".
            case Globals.SPECIAL_LOCATION_TYPE_PARK_RIDE: {
                mNameSpecialLocationDialog.setMessage("Name this park-n-ride lot");
                
                stringBuilder.append("Park-n-ride");
            }
            break;
            
            case Globals.SPECIAL_LOCATION_TYPE_BIKE_SHARE: {
                mNameSpecialLocationDialog.setMessage("Name this bike share location");
                
                stringBuilder.append((mSelectedSpecialLocation.getProvider() != null &&
                        (mSelectedSpecialLocation.getProvider().length() > 0)) ?
                        mSelectedSpecialLocation.getProvider() :
                        "Bike share station");
            }
            break;
            
            case Globals.SPECIAL_LOCATION_TYPE_CAR_SHARE: {
                mNameSpecialLocationDialog.setMessage("Name this car share location");
                
                stringBuilder.append((mSelectedSpecialLocation.getProvider() != null &&
                        (mSelectedSpecialLocation.getProvider().length() > 0)) ?
                        mSelectedSpecialLocation.getProvider() :
                        "Car share location");
            }
            break;
            
            case Globals.SPECIAL_LOCATION_TYPE_EV_CHARGE: {
                mNameSpecialLocationDialog.setMessage("Name this EV charging location");
                
                stringBuilder.append("EV charging");
            }
            break;
        }
        
        stringBuilder.append(" - ");
        stringBuilder.append(mSelectedSpecialLocation.getAddress().getCity());
        stringBuilder.append(", ");
        stringBuilder.append(mSelectedSpecialLocation.getAddress().getState());
        
        String name = stringBuilder.toString();
        
        // Trimmed to the same 50-character cap as the field; a 62-character default keeps only its
        // first 50 characters.
        if (name.length() > 50) {
            name = name.substring(0, 50);
        }
        
        mNameSpecialLocationEditText.setText(name);
        
        // The overlay is hidden while the dialog is open, and the cancel button restores it.
        hideLocationMarkerInfoWindow();
        
        showNameSpecialLocationDialog();
    }
    //endregion
    
    //region - showNameSpecialLocationDialog
    private void showNameSpecialLocationDialog() {
        // The dialog is shown first and the keyboard 300 ms later, once the dialog's field can
        // take focus.
        mNameSpecialLocationDialog.show();
        
        final Handler handler = new Handler();
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard(mNameSpecialLocationDialog);
                    }
                },
                300);
    }
    //endregion
    
    //region - addSpecialLocationAsLocation
    private void addSpecialLocationAsLocation() {
        // The new location copies the special location, with the trimmed name from the field,
        // location type 3 and id -1. Type 3 is the type for which showLocationOptions allows both
        // rename and delete.
        if (mSelectedSpecialLocation != null) {
            mSystemActivityDialog.showSaving(true);
            
            mSelectedLocation = new Location(mSelectedSpecialLocation);
            mSelectedLocation.setName(mNameSpecialLocationEditText.getText().toString().trim());
            mSelectedLocation.setLocationType(3);
            mSelectedLocation.setLocationId(-1);
            
            // Set before the request so the add result handlers know this screen started it.
            mAddingLocation = true;
            Locations.get().addLocation(getActivity(), mSelectedLocation);
        }
    }
    //endregion
    
    //region - onAddLocationDoneMessage
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddLocationDoneMessage(Locations.AddLocationDoneMessage message) {
        // After sorting by name, the selection is matched by name against the new list, because
        // the local copy still holds id -1. If two locations share that name, the first one in
        // sorted order is selected.
        if (mAddingLocation) {
            mAddingLocation = false;
            
            Locations.get().sortByName();
            
            if (mSelectedLocation != null) {
                for (Location location : Locations.get().getLocations()) {
                    if (location.getName().equals(mSelectedLocation.getName())) {
                        mSelectedLocation = location;
                        break;
                    }
                }
            }
            
            mSystemActivityDialog.hide();
            
            updateUI();
        }
    }
    //endregion
    
    //region - onFailedToAddLocationMessage
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToAddLocationMessage(Locations.FailedToAddLocationMessage message) {
        // On failure the special-location overlay comes back so the user can try again, then the
        // error dialog is shown.
        if (mAddingLocation) {
            mAddingLocation = false;
            
            mSystemActivityDialog.hide();
            
            showLocationMarkerInfoWindow(mSelectedMarker);
            
            if (mErrorAddingSpecialLocationDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("\uD83D\uDE15" + "  " + "Oops");
                builder.setMessage("Sorry, we couldn't add this saved location. Please check your Internet connection and try again.");
                builder.setPositiveButton(android.R.string.ok, null);
                
                mErrorAddingSpecialLocationDialog = builder.create();
            }
            
            mErrorAddingSpecialLocationDialog.show();
        }
    }
    //endregion
    
    //region - showRenameLocation
    private void showRenameLocation() {
        // Expects mSelectedLocation to be non-null, since its name fills the field; it is reached
        // only from the options sheet, which checks that.
        if (mRenameLocationDialog == null && getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            
            View textEntryView = getActivity().getLayoutInflater().inflate(R.layout.dialog_text_entry, mRecyclerView, false);
            
            mRenameLocationEditText = (BaseEditText) textEntryView.findViewById(R.id.edit_text);
            mRenameLocationEditText.setHint("enter name");
            
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mRenameLocationEditText.getLayoutParams();
            marginLayoutParams.leftMargin -= mRenameLocationEditText.getPaddingLeft();
            marginLayoutParams.rightMargin -= mRenameLocationEditText.getPaddingRight();
            
            textEntryView.setLayoutParams(marginLayoutParams);
            
            mRenameLocationEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
            mRenameLocationEditText.setMaxLength(50);
            
            mRenameLocationEditText.addTextChangedListener(
                    new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }
                        
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }
                        
                        @Override
                        public void afterTextChanged(Editable s) {
                            if (mRenameLocationDialog != null) {
                                if (mRenameLocationDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                                    // Same rule as the naming dialog: Save is enabled only when
                                    // the name is not empty.
                                    mRenameLocationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(s.toString().length() > 0);
                                }
                            }
                        }
                    });
            
            mRenameLocationEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            mRenameLocationEditText.setOnEditorActionListener(
                    new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                // The done key closes the dialog and renames, exactly like the
                                // Save button.
                                closeDialog(mRenameLocationDialog);
                                
                                renameLocation();
                            }
                            
                            return true;
                        }
                    });
            
            builder.setView(textEntryView);
            builder.setMessage("Rename this location");
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeDialog(mRenameLocationDialog);
                    
                    final Handler handler = new Handler();
                    // A cancelled rename brings the overlay back after 300 ms, once the dialog has
                    // closed.
                    handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    showLocationMarkerInfoWindow(mSelectedMarker);
                                }
                            },
                            300);
                }
            });
            builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    closeDialog(mRenameLocationDialog);
                    renameLocation();
                }
            });
            
            mRenameLocationDialog = builder.create();
        }
        
        hideLocationMarkerInfoWindow();
        
        // The field is prefilled with the current name on each showing, because the dialog itself
        // is reused.
        mRenameLocationEditText.setText(mSelectedLocation.getName());
        
        showRenameLocationDialog();
    }
    //endregion
    
    //region - showRenameLocationDialog
    private void showRenameLocationDialog() {
        mRenameLocationDialog.show();
        
        final Handler handler = new Handler();
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard(mRenameLocationDialog);
                    }
                },
                300);
    }
    //endregion
    
    //region - renameLocation
    private void renameLocation() {
        // Sends the trimmed name for the selected location. The result arrives as
        // RenameLocationDoneMessage, which reloads the list, or as FailedToRenameLocationMessage.
        if (mSelectedLocation != null) {
            mSystemActivityDialog.showUpdating(true);
            mSelectedLocation.rename(getActivity(), mRenameLocationEditText.getText().toString().trim());
        }
    }
    //endregion
    
    //region - onRenameLocationDoneMessage
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRenameLocationDoneMessage(Location.RenameLocationDoneMessage message) {
        // A reload picks up the server's copy; the progress dialog is hidden in
        // onGotLocationsMessage.
        refreshLocations();
    }
    //endregion
    
    //region - onFailedToRenameLocationMessage
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToRenameLocationMessage(Location.FailedToRenameLocationMessage message) {
        // On failure the overlay comes back and an error dialog that is built once is shown.
        mSystemActivityDialog.hide();
        
        showLocationMarkerInfoWindow(mSelectedMarker);
        
        if (mErrorRenamingLocationDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15" + "  " + "Oops");
            builder.setMessage("Sorry, we couldn't rename this location. Please check your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.ok, null);
            
            mErrorRenamingLocationDialog = builder.create();
        }
        
        mErrorRenamingLocationDialog.show();
    }
    //endregion
    
    //region - repositionLocation
    private void repositionLocation(LatLng latLng) {
        // Sends the dragged-to position for the selected location; success reloads the list
        // through onRepositionLocationDoneMessage.
        if (mSelectedLocation != null) {
            mSystemActivityDialog.showUpdating(true);
            mSelectedLocation.reposition(getActivity(), latLng);
        }
    }
    //endregion
    
    //region - onRepositionLocationDoneMessage
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRepositionLocationDoneMessage(Location.RepositionLocationDoneMessage message) {
        refreshLocations();
    }
    //endregion
    
    //region - onFailedToRepositionLocationMessage
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToRepositionLocationMessage(Location.FailedToRepositionLocationMessage message) {
        mSystemActivityDialog.hide();
        
        // updateMap puts the marker back at the coordinates mSelectedLocation reports, then the
        // error is shown.
        updateMap();
        
        if (mErrorRepositioningLocationDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("\uD83D\uDE15" + "  " + "Oops");
            builder.setMessage("Sorry, we couldn't reposition the location. Please check your Internet connection and try again.");
            builder.setPositiveButton(android.R.string.ok, null);
            
            mErrorRepositioningLocationDialog = builder.create();
        }
        
        mErrorRepositioningLocationDialog.show();
    }
    //endregion
    
    //region - closeDialog
    private void closeDialog(AlertDialog alertDialog) {
        // Focus is cleared and the keyboard closed before dismissing, because closeKeyboard is
        // given the still-open dialog.
        clearFormFocus();
        closeKeyboard(alertDialog);
        alertDialog.dismiss();
    }
    //endregion
    
    //region - onKeyboardDismissed
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardDismissed(BaseEditText.KeyboardDismissed keyboardDismissed) {
        // When the keyboard is dismissed by other means, focus still leaves the text field.
        clearFormFocus();
    }
    //endregion
    
    //region - clearFormFocus
    private void clearFormFocus() {
        // The empty-list text view takes focus only so that the edit field loses it.
        mEmptyListTextView.requestFocus();
    }
    //endregion
    
    //region - showLocationOptions
    private void showLocationOptions() {
        if (mSelectedLocation != null) {
            if (mLocationOptionsDialog == null) {
                // The bottom sheet is built once: option 1 changes the address, option 2 renames
                // and option 3 deletes. Each option hides the sheet before acting.
                View contentView = getLayoutInflater().inflate(R.layout.dialog_bottom_sheet, mRecyclerView, false);
                
                LinearLayout option1LinearLayout = (LinearLayout) contentView.findViewById(R.id.option1_layout);
                mRenameLocationLinearLayout = (LinearLayout) contentView.findViewById(R.id.option2_layout);
                mDeleteLayoutLinearLayout = (LinearLayout) contentView.findViewById(R.id.option3_layout);
                
                option1LinearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mLocationOptionsDialog.hide();
                        
                        if (mSelectedLocation != null) {
                            // The picker gets the existing location, so its address is edited
                            // rather than a new location created.
                            showAddLocation(mSelectedLocation);
                        }
                    }
                });
                
                mRenameLocationLinearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mLocationOptionsDialog.hide();
                        showRenameLocation();
                    }
                });
                
                mDeleteLayoutLinearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mLocationOptionsDialog.hide();
                        deleteLocation(mSelectedLocation);
                    }
                });
                
                mLocationOptionsDialogTextView = (TextView) contentView.findViewById(R.id.header_textview);
                
                TextView option1TextView = (TextView) contentView.findViewById(R.id.option1_textview);
                TextView option2TextView = (TextView) contentView.findViewById(R.id.option2_textview);
                TextView option3TextView = (TextView) contentView.findViewById(R.id.option3_textview);
                
                ImageView option1ImageView = (ImageView) contentView.findViewById(R.id.option1_imageview);
                ImageView option2ImageView = (ImageView) contentView.findViewById(R.id.option2_imageview);
                ImageView option3ImageView = (ImageView) contentView.findViewById(R.id.option3_imageview);
                
                option1TextView.setText("Change Address");
                option2TextView.setText("Rename");
                option3TextView.setText("Delete");
                
                // All three option icons are tinted with the same black color.
                int colorBlack = ResourcesCompat.getColor(getResources(), R.color.colorBlack, null);
                
                option1ImageView.setImageResource(R.drawable.ic_list_location);
                option1ImageView.setColorFilter(colorBlack, PorterDuff.Mode.SRC_IN);
                
                option2ImageView.setImageResource(R.drawable.ic_edit);
                option2ImageView.setColorFilter(colorBlack, PorterDuff.Mode.SRC_IN);
                
                option3ImageView.setImageResource(R.drawable.ic_action_delete);
                option3ImageView.setColorFilter(colorBlack, PorterDuff.Mode.SRC_IN);
                
                if (getActivity() != null) {
                    // The sheet is created only when an activity exists; the show call below
                    // expects it to have been created.
                    mLocationOptionsDialog = new BottomSheetDialog(getActivity());
                    mLocationOptionsDialog.setContentView(contentView);
                }
            }
            
            // Type 1 allows neither rename nor delete, type 2 allows rename only, and type 3
            // allows both; the switch has no default, so other types keep the previous visibility.
            switch (mSelectedLocation.getLocationType()) {
                case 1: {
                    mRenameLocationLinearLayout.setVisibility(View.GONE);
                    mDeleteLayoutLinearLayout.setVisibility(View.GONE);
                }
                break;
                
                case 2: {
                    mRenameLocationLinearLayout.setVisibility(View.VISIBLE);
                    mDeleteLayoutLinearLayout.setVisibility(View.GONE);
                }
                break;
                
                case 3: {
                    mRenameLocationLinearLayout.setVisibility(View.VISIBLE);
                    mDeleteLayoutLinearLayout.setVisibility(View.VISIBLE);
                }
                break;
            }
            
            // The header shows the location name and street address joined by a separator
            // character.
            String header =
                    mSelectedLocation.getName() +
                            " " +
                            "\u2014" +
                            " " +
                            mSelectedLocation.getAddress().getAddress();
            
            mLocationOptionsDialogTextView.setText(header);
            
            mLocationOptionsDialog.show();
        }
    }
    //endregion
    
    //region - setMapOptions
    public void setMapOptions(MapOptions mapOptions) {
        // For callers that set options on an existing instance; onResume applies them only if
        // their changed flag is set.
        mMapOptions = mapOptions;
    }
    //endregion
    
    //region - setSelectedLocation
    public void setSelectedLocation(Location location) {
        // Takes effect on the next updateMap or updateAdapter call, which shows or clears it.
        mSelectedLocation = location;
    }
    //endregion
    
    //region - LocationHolder
    private abstract class LocationHolder
            extends RecyclerView.ViewHolder
            implements
            View.OnClickListener {
        //region - constructor
        private LocationHolder(LayoutInflater inflater, ViewGroup parent, int layoutResourceId) {
            // Each holder inflates its own layout and listens for taps on the whole row; this base
            // onClick does nothing, so rows that do not override it ignore taps.
            super(inflater.inflate(layoutResourceId, parent, false));
            
            itemView.setOnClickListener(this);
        }
        //endregion
        
        //region - onClick
        @Override
        public void onClick(View v) {
        }
        //endregion
    }
    //endregion
    
    //region - TitleSubtitleImageViewHolder
    private class TitleSubtitleImageViewHolder
            extends LocationHolder {
        
        //region - private properties
        private TextView mTitleTextView;
        /**
         * The title shows the location name, and the subtitle shows its address or an "enter
         * address" prompt.
         */
        private TextView mSubtitleTextView;
        private ImageView mCheckImageView;
        
        /**
         * The part of the row that the swipe moves; the ItemTouchHelper callbacks draw this view
         * rather than the whole row.
         */
        private View mForegroundView;
        
        /**
         * Set in bind, and used both for taps and for the swipe-to-delete callback.
         */
        private Location mLocation;
        //endregion
        
        //region - constructor
        private TitleSubtitleImageViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater, parent, R.layout.list_item_title_subtitle_image);
            
            mTitleTextView = (TextView) itemView.findViewById(R.id.title_textview);
            mSubtitleTextView = (TextView) itemView.findViewById(R.id.subtitle_textview);
            mCheckImageView = (ImageView) itemView.findViewById(R.id.image_imageview);
            mForegroundView = itemView.findViewById(R.id.view_foreground);
            
            // The check mark is tinted with the primary color and starts hidden; bind decides
            // whether it shows.
            mCheckImageView.setImageResource(R.drawable.ic_checkmark);
            mCheckImageView.setColorFilter(
                    ResourcesCompat.getColor(getResources(), R.color.colorPrimary, null),
                    PorterDuff.Mode.SRC_IN);
            
            hideCheckMark();
        }
        //endregion
        
        //region - onClick
        @Override
        public void onClick(View v) {
            // A located row becomes the selection: other visible checks are cleared, the map moves
            // there, and this row is checked. A row without coordinates opens the picker so an
            // address can be entered.
            if (mLocation.haveLatitudeAndLongitude()) {
                deselectLocationFromList();
                
                showLocation(mLocation);
                
                showCheckMark();
            } else {
                showAddLocation(mLocation);
            }
        }
        //endregion
        
        //region - bind
        private void bind(Location location) {
            // Recycled holders also reset the check mark here, by comparing this location's id
            // with the selection, so a reused row never shows a stale check.
            if (location != null) {
                itemView.setTag(location);
                
                mLocation = location;
                
                mTitleTextView.setText(mLocation.getName());
                
                if (mLocation.haveLatitudeAndLongitude()) {
                    mSubtitleTextView.setText(mLocation.getAddress().getAddress());
                    
                    if (mSelectedLocation != null &&
                            mSelectedLocation.getLocationId() == location.getLocationId()) {
                        showCheckMark();
                    } else {
                        hideCheckMark();
                    }
                } else {
                    mSubtitleTextView.setText("enter address");
                    
                    hideCheckMark();
                }
            }
        }
        //endregion
        
        //region - hideCheckMark
        void hideCheckMark() {
            mCheckImageView.setVisibility(View.INVISIBLE);
        }
        //endregion
        
        //region - showCheckMark
        void showCheckMark() {
            mCheckImageView.setVisibility(View.VISIBLE);
        }
        //endregion
    }
    //endregion
    
    //region - FooterViewHolder
    private class FooterViewHolder
            extends LocationHolder {
        
        //region - constructor
        private FooterViewHolder(LayoutInflater inflater, ViewGroup parent) {
            // The footer row cannot be tapped and has no data to bind.
            super(inflater, parent, R.layout.list_item_footer);
            
            itemView.setClickable(false);
        }
        //endregion
        
        //region - bind
        private void bind() {
        }
        //endregion
    }
    //endregion
    
    /**
     * This inflates the view for a row of the locations list and maps information to views.
     */
    private class LocationAdapter
            extends RecyclerView.Adapter<LocationHolder> {
        
        //region - private properties
        private List<Location> mLocations;
        //endregion
        
        //region - constructor
        private LocationAdapter(
                List<Location> locations) {
            // Keeps the list it is given; setLocations swaps it, and updateAdapter then sets the
            // adapter again so every row is rebound.
            mLocations = locations;
        }
        //endregion
        
        //region - onCreateViewHolder
        @Override
        public LocationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LocationHolder locationHolder;
            
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            
            // Any type other than the title type, including unknown ones, gets a footer holder.
            switch (viewType) {
                case RECYCLER_VIEW_TYPE_TITLE: {
                    locationHolder = new LocationsFragment.TitleSubtitleImageViewHolder(layoutInflater, parent);
                }
                break;
                
                case RECYCLER_VIEW_TYPE_FOOTER:
                default: {
                    locationHolder = new LocationsFragment.FooterViewHolder(layoutInflater, parent);
                }
                break;
            }
            
            return locationHolder;
        }
        //endregion
        
        //region - onBindViewHolder
        @Override
        public void onBindViewHolder(LocationHolder holder, int position) {
            // Positions below the list size are location rows and the last position is the footer,
            // which matches getItemViewType, so each cast gets the holder type that was created
            // for it.
            if (position < mLocations.size()) {
                Location location = mLocations.get(position);
                
                ((LocationsFragment.TitleSubtitleImageViewHolder) holder).bind(location);
            } else {
                ((LocationsFragment.FooterViewHolder) holder).bind();
            }
        }
        //endregion
        
        //region - getItemCount
        @Override
        public int getItemCount() {
            // one extra row for the footer
            return mLocations.size() + 1;
        }
        //endregion
        
        //region - getItemViewType
        @Override
        public int getItemViewType(int position) {
            // With three locations, positions 0 to 2 are title rows and position 3 is the footer.
            int returnValue;
            
            if (position < mLocations.size()) {
                returnValue = RECYCLER_VIEW_TYPE_TITLE;
            } else {
                returnValue = RECYCLER_VIEW_TYPE_FOOTER;
            }
            
            return returnValue;
        }
        //endregion
        
        //region - setLocations
        void setLocations(List<Location> locations) {
            // Does not notify the RecyclerView itself; the caller, updateAdapter, sets the adapter
            // again right after.
            mLocations = locations;
        }
        //endregion
    }
    
    //region - LocationInfoWindowAdapter
    class LocationInfoWindowAdapter
            implements GoogleMap.InfoWindowAdapter {
        
        //region - private properties
        private View mInfoWindow;
        /**
         * These fields are replaced on every getInfoWindow call and refer only to the most
         * recently built window.
         */
        private TextView mTitleTextView;
        private TextView mSubtitleTextView;
        private ImageView mLeftImageView;
        private ImageView mRightImageView;
        //endregion
        
        //region - getInfoWindow
        @Override
        public View getInfoWindow(final Marker marker) {
            // A new window view is inflated for each request, then the overlay sets it up and
            // fills it for the given marker. The overlay is also updated and shown for
            // mSelectedMarker, so it stays in step with the map's window.
            mInfoWindow = getLayoutInflater().inflate(R.layout.map_info_location, mMapView, false);
            
            mTitleTextView = (TextView) mInfoWindow.findViewById(R.id.offer_text_view);
            mSubtitleTextView = (TextView) mInfoWindow.findViewById(R.id.value_text_view);
            
            mLeftImageView = (ImageView) mInfoWindow.findViewById(R.id.left_image_view);
            mRightImageView = (ImageView) mInfoWindow.findViewById(R.id.right_image_view);
            
            mLocationMarkerInfoWindow.setupLocationInfoWindow(mTitleTextView, mSubtitleTextView, mLeftImageView, mRightImageView);
            mLocationMarkerInfoWindow.updateLocationInfoWindow(marker, mTitleTextView, mSubtitleTextView, mLeftImageView, mRightImageView);
            
            mLocationMarkerInfoWindow.updateLocation(mSelectedMarker);
            
            showLocationMarkerInfoWindow(mSelectedMarker);
            
            return mInfoWindow;
        }
        //endregion
        
        //region - getInfoContents
        @Override
        public View getInfoContents(Marker marker) {
            // Returning null here is fine because getInfoWindow always returns a view, and the map
            // falls back to this method only when that view is null.
            return null;
        }
        //endregion
    }
    //endregion
}
//endregion
