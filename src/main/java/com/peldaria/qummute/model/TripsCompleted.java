/*
 * Loads the member's completed trips from the "/member/trips" call, keeps those matching the
 * requested travel mode, sorts them with Comparators.TripListingDateComparator and stores them
 * through the inherited updateTrips. fetchTrips sets a busy flag, builds one WebService on its
 * first call and reuses it, then sends the request; the response is handled later in that
 * service's listener. Success and failure are announced as EventBus messages rather than returned.
 * Once a message arrives, callers read getTotalTrips, getUpdatedDate and getErrorGettingTrips.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class TripsCompleted extends Trips implements Serializable {
    private boolean mRefresh;

    /**
     * True from the start of a request until its listener finishes; while set, fetchTrips does
     * nothing.
     */
    private boolean mGettingTrips;
    /**
     * Time of the last successful load; null before any load, after a failure and after
     * clearTrips.
     */
    private Date mUpdatedDate;
    private Exception mErrorGettingTrips;
    /**
     * Taken from the response's "total" field, not counted from the filtered list, so it can
     * differ from the number of trips kept; failedToGetTrips leaves it unchanged.
     */
    private int mTotalTrips;


    //------ EventBus Messages ------------

    public static class GotTripsCompletedMessage{}

    /**
     * Posted when a load fails; the cause is available from getErrorGettingTrips.
     */
    public static class FailedToGetTripsCompletedMessage{}

    //------ EventBus Messages ------------




    private transient WebService mWebService;

    /**
     * Mode 0 keeps every listing, any other value keeps only listings whose getMode() equals it.
     * The listener is created once, so it keeps the context and mode passed on the first call.
     */
    public void fetchTrips(final Context context, final int mode) {


        // A call made while a request is in flight is dropped and posts no message.
        if (mGettingTrips != true) {
            mGettingTrips = true;
            mErrorGettingTrips = null;
            if (mWebService == null) {
                // Built from the application context rather than the caller's context.
                mWebService = new WebService(context.getApplicationContext());
                mWebService.setDownloadListener(new WebService.DownloadListener() {
                    @Override
                    public void onDownloadComplete(String result) {
                        // Any exception here, including the one getJSONObject throws when "data"
                        // is missing, goes to failedToGetTrips.
                        try {
                            JSONObject jsonResult = new JSONObject(result);
                            JSONObject json = jsonResult.getJSONObject("data");
                            List<TripListing> trips = new ArrayList<TripListing>();

                            if (json != null) {
                                if (json.has("total")) {
                                    mTotalTrips = json.optInt("total", 0);
                                }
                                if (json.has("recent")) {
                                    JSONArray tripsArray = json.optJSONArray("recent");
                                    if (tripsArray != null && tripsArray.length() > 0) {
                                        //now need to loop thru it
                                        for (int i = 0; i < tripsArray.length(); i++) {
                                            JSONObject object = tripsArray.getJSONObject(i);
                                            TripListing trip = new TripListing(context, object);
                                            // For example, mode 4 keeps a listing whose getMode()
                                            // is 4 and skips one whose getMode() is 5.
                                            if (mode == 0 || mode == trip.getMode()) {
                                                trips.add(trip);
                                            }
                                        }
                                    }
                                }
                            }

                            //now sort
                            if (trips.size() > 0) {
                                Collections.sort(trips, Comparators.TripListingDateComparator);
                            }

                            // The list is stored and the flags are reset before the message is
                            // posted, so subscribers see the new trips.
                            updateTrips(trips);
                            mGettingTrips = false;
                            mRefresh = false;
                            mUpdatedDate = new Date();
                            EventBus.getDefault().post(new GotTripsCompletedMessage());
                        } catch (Exception e) {
                            failedToGetTrips(e);
                        }
                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        failedToGetTrips(e);
                    }
                });
            }

            // The multimode setting is sent as true only when a user id key is stored and its flag
            // is set; otherwise "false" is sent.
            boolean summarizeMultiModeTrips = false;
            if (context != null) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                if (settings.contains("User Default Key User Id")) {
                    summarizeMultiModeTrips = settings.getBoolean("User Default Key Show Completed Multimode Trips", false);
                }
            }

            Map<String, String> params = new HashMap<String, String>();
            params.put("summarize_multimode_trips", (summarizeMultiModeTrips) ? "true" : "false");
            params.put("mode", String.valueOf(mode));
            // Asynchronous: the result arrives in the listener above.
            mWebService.callQummuteWebservice("/member/trips", "GET", params, null, false, null);
        }
    }

    /**
     * Records the cause, empties the list and clears the busy flag so a later fetchTrips can try
     * again.
     */
    private void failedToGetTrips(Exception e) {
        mErrorGettingTrips = e;
        clearTrips();
        mGettingTrips = false;
        mRefresh = false;
        mUpdatedDate = null;
        EventBus.getDefault().post(new FailedToGetTripsCompletedMessage());
    }


    /**
     * Also drops the update time, so getUpdatedDate returns null until the next successful load.
     */
    @Override
    public void clearTrips() {
        super.clearTrips();
        mUpdatedDate = null;
    }

    public int getTotalTrips() {
        return mTotalTrips;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorGettingTrips() {
        return mErrorGettingTrips;
    }

    public boolean isGettingTrips() {
        return mGettingTrips;
    }
}
