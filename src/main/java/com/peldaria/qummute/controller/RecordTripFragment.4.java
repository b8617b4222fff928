package com.peldaria.qummute.controller;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.peldaria.qummute.R;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Directions;
import com.peldaria.qummute.model.Location;
import com.peldaria.qummute.model.Trip;
import com.peldaria.qummute.model.TripMode;
import com.peldaria.qummute.model.TripProfile;
import com.peldaria.qummute.model.TripProfiles;
import com.peldaria.qummute.model.Trips;
import com.peldaria.qummute.view.BaseClickableSpan;
import com.peldaria.qummute.view.BaseEditText;
import com.peldaria.qummute.view.SystemActivityDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecordTripFragment extends BaseFragment {
    private boolean mCheckingHomeOrgDistance;

    private SystemActivityDialog mSystemActivityDialog;
    private AlertDialog mErrorDeletingTripDialog;
    private AlertDialog mErrorDeletingTripProfileDialog;
    private AlertDialog mOrgRequiredForTelecommuteCompWeekDialog;
    private AlertDialog mOrgRequiredForBrownBagDialog;

    private Trip mTrip;
    private TripProfile mTripProfile;
    private TripMode mSelectedMode;
    private int mSelectedModes;
    private List<TripMode> mSelectedMulitmodeModes;
    private List<Location> mSelectedLocations;

    private MapView mMapView;
    private MapViewHolder mMapViewHolder;

    private MapFooterViewHolder mMapFooterView;
    private TextView mEmptyListTextView;
    private RecyclerView mRecyclerView;
    private Directions mDirections;
    private Polyline mRoute;
    private List<Marker> mMapMarkers;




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

                if (i < mMapMarkers.size()) {
                    mMapMarkers.set(i, marker);

                } else {
                    mMapMarkers.add(marker);
                }
            }
        }
    }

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
                            PolyUtil.decode((String) mDirections.getPolylines().get(i)));
                }

                mRoute = mMapViewHolder.getMap().addPolyline(polylineOptions);

                if (mDirections.getSteps() != null && mDirections.getSteps().size() > 0) {
                    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                    for (LatLng step : mDirections.getSteps()) {
                        boundsBuilder.include(step);
                    }

                    LatLngBounds bounds = boundsBuilder.build();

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

                if (mMapFooterView != null) {
                    mMapFooterView.showRouteDisclaimer();
                }
            }

            mMapView.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetDirectionsMessage(Directions.FailedToGetDirectionsMessage message) {
        if (mCheckingHomeOrgDistance) {
            checkHomeOrgDistance();

        } else {
            if (mMapView.getVisibility() != View.VISIBLE) {
                showDefaultMap(mMapViewHolder.getMap());
                mMapView.setVisibility(View.VISIBLE);
            }
        }
    }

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




    private void showDefaultMap(GoogleMap map) {
        if (map != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(Branding.get(getActivity()).getMapCenterLat(), Branding.get(getActivity()).getMapCenterLng()),
                    Branding.get(getActivity()).getMapCenterZoom());
            map.moveCamera(cameraUpdate);
        }
    }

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

    private void clearFormFocus() {
        mEmptyListTextView.requestFocus();
    }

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
}
