/*
 * Places map markers for special locations (park-and-ride, bike share, car share, EV charging)
 * that lie inside the map's visible region and whose type is switched on in the given options.
 * Each call of show scans the shared location list and sorts the matches into one list per type.
 * It then reuses a pool of markers per type, kept across calls, growing a pool when needed and
 * hiding surplus markers rather than removing them. Above 250 matching locations it shows none and
 * raises a centered toast, at most a set number of times unless the caller resets the counter. It
 * also hides the caller's current marker and its info window when that marker's location is no
 * longer shown.
 */
package com.peldaria.qummute.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.peldaria.qummute.model.Globals;
import com.peldaria.qummute.model.MapOptions;
import com.peldaria.qummute.model.SpecialLocation;
import com.peldaria.qummute.model.SpecialLocations;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** @noinspection ForLoopReplaceableByForEach*/
public class SpecialLocationsViewer {
    /**
     * Cap on how many times the too-many-locations toast appears while
     * mNumberOfTimesShowedTooManyToast counts up from 0.
     */
    private static final int MAX_TIMES_TO_SHOW_TOO_MANY_TOAST = 2;
    private Context mContext;
    private GoogleMap mMap;
    /**
     * Marker pools, one per location type; they are created on first need, only ever grow, and
     * keep surplus markers hidden on the map for later reuse.
     */
    private List<Marker> mParkRideMarkers;
    private List<Marker> mBikeShareMarkers;
    private List<Marker> mCarShareMarkers;
    private List<Marker> mEVMarkers;
    /**
     * Icons built lazily from the info window's bitmaps; they stay null when no info window was
     * given.
     */
    private BitmapDescriptor mParkRideMarkerDescriptor;
    private BitmapDescriptor mBikeShareMarkerDescriptor;
    private BitmapDescriptor mCarShareMarkerDescriptor;
    private BitmapDescriptor mEVMarkerDescriptor;
    private LocationInfoWindow mLocationInfoWindow;
    private int mNumberOfTimesShowedTooManyToast;

    /**
     * Both map and info window may be null: show returns early without a map, and every info
     * window use is null-checked.
     */
    public SpecialLocationsViewer(Context context, GoogleMap map, LocationInfoWindow locationInfoWindow)
    {
        mContext = context;
        mMap = map;
        mLocationInfoWindow = locationInfoWindow;
    }

    /**
     * Returns the marker the caller should keep as current: the same one when its location is
     * still shown, null when it was hidden, or the input unchanged when the map is null or its tag
     * is not a SpecialLocation.
     */
    public Marker show(MapOptions options, Marker currentMarker)
    {
        if (mMap == null)
            return currentMarker;

        // Find locations in visual region.
        SpecialLocation currentLocation = null;
        // Only a marker tagged with a SpecialLocation is tracked; any other current marker is
        // never hidden here.
        if (currentMarker != null && currentMarker.getTag() != null && currentMarker.getTag() instanceof SpecialLocation)
            currentLocation = (SpecialLocation)currentMarker.getTag();
        LatLngBounds visibleRegion = mMap.getProjection().getVisibleRegion().latLngBounds;
        List<SpecialLocation> parkRideLocations = new ArrayList<>();
        List<SpecialLocation> bikeShareLocations = new ArrayList<>();
        List<SpecialLocation> carShareLocations = new ArrayList<>();
        List<SpecialLocation> evLocations = new ArrayList<>();
        int totalLocationCount = 0;
        boolean foundMarker = false;
        for (SpecialLocation location : SpecialLocations.get().getLocations())
        {
            if (!visibleRegion.contains(location.getLatLng()))
                continue;
            boolean shouldIncreaseLocationCount = false;
            // The else-if chain puts a location in at most one list; a location whose type is
            // switched off is neither counted nor able to match the current marker.
            if (location.getLocationType() == Globals.SPECIAL_LOCATION_TYPE_PARK_RIDE && options.isParkRideLots())
            {
                parkRideLocations.add(location);
                shouldIncreaseLocationCount = true;
            }
            else if (location.getLocationType() == Globals.SPECIAL_LOCATION_TYPE_BIKE_SHARE && options.isBikeShareLocations())
            {
                bikeShareLocations.add(location);
                shouldIncreaseLocationCount = true;
            }
            else if (location.getLocationType() == Globals.SPECIAL_LOCATION_TYPE_CAR_SHARE && options.isCarShareLocations())
            {
                carShareLocations.add(location);
                shouldIncreaseLocationCount = true;
            }
            else if (location.getLocationType() == Globals.SPECIAL_LOCATION_TYPE_EV_CHARGE && options.isEVChargingLocations())
            {
                evLocations.add(location);
                shouldIncreaseLocationCount = true;
            }

            // Once the current location is matched the flag stays set, so later locations cannot
            // clear it; the match needs the location to be shown, not merely visible.
            if (!foundMarker)
            {
                foundMarker = shouldIncreaseLocationCount &&
                              currentLocation != null && currentLocation.getLocationId() == location.getLocationId();
            }
            // The count rises only for shown locations; the 251st one empties all lists and stops
            // the scan, leaving totalLocationCount at 251 so the hide branch below is taken.
            if (shouldIncreaseLocationCount && ++totalLocationCount > 250)
            {
                parkRideLocations.clear();
                bikeShareLocations.clear();
                carShareLocations.clear();
                evLocations.clear();
                // Over the cap nothing is shown, so a current special-location marker is always
                // treated as gone and hidden below.
                foundMarker = false;
                break;
            }
        }

        // Hide the info window and the current marker if its location is no longer shown.
        if (currentLocation != null && !foundMarker)
        {
            if (mLocationInfoWindow != null)
                mLocationInfoWindow.hide();
            // Hidden rather than removed, so the marker stays on the map; it may be one of the
            // pooled markers, which a later call can show again.
            currentMarker.setVisible(false);
            currentMarker = null;
        }

        // Hide current markers.
        if (totalLocationCount > 250)
        {
            // Pools stay null until a type first has locations to show, hence the null checks.
            if (mParkRideMarkers != null)
                for (Marker marker : mParkRideMarkers)
                    marker.setVisible(false);
            if (mBikeShareMarkers != null)
                for (Marker marker : mBikeShareMarkers)
                    marker.setVisible(false);
            if (mCarShareMarkers != null)
                for (Marker marker : mCarShareMarkers)
                    marker.setVisible(false);
            if (mEVMarkers != null)
                for (Marker marker : mEVMarkers)
                    marker.setVisible(false);
            // The toast shows on at most 2 over-cap calls; setNumberOfTimesShowedTooManyToast can
            // reset or raise the counter.
            if (mNumberOfTimesShowedTooManyToast < MAX_TIMES_TO_SHOW_TOO_MANY_TOAST)
            {
                Toast toast = Toast.makeText(mContext, options.tooManyLocationsMessage(), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                ++mNumberOfTimesShowedTooManyToast;
            }
        }
        else
        {
            // Park and ride.
            if (parkRideLocations.size() > 0 || (mParkRideMarkers != null && mParkRideMarkers.size() > 0)) {
                if (mParkRideMarkerDescriptor == null && mLocationInfoWindow != null)
                    mParkRideMarkerDescriptor = BitmapDescriptorFactory.fromBitmap(mLocationInfoWindow.getParkRideMarkerIcon());
                if (mParkRideMarkers == null)
                    mParkRideMarkers = new ArrayList<>();
                // Negative when the pool is larger than needed; then no markers are added.
                // Example: pool of 3 and 5 locations gives 2 new markers; a later call with 2
                // locations gives -3, so markers 0 and 1 move and 2 to 4 are hidden.
                int markerCount = parkRideLocations.size() - mParkRideMarkers.size();
                if (markerCount > 0) {
                    for (int i = 0; i < markerCount; ++i) {
                        MarkerOptions markerOptions = new MarkerOptions().draggable(false)
                                .title("")
                                .snippet("")
                                .position(new LatLng(0, 0))
                                .icon(mParkRideMarkerDescriptor);
                        Marker marker = mMap.addMarker(markerOptions);
                        mParkRideMarkers.add(marker);
                    }
                }
                // Marker i is bound to location i, so tags and positions are rewritten on every
                // call and a marker's tag may change between calls.
                for (int i = 0; i < mParkRideMarkers.size(); ++i) {
                    Marker marker = mParkRideMarkers.get(i);
                    if (i < parkRideLocations.size()) {
                        SpecialLocation location = parkRideLocations.get(i);
                        marker.setTag(location);
                        marker.setPosition(location.getLatLng());
                        // Visibility is set only when it changes, avoiding a redundant call on
                        // markers that are already shown.
                        if (!marker.isVisible())
                            marker.setVisible(true);
                    }
                    else
                        marker.setVisible(false);
                }
            }

            // Bike share.
            if (bikeShareLocations.size() > 0 || (mBikeShareMarkers != null && mBikeShareMarkers.size() > 0)) {
                if (mBikeShareMarkerDescriptor == null && mLocationInfoWindow != null)
                    mBikeShareMarkerDescriptor = BitmapDescriptorFactory.fromBitmap(mLocationInfoWindow.getBikeShareMarkerIcon());
                if (mBikeShareMarkers == null)
                    mBikeShareMarkers = new ArrayList<>();
                int markerCount = bikeShareLocations.size() - mBikeShareMarkers.size();
                if (markerCount > 0)
                {
                    for (int i = 0; i < markerCount; ++i) {
                        MarkerOptions markerOptions = new MarkerOptions().draggable(false)
                                .title("")
                                .snippet("")
                                .position(new LatLng(0, 0))
                                .icon(mBikeShareMarkerDescriptor);
                        Marker marker = mMap.addMarker(markerOptions);
                        mBikeShareMarkers.add(marker);
                    }
                }
                for (int i = 0; i < mBikeShareMarkers.size(); ++i) {
                    Marker marker = mBikeShareMarkers.get(i);
                    if (i < bikeShareLocations.size()) {
                        SpecialLocation location = bikeShareLocations.get(i);
                        marker.setTag(location);
                        marker.setPosition(location.getLatLng());
                        if (!marker.isVisible())
                            marker.setVisible(true);
                    }
                    else
                        marker.setVisible(false);
                }
            }

            // Car share.
            if (carShareLocations.size() > 0 || (mCarShareMarkers != null && mCarShareMarkers.size() > 0)) {
                if (mCarShareMarkerDescriptor == null && mLocationInfoWindow != null)
                    mCarShareMarkerDescriptor = BitmapDescriptorFactory.fromBitmap(mLocationInfoWindow.getCarShareMarkerIcon());
                if (mCarShareMarkers == null)
                    mCarShareMarkers = new ArrayList<>();
                int markerCount = carShareLocations.size() - mCarShareMarkers.size();
                if (markerCount > 0) {
                    for (int i = 0; i < markerCount; ++i)
                    {
                        MarkerOptions markerOptions = new MarkerOptions().draggable(false)
                                .title("")
                                .snippet("")
                                .position(new LatLng(0, 0))
                                .icon(mCarShareMarkerDescriptor);
                        Marker marker = mMap.addMarker(markerOptions);
                        mCarShareMarkers.add(marker);
                    }
                }
                for (int i = 0; i < mCarShareMarkers.size(); ++i) {
                    Marker marker = mCarShareMarkers.get(i);
                    if (i < carShareLocations.size()) {
                        SpecialLocation location = carShareLocations.get(i);
                        marker.setTag(location);
                        marker.setPosition(location.getLatLng());
                        if (!marker.isVisible())
                            marker.setVisible(true);
                    }
                    else
                        marker.setVisible(false);
                }
            }

            // EV Charging locations.
            if (evLocations.size() > 0 || (mEVMarkers != null && mEVMarkers.size() > 0)) {
                if (mEVMarkerDescriptor == null && mLocationInfoWindow != null)
                    mEVMarkerDescriptor = BitmapDescriptorFactory.fromBitmap(mLocationInfoWindow.getEVMarkerIcon());
                if (mEVMarkers == null)
                    mEVMarkers = new ArrayList<>();
                int markerCount = evLocations.size() - mEVMarkers.size();
                if (markerCount > 0) {
                    for (int i = 0; i < markerCount; ++i)
                    {
                        MarkerOptions markerOptions = new MarkerOptions().draggable(false)
                                .title("")
                                .snippet("")
                                .position(new LatLng(0, 0))
                                .icon(mEVMarkerDescriptor);
                        Marker marker = mMap.addMarker(markerOptions);
                        mEVMarkers.add(marker);
                    }
                }
                for (int i = 0; i < mEVMarkers.size(); ++i) {
                    Marker marker = mEVMarkers.get(i);
                    if (i < evLocations.size()) {
                        SpecialLocation location = evLocations.get(i);
                        marker.setTag(location);
                        marker.setPosition(location.getLatLng());
                        if (!marker.isVisible())
                            marker.setVisible(true);
                    }
                    else
                        marker.setVisible(false);
                }
            }
        }
        // May be null when the current location was hidden above; the caller should keep this
        // value, not the one it passed in.
        return currentMarker;
    }

    /**
     * Lets the caller reset the toast counter, for example to 0, or suppress the toast by passing
     * 2 or more.
     */
    public void setNumberOfTimesShowedTooManyToast(int numberOfTimesShowedTooManyToast)
    {
        mNumberOfTimesShowedTooManyToast = numberOfTimesShowedTooManyToast;
    }
}
