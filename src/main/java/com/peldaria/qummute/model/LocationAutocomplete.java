/*
 * Turns a user's search text into a list of candidate Locations using the Places autocomplete
 * service, sometimes supplemented by the platform Geocoder. Callers normally start with
 * searchForLocationsNearby, which asks LocateMe for a position and waits on the EventBus for its
 * success or failure message. Either outcome continues into searchForLocations, which biases the
 * query around that position or a fixed box. Results arrive asynchronously: the listeners replace
 * mLocations, update the status fields, then post a done or failed message so observers can read
 * the getters.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Geocoder;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;

import com.peldaria.qummute.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocationAutocomplete {
    public static final String TAG = "QM_LocationAutocomplete";

    /**
     * Holds the latest results; search success replaces the list, while clearLocations empties it
     * in place.
     */
    private List<Location>  mLocations;
    private Date            mUpdatedDate;
    /**
     * Set only by the failure listener and reset to null on success, so it describes the most
     * recent completed search.
     */
    private Exception       mErrorGettingLocations;
    /**
     * True from searchForLocationsNearby until a Places response or failure arrives; the location
     * handlers only continue the search while it is set.
     */
    private boolean         mGettingLocations;
    private String          mSearchText;

    private Context                     mContext;

    // Places client variables
    private PlacesClient                mPlacesClient;
    private RectangularBounds           mBounds;
    /**
     * Created once in the constructor and attached to every request this instance sends, so all
     * queries share one autocomplete session.
     */
    private AutocompleteSessionToken    mToken;
    /**
     * Passed to the prediction text getters, which take a style for matched characters; only the
     * resulting plain strings are kept.
     */
    private final static CharacterStyle AUTOCOMPLETE_STYLE = new StyleSpan(Typeface.NORMAL);

    public static class LocationsAutocompleteDoneMessage {

    }
    public static class LocationsAutocompleteFailedMessage {

    }

    /**
     * Initializes the Places SDK with the key from resources before creating the client, since the
     * client depends on that initialization.
     */
    public LocationAutocomplete(Context context) {
        mContext = context;
        mLocations = new ArrayList<>();

        // Initialize the SDK
        Places.initialize(context, context.getString(R.string.google_maps_key));
        // Create a new Places client instance
        mPlacesClient = Places.createClient(context);

        // Create a new token for the autocomplete session
        mToken = AutocompleteSessionToken.newInstance();
    }

    /**
     * Stores the text for the later callback and registers only if not already registered, so
     * repeated calls do not double-register.
     */
    public void searchForLocationsNearby(String searchText) {
        mSearchText = searchText;
        mGettingLocations = true;
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The reply comes back through the two message handlers below, not through a return value.
        LocateMe.get(mContext).startLocatingMe(mContext);
    }

    // Got location result message
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotMyLocationMessage(LocateMe.GotMyLocationMessage message) {
        // Unregisters on the first location reply, so a later location message does not trigger
        // another search.
        EventBus.getDefault().unregister(this);
        if (mGettingLocations) {
            searchForLocations(mSearchText);
        }
    }

    // Failed to get location result message
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetMyLocationMessage(LocateMe.FailedToGetMyLocationMessage message) {
        EventBus.getDefault().unregister(this);
        if (mGettingLocations) {
            searchForLocations(mSearchText);
        }
    }

    /**
     * Does nothing, and posts no message, when mPlacesClient is null.
     */
    public void searchForLocations(String searchText) {
        // Set places bounds if empty
        if (mPlacesClient != null) {
            // Bounds are computed once per instance and then reused, even if the device location
            // changes later.
            if (mBounds == null) {
                LatLng southwest;
                LatLng northeast;

                // With a known position, each span is halved so the box extends equally on both
                // sides of it. For example, a latitude span of 0.6 gives latDiff 0.3, so the box
                // runs from lat - 0.3 to lat + 0.3.
                if (LocateMe.get(mContext).getMyLocation() != null) {
                    LatLng latLng = new LatLng(
                            LocateMe.get(mContext).getMyLocation().getLatitude(), LocateMe.get(mContext).getMyLocation().getLongitude());
                    double radius = 40.0;
                    double latDiff = Coordinates.latitudeSpanForCoordinateAndRadius(
                            latLng, radius) / 2;
                    double lngDiff = Coordinates.longitudeSpanForCoordinateAndRadius(
                            latLng, radius) / 2;

                    northeast = new LatLng(LocateMe.get(mContext).getMyLocation().getLatitude() + latDiff,
                            LocateMe.get(mContext).getMyLocation().getLongitude() + lngDiff);
                    southwest = new LatLng(LocateMe.get(mContext).getMyLocation().getLatitude() - latDiff,
                            LocateMe.get(mContext).getMyLocation().getLongitude() - lngDiff);
                } else {
                    // Fallback box used when LocateMe has no position.
                    northeast = new LatLng(49.925223, -66.029701);
                    southwest = new LatLng(22.620859, -124.440391);
                }

                // Now, turn coordinates into bounds
                mBounds = RectangularBounds.newInstance(southwest, northeast);
            }

            // Use the builder to create a FindAutocompletePredictionsRequest.
            FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                    .setLocationBias(mBounds)
                    .setCountry("us")
                    .setSessionToken(mToken)
                    .setQuery(searchText)
                    .build();

            // Both listeners run asynchronously after this call returns, and each ends by posting
            // exactly one EventBus message.
            mPlacesClient.findAutocompletePredictions(request).addOnSuccessListener((response) -> {
                // Get locations
                List<Location> locations = new ArrayList<>();
                for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                    Location location = new Location();
                    location.setGooglePlaceId(prediction.getPlaceId());
                    // Predictions fill only the address lines and place id; they carry no
                    // coordinates or street, city, state or zip fields.
                    location.getAddress().setAddress1(prediction.getPrimaryText(AUTOCOMPLETE_STYLE).toString());
                    location.getAddress().setAddress2(prediction.getSecondaryText(AUTOCOMPLETE_STYLE).toString());
                    locations.add(location);
                }
                // This assignment replaces the whole list, so earlier results are dropped before
                // any geocoder results are appended.
                mLocations = locations;

                // The geocoder is also used when predictions exist but the query is long. For
                // example, a 27-character query consults it regardless, appending up to four
                // results after the predictions.
                if (locations.size() == 0 || searchText.length() > 20) {
                    Geocoder geocoder = new Geocoder(mContext);
                    try {
                        // Any exception thrown here or while parsing is caught below, leaving the
                        // prediction results in place.
                        List<android.location.Address> addresses = geocoder.getFromLocationName(searchText, 4);
                        if (addresses != null && addresses.size() > 0) {
                            List<Location> newLocations = new ArrayList<>();
                            for (android.location.Address fromAddress : addresses) {
                                // parse the address
                                String fullStreet = fromAddress.getAddressLine(0);
                                String streetNumber = fromAddress.getSubThoroughfare();
                                String streetName = fromAddress.getThoroughfare();
                                String address = fromAddress.getLocality();
                                String state = fromAddress.getAdminArea();
                                state = States.get().abbreviationForState(state);
                                String zip = fromAddress.getPostalCode();

                                // Prefixes the street number only when the name lacks it and the
                                // first address line contains it. For example, number "12", name
                                // "Oak St" and line "12 Oak St, ..." give "12 Oak St".
                                if (streetNumber != null && streetName != null && !streetName.contains(streetNumber)) {
                                    if (fullStreet != null && fullStreet.contains(streetNumber)) {
                                        streetName = streetNumber + " " + streetName;
                                    }
                                }

                                // Geocoder addresses missing a street, city, state abbreviation or
                                // zip are skipped entirely.
                                if (streetName != null && streetName.length() > 0 && address != null && address.length() > 0 &&
                                    state != null && state.length() > 0 && zip != null && zip.length() > 0) {
                                    Location location = new Location();
                                    location.getAddress().setStreet(streetName);
                                    location.getAddress().setCity(address);
                                    location.getAddress().setState(state);
                                    location.getAddress().setZip(zip);
                                    location.setLatitude(fromAddress.getLatitude());
                                    location.setLongitude(fromAddress.getLongitude());
                                    newLocations.add(location);
                                }
                            }
                            if (newLocations.size() > 0) {
                                mLocations.addAll(newLocations);
                            }
                        }
                    } catch (Exception e) {

                    }
                }

                // Status fields are updated before the message is posted, so subscribers see the
                // final state.
                mGettingLocations = false;
                mUpdatedDate = new Date();
                mErrorGettingLocations = null;

                EventBus.getDefault().post(new LocationsAutocompleteDoneMessage());
            }).addOnFailureListener((exception) -> {
                // On failure the previous results are cleared and mUpdatedDate is null, so
                // getLocations returns an empty list.
                clearLocations();
                mGettingLocations = false;
                mUpdatedDate = null;
                mErrorGettingLocations = new Exception(exception.getLocalizedMessage());

                EventBus.getDefault().post(new LocationsAutocompleteFailedMessage());
            });
        }
    }

    /**
     * Clears the list in place, so a list reference returned earlier by getLocations is also
     * emptied.
     */
    public void clearLocations() {
        mUpdatedDate = null;
        mLocations.clear();
    }

    /**
     * Returns the live list rather than a copy; a later search replaces it with a new list.
     */
    public List<Location> getLocations() {
        return mLocations;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorGettingLocations() {
        return mErrorGettingLocations;
    }

    public boolean isGettingLocations() {
        return mGettingLocations;
    }

}
