/*
 * Models a saved location: server id, place id, display name, coordinates, distance, postal
 * address, numeric type, trip profile list and status flags. Instances start from reset defaults
 * and are then filled from a server JSON object, copied from another instance, or completed from
 * outside sources. Address completion first tries a Places fetch and falls back to the platform
 * Geocoder. Results are reported through EventBus messages rather than return values. The rename,
 * reposition and change operations confirm an address first, POST the data to the web service, and
 * update fields only inside the success callback. Setters raise a shared dirty flag only when a
 * value actually differs.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.location.Geocoder;

import com.peldaria.qummute.view.Format;
import com.peldaria.qummute.view.HTML;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class Location implements Serializable {

    public static final String      TAG = "QM_Location";


    private int                     mLocationId;
    private String                  mGooglePlaceId;
    private String                  mName;
    private double                  mLatitude;
    private double                  mLongitude;
    private double                  mDistance;
    /**
     * Never null after any constructor; reset and copy both install an Address, and setAddress
     * ignores null, so code below calls its methods without checks.
     */
    private Address                 mAddress;
    /**
     * Set only by the Places fetch when the place lists the establishment type; nothing else here
     * writes it.
     */
    private boolean                 mEstablishment;

    /**
     * Numeric category; changeLocation treats 1 as home and 2 as organization, and the same value
     * is sent to the server as "mode".
     */
    private int                     mLocationType;
    private List<String>            mTripProfiles;

    private boolean                 mActive;
    /**
     * Read from JSON and copied, but its setter does not raise mLocationChanged.
     */
    private boolean                 mErrorCode;

    /**
     * Dirty flag raised by setters whenever a stored value really changes; only setLocationChanged
     * lowers it.
     */
    private boolean                 mLocationChanged;


    public Location () {
        // Resetting gives every reference field a non-null default, so callers can call length()
        // or equals() on name and place id immediately.
        resetLocation();
    }


    public Location (JSONObject jsonLocation) {
        // The reset comes first, so any key missing from the JSON keeps a default instead of being
        // left unset.
        resetLocation();
        saveLocationFromJSONObject(jsonLocation);   // method handles null values
    }


    /**
     * Builds a copy of another location; a null source yields the same state as the no-argument
     * constructor.
     */
    public Location (Location location) {

        if (location != null) {

            mLocationId      = location.getLocationId();
            mGooglePlaceId   = location.getGooglePlaceId();
            mName            = location.getName();
            mLatitude        = location.getLatitude();
            mLongitude       = location.getLongitude();
            mDistance        = location.getDistance();

            // The Address and the trip profile list are copied into new objects, so editing the
            // copy never changes the source; a null source field becomes an empty one.
            mAddress         = (location.getAddress()!=null) ? new Address(location.getAddress()) : new Address();

            mLocationType    = location.getLocationType();

            mTripProfiles    = (location.getTripProfiles()!=null) ? new ArrayList<>(location.getTripProfiles()) : new ArrayList<>();

            mActive          = location.isActive();
            mErrorCode       = location.isErrorCode();
            mLocationChanged = location.isLocationChanged();
        }
        else {
            resetLocation();
        }
    }


    /**
     * Merges server JSON into this object; a key that is absent leaves the current value
     * unchanged, so the method can also update an existing instance.
     */
    public void saveLocationFromJSONObject(JSONObject jsonLocation) {

        if (jsonLocation != null) {

            // The name is taken from the first key present in the order name, mode, description;
            // for example, {"mode":..., "description":"Gym"} uses mode and never reads
            // description.
            if (jsonLocation.has("name")) {
                mName = WebService.optString(jsonLocation, "name");
            }
            else if (jsonLocation.has("mode")) {
                mName = WebService.optString(jsonLocation, "mode");
            }
            else if (jsonLocation.has("description")) {
                mName = WebService.optString(jsonLocation, "description");
            }

            if (mName != null && mName.length() > 0) {
                // Server names may contain HTML entities, so they are decoded to plain text before
                // being stored.
                mName = HTML.decodeHTMLFromString(mName).toString();
            }

            // The address is always rebuilt from the same JSON object, replacing any address held
            // before.
            mAddress = new Address(jsonLocation);

            if (jsonLocation.has("id")) {
                mLocationId = jsonLocation.optInt("id", 0);
            }
            else if (jsonLocation.has("locationId")) {
                mLocationId = jsonLocation.optInt("locationId", 0);
            }

            // "mode" takes precedence over "type"; optInt returns 0 when the value cannot be read
            // as a number.
            if (jsonLocation.has("mode")) {
                mLocationType = jsonLocation.optInt("mode", 0);
            }
            else if (jsonLocation.has("type")) {
                mLocationType = jsonLocation.optInt("type", 0);
            }

            if (jsonLocation.has("active")) {
                mActive = jsonLocation.optBoolean("active", false);
            }

            if (jsonLocation.has("error_code")) {
                mErrorCode = jsonLocation.optBoolean("error_code", false);
            }

            if (jsonLocation.has("trip_profiles")) {

                JSONArray jsonTripProfiles = jsonLocation.optJSONArray("trip_profiles");
                if (jsonTripProfiles != null) {

                    // The list is cleared, not merged, so the server array fully replaces earlier
                    // profiles.
                    if (mTripProfiles == null) {
                        mTripProfiles = new ArrayList<>();
                    }
                    else {
                        mTripProfiles.clear();
                    }

                    for (int i = 0; i < jsonTripProfiles.length(); ++i) {
                        // Each element is cast to String, so a non-string entry in the array
                        // throws ClassCastException.
                        mTripProfiles.add ((String) jsonTripProfiles.opt(i));
                    }
                }
            }

            if (jsonLocation.has("distance")) {
                mDistance = jsonLocation.optDouble("distance", 0);
            }

            if (jsonLocation.has("lat")) {
                mLatitude = jsonLocation.optDouble("lat", 0);
            }

            if (jsonLocation.has("lng")) {
                mLongitude = jsonLocation.optDouble("lng", 0);
            }
        }
    }


    // expects Latitude and Longitude to be set
    public boolean reverseGeocode (Context context) {

        boolean         successful  = false;
        // Fills blank address fields from the platform Geocoder using the current coordinates. It
        // returns true when the lookup produced any result, and false on no result or on any
        // exception, which is swallowed. The lookup is synchronous.
        Geocoder        coder       = new Geocoder(context);
        List<android.location.Address> results;

        try {

            // Up to 10 candidate addresses are requested. Each field below keeps the first
            // non-null value found across them, so later results only fill gaps left by earlier
            // ones.
            results = coder.getFromLocation(getLatitude(), getLongitude(), 10);

            if (results != null && results.size() > 0) {

                String subThoroughfare   = null;
                String throughfare       = null;

                String addressLine       = null;

                String locality          = null;
                String adminArea         = null;

                String state             = null;
                String zip               = null;

                for (android.location.Address address : results) {

                    if (addressLine == null) {
                        addressLine = address.getAddressLine(0);
                    }

                    if (subThoroughfare == null) {
                        subThoroughfare = address.getSubThoroughfare();
                    }

                    if (throughfare == null) {
                        throughfare = address.getThoroughfare();
                    }

                    if (locality == null) {
                        locality = address.getLocality();
                    }

                    if (adminArea == null) {
                        adminArea = address.getAdminArea();
                    }

                    if (state == null) {
                        // The state is stored as the abbreviation of the admin area, while
                        // adminArea itself keeps the full name for use as a city fallback.
                        state = States.get().abbreviationForState(address.getAdminArea());
                    }

                    if (zip == null) {
                        zip = address.getPostalCode();
                    }
                }

                // prepend the street number when the thoroughfare lacks it but the address line has it
                if (subThoroughfare != null &&
                    throughfare != null &&
                    throughfare.contains(subThoroughfare) == false &&
                    addressLine != null &&
                    addressLine.contains(subThoroughfare)) {

                    // Example: subThoroughfare "12", thoroughfare "Main St", address line "12 Main
                    // St, Springfield" gives "12 Main St".
                    throughfare = subThoroughfare + " " + throughfare;
                }

                // Where no locality is reported, the admin area stands in as the city.
                if ((locality == null || locality.length() == 0) &&
                    adminArea != null &&
                    adminArea.length() > 0) {
                    locality = adminArea;
                }

                // Only empty fields are written, so existing address data always wins over
                // geocoded values.
                if (getAddress().getStreet() == null || getAddress().getStreet().length() == 0) {
                    getAddress().setStreet(throughfare);
                }

                if (getAddress().getCity() == null || getAddress().getCity().length() == 0) {
                    getAddress().setCity(locality);
                }

                if (getAddress().getState() == null || getAddress().getState().length() == 0) {
                    getAddress().setState(state);
                }

                if (getAddress().getZip() == null || getAddress().getZip().length() == 0) {
                    getAddress().setZip(zip);
                }
            }

            // Success depends only on getting results, even if every collected field stayed null.
            successful = results != null && results.size() > 0;
        }
        catch (Exception e) {
        }

        return successful;
    }


    /**
     * Returns true when the address is already complete. Because of short-circuit evaluation, the
     * geocoder is called only when it is not, and that call may fill empty fields as a side
     * effect.
     */
    public boolean confirmAddress (Context context) {

        // only use geocode if we do not have an address
        return (mAddress.hasStreetCityStateZip() || reverseGeocode(context));
    }


    /**
     * Looks up details for the stored place id asynchronously and returns at once. Every path ends
     * in exactly one of GooglePlaceDetailsDoneMessage or FailedToGetGooglePlaceDetailsMessage,
     * posted either from the callbacks or from the reverse-geocode fallback.
     */
    public void getPlaceDetails (Context context) {

        // Without a place id there is nothing to fetch, so the fallback runs synchronously on the
        // current coordinates.
        if (mGooglePlaceId == null || mGooglePlaceId.length() <= 0) {

            // use reverse geocode as fallback for failure to get place details
            getPlaceDetailsByReverseGeocode(context);
            return;
        }

        // Only these fields are requested; any other Place getter would return null.
        List<Place.Field> placeFields   = Arrays.asList(Place.Field.NAME, Place.Field.ID, Place.Field.LAT_LNG, Place.Field.ADDRESS, Place.Field.ADDRESS_COMPONENTS, Place.Field.TYPES);
        FetchPlaceRequest request       = FetchPlaceRequest.builder(mGooglePlaceId, placeFields).build();

        // The client is created once and reused. Because the field is transient, a deserialized
        // instance starts with null and creates a new client here.
        if (mPlacesClient == null) {
            mPlacesClient = Places.createClient(context);
        }

        mPlacesClient.fetchPlace(request).addOnSuccessListener((response) -> {

            if (response != null) { // successful

                Place place = response.getPlace();

                // Name, id, coordinates and type are applied before the component check. Even when
                // the code later falls back to reverse geocoding, those updated coordinates are
                // the ones geocoded.
                if (place.getName() != null) {
                    mName = place.getName();
                }
                if (place.getId() != null) {
                    mGooglePlaceId = place.getId();
                }
                if (place.getLatLng() != null) {
                    mLatitude = place.getLatLng().latitude;
                    mLongitude = place.getLatLng().longitude;
                }
                if (place.getAddress() != null) {
                    getAddress().setAddress(place.getAddress());
                }
                if (place.getTypes() != null) {
                    for (Place.Type type : place.getTypes()) {
                        if (type.equals(Place.Type.ESTABLISHMENT)) {
                            mEstablishment = true;
                            break;
                        }
                    }
                }

                if (place.getAddressComponents() != null) {

                    String streetNumber     = null;
                    String routeShortName   = null; // route is the street, but the short name has no entries like "Street" in it
                    String routeName        = null;

                    String locality         = null;
                    String adminArea        = null;

                    String state            = null;
                    String zip              = null;

                    // iterate over all address components looking for pieces we need
                    for (AddressComponent component : place.getAddressComponents().asList()) {

                        // Each component is matched on its first recognised type, then the inner
                        // loop breaks. A later component with the same type overwrites the earlier
                        // value.
                        for (String type : component.getTypes()) {

                            if (type.equalsIgnoreCase("street_number")) {
                                streetNumber = component.getName();
                                break;
                            }
                            else if (type.equalsIgnoreCase("route")) {
                                routeName = component.getName();
                                routeShortName = component.getShortName();
                                break;
                            }
                            else if (type.equalsIgnoreCase("locality")) {
                                locality = component.getName();
                                break;
                            }
                            else if (type.equalsIgnoreCase("administrative_area_level_3")) {
                                adminArea = component.getName();
                                break;
                            }
                            else if (type.equalsIgnoreCase("administrative_area_level_1")) {
                                // The short name of the first-level area is used, so the state is
                                // stored as an abbreviation.
                                state = component.getShortName();
                                break;
                            }
                            else if (type.equalsIgnoreCase("postal_code")) {
                                zip = component.getShortName();
                                break;
                            }
                        }
                    }

                    // compose addresses from components
                    StringBuilder   address1Builder    = new StringBuilder();
                    StringBuilder   streetBuilder      = new StringBuilder();

                    // start both addresses with the street number
                    if (streetNumber != null && streetNumber.length() > 0) {
                        // Two street forms are built. Example: number "12", route long name "Main
                        // Street" and short name "Main St" give street "12 Main Street" and
                        // address1 "12 Main St".
                        address1Builder.append(streetNumber);
                        streetBuilder.append(streetNumber);
                    }

                    // add each component
                    if (routeShortName != null && routeShortName.length() > 0) {
                        if (address1Builder.length() > 0) {
                            address1Builder.append(" ");
                        }
                        address1Builder.append(routeShortName);
                    }

                    // add each component
                    if (routeName != null && routeName.length() > 0) {
                        if (streetBuilder.length() > 0) {
                            streetBuilder.append(" ");
                        }
                        streetBuilder.append(routeName);
                    }

                    // if no locality in city related component, then use administrative area
                    if (locality == null && adminArea != null) {
                        locality = adminArea;
                    }

                    String  address1  = address1Builder.toString();
                    String  street    = streetBuilder.toString();

                    // The zip is not required and may be stored as null. If city, state or either
                    // street form is empty, nothing is written from the components and reverse
                    // geocoding takes over.
                    if (locality != null && locality.length() > 0 && // we must have at least the city and state
                        state != null && state.length() > 0 &&
                        address1.length() > 0 &&
                        street.length() > 0) {

                        getAddress().setStreet(street);
                        // The long form becomes both street and address1, while the abbreviated
                        // form is kept as the alternative.
                        getAddress().setAddress1(street);
                        getAddress().setAddress1Alternative(address1);
                        getAddress().setCity(locality);
                        getAddress().setState(state);
                        getAddress().setZip(zip);

                        EventBus.getDefault().post(new GooglePlaceDetailsDoneMessage());
                    }
                    else {
                        getPlaceDetailsByReverseGeocode(context);
                    }
                }
                else {
                    // Covers a place with no address components; the reverse-geocode path posts
                    // the outcome message instead.
                    getPlaceDetailsByReverseGeocode(context);
                }
            }
            else {
                getPlaceDetailsByReverseGeocode(context);
            }

        }).addOnFailureListener((exception) -> {

            // Any fetch failure is treated like missing details and handed to the reverse-geocode
            // fallback.
            getPlaceDetailsByReverseGeocode(context);
        });
    }


    /**
     * Posts the done message when confirmAddress succeeds, and the failure message when it fails
     * or there are no coordinates to geocode.
     */
    public void getPlaceDetailsByReverseGeocode (Context context) {

        if (haveLatitudeAndLongitude()) {

            if (confirmAddress(context)) {
                // we found an address, so broadcast completed
                EventBus.getDefault().post(new GooglePlaceDetailsDoneMessage());
            }
            else {
                EventBus.getDefault().post(new FailedToGetGooglePlaceDetailsMessage());
            }
        }
        else {
            EventBus.getDefault().post(new FailedToGetGooglePlaceDetailsMessage());
        }
    }


    /**
     * Sends the new name to the server along with the current address, id, coordinates and type.
     * The local name changes only after the server reports success, so a failed request leaves the
     * object untouched. Exactly one rename outcome message is posted.
     */
    public void rename (Context context, String name) {

        // A complete address, existing or geocoded, is required before any request is sent;
        // otherwise only the failure message is posted.
        if (confirmAddress(context)) {

            // send change of location to the web service
            WebService webService = new WebService(context);

            webService.setDownloadListener(new WebService.DownloadListener() {

                @Override
                public void onDownloadComplete(String result) {

                    // setName ignores null and unchanged names and raises the dirty flag
                    // otherwise.
                    setName(name);
                    EventBus.getDefault().post(new RenameLocationDoneMessage());
                }


                @Override
                public void onDownloadFailed(Exception exception) {

                    EventBus.getDefault().post(new FailedToRenameLocationMessage());
                }
            });

            Map <String, String> parameters = new HashMap<>();

            parameters.put("address", getAddress().getAddress());
            parameters.put("city", getAddress().getCity());
            parameters.put("name", name);
            parameters.put("state", getAddress().getState());
            parameters.put("street", getAddress().getStreet());
            parameters.put("zip", getAddress().getZip());
            parameters.put("id", String.valueOf(getLocationId()));
            parameters.put("lat", String.valueOf(getLatitude()));
            parameters.put("lng", String.valueOf(getLongitude()));
            parameters.put("mode", String.valueOf(getLocationType()));

            // The same endpoint serves rename, reposition and changeLocation; they differ only in
            // which values they put in the parameters.
            webService.callQummuteWebservice("/member/v2/locations/put", "POST", null, parameters, false, null);
        }
        else {
            EventBus.getDefault().post(new FailedToRenameLocationMessage());
        }
    }


    /**
     * Moves the location to new coordinates on the server while keeping the current name and
     * address. Local coordinates are updated only in the success callback.
     */
    public void reposition (Context context, LatLng location) {

        // The check applies to this object's current address, not to the new position.
        if (confirmAddress(context)) {

            // send change of location to the web service
            WebService webService = new WebService(context);

            webService.setDownloadListener(new WebService.DownloadListener() {

                @Override
                public void onDownloadComplete(String result) {

                    try {
                        JSONObject  jsonResult      = new JSONObject(result);
                        JSONObject  jsonData        = jsonResult.getJSONObject("data");
                        // A missing or unreadable id yields -1, so the local id changes only when
                        // the response carries an id of 0 or more.
                        int         locationId      = jsonData.optInt("id", -1);

                        if (locationId > -1) {
                            setLocationId(locationId);
                        }

                        // Going through the setters raises the dirty flag when the coordinates
                        // differ.
                        setLatitude(location.latitude);
                        setLongitude(location.longitude);

                        EventBus.getDefault().post(new RepositionLocationDoneMessage());
                    }
                    catch (Exception e) {
                        // A response that is not JSON or lacks a "data" object lands here and
                        // posts the failure message. Any id already set above stays set, but the
                        // coordinates are not updated.
                        EventBus.getDefault().post(new FailedToRepositionLocationMessage());
                    }
                }


                @Override
                public void onDownloadFailed(Exception exception) {

                    EventBus.getDefault().post(new FailedToRepositionLocationMessage());
                }
            });

            Map <String, String> parameters = new HashMap<String, String>();

            parameters.put("address", getAddress().getAddress());
            parameters.put("city", getAddress().getCity());
            parameters.put("name", getName());
            parameters.put("state", getAddress().getState());
            parameters.put("street", getAddress().getStreet());
            parameters.put("zip", getAddress().getZip());
            parameters.put("id", String.valueOf(getLocationId()));
            parameters.put("lat", String.valueOf(location.latitude));
            parameters.put("lng", String.valueOf(location.longitude));
            parameters.put("mode", String.valueOf(getLocationType()));

            webService.callQummuteWebservice("/member/v2/locations/put", "POST", null, parameters, false, null);
        }
        else {
            EventBus.getDefault().post(new FailedToRepositionLocationMessage());
        }
    }


    /**
     * Replaces this location's address and coordinates with those of newLocation, keeping this
     * object's id, name and type. The server is updated first, and local fields only on success.
     */
    public void changeLocation (Context context, final Location newLocation) {

        if (confirmAddress(context)) {

            // send change of location to the web service
            WebService webService = new WebService(context);

            webService.setDownloadListener(new WebService.DownloadListener() {

                @Override
                public void onDownloadComplete(String result) {

                    try {
                        JSONObject  jsonResult      = new JSONObject(result);
                        JSONObject  jsonData        = jsonResult.getJSONObject("data");
                        int         locationId      = jsonData.optInt("id", -1);

                        if (locationId > -1) {
                            setLocationId(locationId);
                        }

                        // setAddress stores newLocation's Address object itself, not a copy, so
                        // the two locations share it afterwards unless the addresses were already
                        // equal.
                        setAddress(newLocation.getAddress());
                        setLatitude(newLocation.getLatitude());
                        setLongitude(newLocation.getLongitude());

                        // Types 1 and 2 post an extra, type-specific message before the generic
                        // done message; other types post only the generic one.
                        switch (getLocationType()) {

                            case 1: // home
                                EventBus.getDefault().post(new HomeLocationChangedMessage());
                                break;

                            case 2: // organization
                                EventBus.getDefault().post(new OrganizationLocationChangedMessage());
                                break;
                        }

                        EventBus.getDefault().post(new ChangeLocationDoneMessage());
                    }
                    catch (Exception e) {
                        EventBus.getDefault().post(new FailedToChangeLocationMessage());
                    }
                }


                @Override
                public void onDownloadFailed(Exception exception) {

                    EventBus.getDefault().post(new FailedToChangeLocationMessage());
                }
            });

            Map <String, String> parameters = new HashMap<String, String>();

            // Address and coordinates come from newLocation, while name, id and mode come from
            // this object.
            parameters.put("address", newLocation.getAddress().getAddress());
            parameters.put("city", newLocation.getAddress().getCity());
            parameters.put("name", getName());
            parameters.put("state", newLocation.getAddress().getState());
            parameters.put("street", newLocation.getAddress().getStreet());
            parameters.put("zip", newLocation.getAddress().getZip());
            parameters.put("id", String.valueOf(getLocationId()));
            parameters.put("lat", String.valueOf(newLocation.getLatitude()));
            parameters.put("lng", String.valueOf(newLocation.getLongitude()));
            parameters.put("mode", String.valueOf(getLocationType()));

            webService.callQummuteWebservice("/member/v2/locations/put", "POST", null, parameters, false, null);
        }
        else {
            EventBus.getDefault().post(new FailedToChangeLocationMessage());
        }
    }


    /**
     * Compares field by field, using exact == on doubles. The dirty flag is included, so an
     * otherwise identical copy that has been modified compares as unequal. The string and list
     * comparisons call equals on the other object's values, so those values must be non-null.
     */
    public boolean isEqualToLocation (Location other) {
        return  other != null &&
                other.getLocationId()       == mLocationId &&
                other.getGooglePlaceId()    .equals(mGooglePlaceId) &&
                other.getName()             .equals(mName) &&
                other.getLatitude()         == mLatitude &&
                other.getLongitude()        == mLongitude &&
                other.getDistance()         == mDistance &&
                other.getAddress()          .isEqualToAddress(mAddress) &&
                other.getLocationType()     == mLocationType &&
                other.getTripProfiles()     .equals(mTripProfiles) &&
                other.isActive()            == mActive &&
                other.isErrorCode()         == mErrorCode &&
                other.isLocationChanged()   == mLocationChanged;
    }


    public boolean haveLatitudeAndLongitude () {
        // Coordinates count as missing only when both are exactly 0. For example, (0, 5) counts as
        // present, while (0, 0) counts as unset.
        return mLatitude != 0 || mLongitude != 0;
    }


    /**
     * Returns null when both name and address are empty. Otherwise it returns the name followed by
     * ", " and the address, and leaves the name out when the address already contains it, ignoring
     * case.
     */
    public String formattedDescription () {

        String formattedDescription = null;

        if (mName.length() > 0 || mAddress.getAddress().length() > 0) {

            formattedDescription = "";

            // Example: name "Home" and address "1 Main St" give "Home, 1 Main St", while name
            // "Office Park" and address "5 Office Park Dr" give just the address.
            if (mName.length() > 0 && mAddress.getAddress().toLowerCase().contains(mName.toLowerCase()) == false) {
                formattedDescription += mName;
            }

            if (mAddress.getAddress().length() > 0) {

                if (formattedDescription.length() > 0) {
                    formattedDescription += ", ";
                }

                formattedDescription += mAddress.getAddress();
            }

            // if both name and address are empty, then use a formatted latitude and longitude
            if (formattedDescription.length() == 0 && haveLatitudeAndLongitude()) {

                formattedDescription += Format.get().numberWithSignificantDigits(mLatitude, 4);
                formattedDescription += ", ";
                formattedDescription += Format.get().numberWithSignificantDigits(mLongitude, 4);
            }
        }

        return formattedDescription;
    }


    public LatLng getLatLng() {
        // A new LatLng is built on each call, so changing it never affects this object.
        return new LatLng(getLatitude(), getLongitude());
    }


    /**
     * Sets every field to its empty default. mEstablishment and the places client are left as they
     * are.
     */
    private void resetLocation() {

        mLocationId      = 0;
        mGooglePlaceId   = "";
        mName            = "";
        mLatitude        = 0;
        mLongitude       = 0;
        mDistance        = 0;

        mAddress         = new Address();

        mLocationType    = 0;

        mTripProfiles    = new ArrayList<>();

        mActive          = false;
        mErrorCode       = false;
        mLocationChanged = false;
    }


    /*
     * Getters
     */

    public int getLocationId() {
        return mLocationId;
    }


    public String getGooglePlaceId() {
        return mGooglePlaceId;
    }


    public String getName() {
        return mName;
    }


    public double getLatitude() {
        return mLatitude;
    }


    public double getLongitude() {
        return mLongitude;
    }


    public double getDistance() {
        return mDistance;
    }


    public Address getAddress() {
        return mAddress;
    }


    public boolean isEstablishment() {
        return mEstablishment;
    }


    public int getLocationType() {
        return mLocationType;
    }


    public List<String> getTripProfiles() {
        // Returns the live list, not a copy, so changes made through it bypass the dirty flag.
        return mTripProfiles;
    }


    public boolean isActive() {
        return mActive;
    }


    public boolean isErrorCode() {
        return mErrorCode;
    }


    public boolean isLocationChanged() {
        return mLocationChanged;
    }


    /*
     * Setters
     */

    public void setLocationId (int locationId) {

        // Each setter below assigns only when the value differs and raises the dirty flag only
        // then, so setting an equal value leaves the flag as it was.
        if (locationId != mLocationId) {
            mLocationId = locationId;
            mLocationChanged = true;
        }
    }


    public void setGooglePlaceId (String googlePlaceId) {

        // A null place id is ignored rather than stored.
        if (googlePlaceId != null && googlePlaceId.equals(mGooglePlaceId) == false) {
            mGooglePlaceId = googlePlaceId;
            mLocationChanged = true;
        }
    }


    public void setName (String name) {

        if (name != null && name.equals(mName) == false) {
            mName = name;
            mLocationChanged = true;
        }
    }


    public void setLatitude (double latitude) {

        if (latitude != mLatitude) {
            mLatitude = latitude;
            mLocationChanged = true;
        }
    }


    public void setLongitude (double longitude) {

        if (longitude != mLongitude) {
            mLongitude = longitude;
            mLocationChanged = true;
        }
    }


    public void setDistance (double distance) {

        if (distance != mDistance) {
            mDistance = distance;
            mLocationChanged = true;
        }
    }


    public void setAddress (Address address) {

        // Equality is decided by Address.isEqualToAddress, so an equal address is not swapped in;
        // the argument is stored by reference.
        if (address != null && address.isEqualToAddress(mAddress) == false) {
            mAddress = address;
            mLocationChanged = true;
        }
    }


    public void setLocationType (int locationType) {

        if (locationType != mLocationType) {
            mLocationType = locationType;
            mLocationChanged = true;
        }
    }


    public void setTripProfiles (List<String> tripProfiles) {

        if (tripProfiles != null && tripProfiles.equals(mTripProfiles) == false) {
            // The caller's list is stored by reference, and an equal list is ignored.
            mTripProfiles = tripProfiles;
            mLocationChanged = true;
        }
    }


    public void setActive (boolean active) {

        if (active != mActive) {
            mActive = active;
            mLocationChanged = true;
        }
    }


    public void setErrorCode (boolean errorCode) {
        mErrorCode = errorCode;    // not marked as a location change
    }


    public void setLocationChanged (boolean locationChanged) {
        // The only way to clear the dirty flag; no code here calls it with false.
        mLocationChanged = locationChanged;
    }


    // events

    public static class GooglePlaceDetailsDoneMessage {}
    /**
     * These are payload-free event types; subscribers tell outcomes apart only by the message
     * class they register for on the default EventBus.
     */
    public static class FailedToGetGooglePlaceDetailsMessage {}

    public static class RenameLocationDoneMessage {}
    public static class FailedToRenameLocationMessage {}

    public static class RepositionLocationDoneMessage {}
    public static class FailedToRepositionLocationMessage {}

    public static class ChangeLocationDoneMessage {}
    public static class FailedToChangeLocationMessage {}

    public static class HomeLocationChangedMessage {}
    public static class OrganizationLocationChangedMessage {}

    /**
     * Created lazily by getPlaceDetails and excluded from Java serialization.
     */
    private transient PlacesClient mPlacesClient;
}
