/*
 * Holds one list of TripListing objects, replaced as a whole by updateTrips or clearTrips, and
 * deletes a trip on the server and then from that list, reporting success or failure over the
 * default EventBus. Unlike the trip profile cache, each Trips object is separate and has no
 * expiry.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

// The trips of a list (calendar, completed trips, points awarded), and deleting a trip
public class Trips implements Serializable {
    private List<TripListing> mTrips = new ArrayList<>();

    //------ EventBus Messages ------------

    public static class DeletedTripMessage {}

    public static class FailedToDeleteTripMessage {}

    //------ EventBus Messages ------------

    public Trips() {
    }

    public List<TripListing> getTrips() {
        return mTrips;
    }

    public void updateTrips(List<TripListing> trips) {
        // Keeps the caller's list itself, not a copy, so later changes by the caller show up here.
        mTrips = trips;
    }

    public void clearTrips() {
        mTrips = new ArrayList<>();
    }

    public void deleteTrip(Context context, final int tripId) {
        // The listener reads this object's list when the response arrives, so the trip is removed
        // from whatever list is current at that moment.
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                // Build a new list so that the reference changes
                List<TripListing> trips = new ArrayList<>();
                // Success is judged by the callback alone; the response body is ignored, and an id
                // not in the list yields a new list with the same trips.
                for (TripListing trip : mTrips) {
                    if (trip.getTripId() != tripId) {
                        trips.add(trip);
                    }
                }
                mTrips = trips;
                EventBus.getDefault().post(new DeletedTripMessage());
            }

            @Override
            public void onDownloadFailed(Exception e) {
                EventBus.getDefault().post(new FailedToDeleteTripMessage());
            }
        });
        // The delete is sent as a GET on a path that holds the trip id.
        webService.callQummuteWebservice("/member/trips/" + tripId + "/delete", "GET", null, null, false, null);
    }
}
