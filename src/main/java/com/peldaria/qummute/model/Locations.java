/*
 * Keeps one shared in-memory list of the member's saved locations, loads it from the web service
 * and changes it through the web service, and reports results as EventBus messages rather than
 * return values. fetchLocations loads the list at most once per ten-minute window unless
 * refreshLocations forces a reload; addLocation and deleteLocation send one request and, on
 * success, swap in a new sorted list. Callers get the instance from get(), start an action, then
 * wait for the matching done or failed message and read the error getters for details.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class Locations {

    /**
     * Add, delete and a successful fetch replace this list object instead of editing it, so a list
     * earlier returned by getLocations keeps its old contents; clearLocations and sortByName act
     * on the current list in place.
     */
    private List<Location>  mLocations = new ArrayList<Location>();
    /**
     * Null means there is no usable data, which makes the next fetchLocations call go to the web
     * service.
     */
    private Date            mUpdatedDate;
    private Exception       mErrorAddingLocation;
    private Exception       mErrorDeletingLocation;
    private Exception       mErrorGettingLocations;
    /**
     * Set while a fetch request is in flight, so a second fetchLocations call does not start
     * another request.
     */
    private boolean         mGettingLocations;
    /**
     * Forces a fetch even when data is fresh; both the success and the failure path clear it.
     */
    private boolean         mRefresh;

    /**
     * Created on the first fetch and reused with the same listener for later fetches; add and
     * delete use their own instances.
     */
    private transient WebService mWebService;

    private static Locations sLocations;

    /**
     * These message classes carry no data; subscribers tell outcomes apart by type and read
     * details from the getters.
     */
    public static class GotLocationsMessage {

    }
    public static class FailedToGetLocationsMessage {

    }
    public static class AddLocationDoneMessage {

    }
    public static class FailedToAddLocationMessage {

    }
    public static class DeletedLocationDoneMessage {

    }
    public static class FailedToDeleteLocationMessage {

    }

    /**
     * Creates the single instance on first use; the private constructor leaves this as the only
     * way to get one.
     */
    public static Locations get() {
        if (sLocations == null) {
            // Create the shared instance
            sLocations = new Locations();
        }
        return sLocations;
    }

    private Locations() {

    }

    public void fetchLocations(Context context) {
        // Check the date of the last update retrieval
        if (mUpdatedDate != null) {
            // Example: data loaded 660 seconds ago gives 660 > 600, so the list is cleared,
            // mUpdatedDate becomes null and the check below starts a new request.
            long numSeconds = (new Date().getTime() - mUpdatedDate.getTime()) / 1000;
            // 10 Minutes since last check?  Clear out the old items
            if ((int) numSeconds > 600) {
                clearLocations();
            }
        }

        // While a request is already in flight this call does nothing and posts no message; the
        // caller gets the message from the request already running.
        if (mUpdatedDate == null || mRefresh) {
            // Verify that the user isn't already getting locations
            if (!mGettingLocations) {
                mGettingLocations = true;
                mErrorGettingLocations = null;

                // Get the locations from the webservice
                if (mWebService == null) {
                    // Uses the application context so the long-lived service holds no Activity.
                    mWebService = new WebService(context.getApplicationContext());
                    mWebService.setDownloadListener(new WebService.DownloadListener() {
                        @Override
                        public void onDownloadComplete(String response) {
                            try {
                                // Get the JSON array data from the response
                                JSONObject json = new JSONObject(response);
                                JSONArray jsonArray;

                                // Save the data from the locations JSONArray
                                jsonArray = json.getJSONArray("data");
                                saveLocationsFromJSONArray(jsonArray);

                                // Flags are reset only after the data is stored, so
                                // mGettingLocations stays true until the request has finished.
                                mGettingLocations = false;
                                mRefresh = false;
                                mUpdatedDate = new Date();

                                // Trigger the Eventbus that we're done
                                EventBus.getDefault().post(new GotLocationsMessage());
                            } catch (Exception e) {
                                // Failed
                                failedToGetLocations(e);
                            }
                        }
                        @Override
                        public void onDownloadFailed(Exception e) {
                            // Failed
                            failedToGetLocations(e);
                        }
                    });
                }

                // Call the webservice
                mWebService.callQummuteWebservice("/member/locations", "GET", null, null,
                        false, null);

            }
        } else {
            // Locations are already available, tell the view controller we're done getting them
            EventBus.getDefault().post(new GotLocationsMessage());
        }
    }

    /**
     * Builds the whole new list before swapping it in; if any entry fails to parse, mLocations and
     * mUpdatedDate keep their previous values and the exception is not passed on.
     */
    public void saveLocationsFromJSONArray(JSONArray jsonArray) throws Exception {
        try {
            List<Location> locations = new ArrayList<Location>();

            for (int i = 0; i < jsonArray.length(); i++) {
                // Get the location from the array
                JSONObject jsonLocation = (JSONObject) jsonArray.get(i);

                // Create and add a new location
                Location location = new Location(jsonLocation);
                locations.add(location);
            }

            // Set locations
            mLocations = locations;

            // Updated date
            mUpdatedDate = new Date();

        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Clearing the data and nulling mUpdatedDate means the next fetchLocations call tries the web
     * service again.
     */
    private void failedToGetLocations(Exception e) {
        // Failed to get locations
        mErrorGettingLocations = e;
        clearLocations();
        mGettingLocations = false;
        mUpdatedDate = null;
        mRefresh = false;

        EventBus.getDefault().post(new FailedToGetLocationsMessage());
    }

    /**
     * Setting mRefresh first makes fetchLocations ignore data that is still fresh.
     */
    public void refreshLocations(Context context) {
        mRefresh = true;
        fetchLocations(context);
    }

    /**
     * Nulling the date along with the list makes the next fetch reload from the service.
     */
    public void clearLocations() {
        mLocations.clear();
        mUpdatedDate = null;
    }

    public void sortByName() {
        Collections.sort(mLocations, Comparators.LocationNameComparator);
    }

    /**
     * The address is checked first; if confirmAddress fails, a failure message is posted with a
     * plain Exception and no request is sent.
     */
    public void addLocation(Context context, Location location) {
        mErrorAddingLocation = null;

        if (location.confirmAddress(context.getApplicationContext())) {
            // Success, it's a valid address

            // Add this location through the webservice
            WebService webService = new WebService(context.getApplicationContext());
            webService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String response) {
                    try {
                        // Get the JSON data from the response
                        JSONObject json = new JSONObject(response);
                        JSONObject jsonData = null;
                        jsonData = json.getJSONObject("data");

                        // Add to a new list so that the reference changes
                        List<Location> locations = new ArrayList<Location>(getLocations());
                        // The location is filled in from the server's "data" object before it is
                        // added, so the stored entry carries the server's values.
                        location.saveLocationFromJSONObject(jsonData);
                        locations.add(location);
                        Collections.sort(locations, Comparators.LocationNameComparator);

                        // Set the locations
                        mLocations = locations;

                        // Trigger the Eventbus that we're done
                        EventBus.getDefault().post(new AddLocationDoneMessage());
                    } catch (Exception e) {
                        // Trigger the event bus
                        mErrorAddingLocation = e;
                        EventBus.getDefault().post(new FailedToAddLocationMessage());
                    }
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    // Trigger the event bus
                    mErrorAddingLocation = e;
                    EventBus.getDefault().post(new FailedToAddLocationMessage());
                }
            });

            // Webservice parameters
            Map<String, String> params = new HashMap<String, String>();
            params.put("address", location.getAddress().getAddress());
            params.put("city", location.getAddress().getCity());
            params.put("name", location.getName());
            params.put("state", location.getAddress().getState());
            params.put("street", location.getAddress().getStreet());
            params.put("zip", location.getAddress().getZip());
            params.put("id", String.valueOf(location.getLocationId()));
            params.put("lat", String.valueOf(location.getLatitude()));
            params.put("lng", String.valueOf(location.getLongitude()));
            // The mode value is the location type, the same number homeLocation and
            // organizationLocation compare against.
            params.put("mode", String.valueOf(location.getLocationType()));

            webService.callQummuteWebservice("/member/v2/locations/put", "POST", null, params, false, null);
        } else {
            // Failed
            mErrorAddingLocation = new Exception();
            EventBus.getDefault().post(new FailedToAddLocationMessage());
        }
    }

    public void deleteLocation(Context context, final Location location) {
        // A null location or an id of zero or less posts a failure at once without calling the
        // service.
        if (location != null && location.getLocationId() > 0) {
            mErrorDeletingLocation = null;

            // Delete this location through the webservice
            WebService webService = new WebService(context.getApplicationContext());
            webService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String response) {
                    // The response body is not read; any completed download counts as a successful
                    // delete.
                    try {
                        // Build a new list so that the reference changes
                        List<Location> locations = new ArrayList<Location>();
                        for (Location loc : mLocations) {
                            // Filters by id, so every entry sharing the deleted location's id is
                            // removed.
                            if (loc.getLocationId() != location.getLocationId()) {
                                locations.add(loc);
                            }
                        }
                        Collections.sort(locations, Comparators.LocationNameComparator);
                        // Set the locations
                        mLocations = locations;

                        // Trigger the Eventbus that we're done
                        EventBus.getDefault().post(new DeletedLocationDoneMessage());
                    } catch (Exception e) {
                        // Trigger the event bus
                        mErrorDeletingLocation = e;
                        EventBus.getDefault().post(new FailedToDeleteLocationMessage());
                    }
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    // Failed
                    mErrorDeletingLocation = e;
                    EventBus.getDefault().post(new FailedToDeleteLocationMessage());
                }
            });

            // Call the webservice
            webService.callQummuteWebservice("/member/locations/" +
                    location.getLocationId() + "/delete",
                    "GET", null, null, false, null);
        } else {
            EventBus.getDefault().post(new FailedToDeleteLocationMessage());
        }
    }

    public boolean haveHomeLocation() {
        return (homeLocation() != null);
    }

    public boolean haveOrganizationLocation() {
        return (organizationLocation() != null);
    }

    /**
     * Returns the first entry whose type is 1, or null if none has it; organizationLocation does
     * the same for type 2.
     */
    public Location homeLocation() {
        for (Location location : mLocations) {
            if (location.getLocationType() == 1) {
                return location;
            }
        }

        return null;
    }

    public Location organizationLocation() {
        for (Location location : mLocations) {
            if (location.getLocationType() == 2) {
                return location;
            }
        }
        return null;
    }

    /**
     * Returns the live list, not a copy; changes made through it affect the shared instance.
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

    public Exception getErrorAddingLocation() {
        return mErrorAddingLocation;
    }

    public Exception getErrorDeletingLocation() {
        return mErrorDeletingLocation;
    }

    public boolean isGettingLocations() {
        return mGettingLocations;
    }

}
