/*
 * Keeps one process-wide cached list of special locations, fetched from the web service and
 * announced through the default EventBus. fetchSpecialLocations answers from a cache under a day
 * old by posting GotSpecialLocationsMessage. Otherwise it sends one request for a fixed set of
 * location types inside a fixed bounding box. The shared listener parses each "data" entry into a
 * SpecialLocation and swaps in the new list, or on any failure clears the cache, keeps the
 * exception and posts FailedToGetSpecialLocationsMessage. refreshSpecialLocations sets a flag that
 * skips the cache check for one fetch.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SpecialLocations {

    /**
     * Created on the first call to get() and returned by every later call.
     */
    private static SpecialLocations sSpecialLocations;

    private List<SpecialLocation> mLocations = new ArrayList<SpecialLocation>();
    private Date mUpdatedDate;
    /**
     * Guards against overlapping requests; it is cleared only by the listener's success or failure
     * path.
     */
    private boolean mGettingSpecialLocations;
    private Exception mErrorGettingSpecialLocations;

    /**
     * Built once with its listener attached. Later fetches reuse it and only send a new request.
     */
    private transient WebService mWebService;
    /**
     * Forces a download even when the cache is fresh; reset when that download succeeds or fails.
     */
    private boolean mRefresh;

    public static SpecialLocations get() {
        if (sSpecialLocations == null) {
            sSpecialLocations = new SpecialLocations();
        }
        return sSpecialLocations;
    }

    private SpecialLocations() {

    }

    public void fetchSpecialLocations(final Context context) {

        if (mUpdatedDate != null) {
            Date now = new Date();
            long diffInMs = now.getTime() - mUpdatedDate.getTime();
            int diffInSec = (int) TimeUnit.MILLISECONDS.toSeconds(diffInMs);
            // One day in seconds. A timestamp 90000 seconds old exceeds 86400, so the cache is
            // cleared and mUpdatedDate becomes null.
            if (diffInSec > (60 * 60 * 24)) {
                clearSpecialLocations();
            }
        }

        // A fresh cache means no request at all, just an immediate success message.
        if (mUpdatedDate != null && !mRefresh) {
            EventBus.getDefault().post(new GotSpecialLocationsMessage());
        }
        else {
            // A call made while a request is outstanding does nothing and relies on that request's
            // message.
            if (!mGettingSpecialLocations) {
                mGettingSpecialLocations = true;
                mErrorGettingSpecialLocations = null;

                if (mWebService == null) {
                    mWebService = new WebService(context.getApplicationContext());
                    mWebService.setDownloadListener(new WebService.DownloadListener() {

                        @Override
                        public void onDownloadComplete(String contents) {

                            try {
                                JSONObject responseContents = new JSONObject(contents);
                                // A missing "data" key throws here and is routed to the failure
                                // path by the catch.
                                JSONArray locationsJSONArray = responseContents.getJSONArray("data");

                                List<SpecialLocation> locations = new ArrayList<SpecialLocation>();

                                if (locationsJSONArray != null && locationsJSONArray.length() > 0) {

                                    for (int i = 0; i < locationsJSONArray.length(); i++) {
                                        JSONObject locationJSONObject = locationsJSONArray.getJSONObject(i);

                                        SpecialLocation specialLocation = new SpecialLocation();
                                        // Each entry is parsed into a new SpecialLocation; if any
                                        // entry throws, the whole batch is discarded through the
                                        // catch.
                                        specialLocation.saveLocationFromJSONObject(locationJSONObject);

                                        locations.add(specialLocation);
                                    }
                                }

                                // The list is replaced only after every entry has parsed, and the
                                // state is set before posting, so handlers see the complete
                                // result.
                                mLocations = locations;
                                mGettingSpecialLocations = false;
                                mRefresh = false;
                                mUpdatedDate = new Date();
                                EventBus.getDefault().post(new GotSpecialLocationsMessage());

                            } catch (Exception e) {
                                failedToGetSpecialLocations(e);
                            }
                        }

                        @Override
                        public void onDownloadFailed(Exception exception) {
                            failedToGetSpecialLocations(exception);
                        }
                    });
                }

                Map<String,String> params = new HashMap<String,String>();
                // These corners are read back through LatLng's latitude and longitude fields
                // below, so the sent values are what LatLng stores for these arguments.
                LatLng southWestLatLng = new LatLng(-4827996.5D, -4828129D);
                LatLng northEastLatLng = new LatLng(4828070.5D, 4827938D);
                // A comma-separated list of four type codes in a fixed order, e.g. "a,b,c,d" built
                // from the Globals constants.
                String types = String.valueOf(Globals.SPECIAL_LOCATION_TYPE_PARK_RIDE) + ',' + String.valueOf(Globals.SPECIAL_LOCATION_TYPE_BIKE_SHARE) + ',' + String.valueOf(Globals.SPECIAL_LOCATION_TYPE_CAR_SHARE) + ',' + String.valueOf(Globals.SPECIAL_LOCATION_TYPE_EV_CHARGE);
                params.put("types", types);
                params.put("maxResultsAllowed", "9999999");
                // The box is sent as four indexed query parameters for a single bounds entry,
                // index 0.
                params.put("bounds[0].ne.lng", String.valueOf(northEastLatLng.longitude));
                params.put("bounds[0].ne.lat", String.valueOf(northEastLatLng.latitude));
                params.put("bounds[0].sw.lng", String.valueOf(southWestLatLng.longitude));
                params.put("bounds[0].sw.lat", String.valueOf(southWestLatLng.latitude));

                mWebService.callQummuteWebservice("/public/parkandrides", "GET", params, null, false, null);
            }
        }
    }

    /**
     * Clears the cache and timestamp so the next fetch downloads again. The exception remains
     * available until another request starts.
     */
    private void failedToGetSpecialLocations(Exception exception) {

        mErrorGettingSpecialLocations = exception;
        clearSpecialLocations();
        mGettingSpecialLocations = false;
        mUpdatedDate = null;
        mRefresh = false;
        EventBus.getDefault().post(new FailedToGetSpecialLocationsMessage());
    }

    public void refreshSpecialLocations(Context context) {

        mRefresh = true;
        fetchSpecialLocations(context);
    }

    /**
     * Clears the current list object in place, which also empties any list a caller got from
     * getLocations earlier.
     */
    private void clearSpecialLocations() {

        mLocations.clear();
        mUpdatedDate = null;
    }

    /*
     * Public Properties
     */
    public List<SpecialLocation> getLocations() {
        // Returns the live list rather than a copy.
        return mLocations;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorGettingSpecialLocations() {
        return mErrorGettingSpecialLocations;
    }

    public boolean isGettingSpecialLocations() {
        return mGettingSpecialLocations;
    }

    /*
     * Message Classes
     */
    public static class GotSpecialLocationsMessage { }
    public static class FailedToGetSpecialLocationsMessage { }
}
