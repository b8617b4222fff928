/*
 * Keeps one shared, cached copy of the member's trip profile list and reports results over the
 * default EventBus instead of return values. fetchProfiles answers from a cache up to ten minutes
 * old or starts one GET request; on success that request parses, sorts by name, stores the list
 * and posts GotTripProfilesMessage, and on failure it posts FailedToGetTripProfilesMessage. A
 * posted TripProfile message marks the cache stale so that the next fetch goes to the server.
 * deleteProfile removes a profile on the server and then from the cached list, and
 * keepRecordingTrips sends a member's answer and posts a sticky result.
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
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

// The member's trip profiles (saved and recurring trips)
public class TripProfiles {
    private static TripProfiles sTripProfiles;

    private List<TripProfileListing> mProfiles = new ArrayList<>();
    /**
     * Time of the last successful load; null means there is no usable cache.
     */
    private Date mUpdatedDate;
    /**
     * True while a list request is in flight, so overlapping fetchProfiles calls start only one
     * request.
     */
    private boolean mGettingProfiles;
    /**
     * Set when a profile has been posted, which forces the next fetchProfiles to reload even a
     * fresh cache.
     */
    private boolean mRefresh;
    //TRANSIENT
    private transient WebService mGetProfilesWebService;

    //------ EventBus Messages ------------

    public static class GotTripProfilesMessage {}

    /**
     * Posted after a failed request or an unreadable response; by then the cached list has already
     * been emptied.
     */
    public static class FailedToGetTripProfilesMessage {}

    public static class DeletedTripProfileMessage {}

    public static class FailedToDeleteTripProfileMessage {}

    public static class KeptRecordingTripsMessage {}

    public static class FailedToKeepRecordingTripsMessage {}

    //------ EventBus Messages ------------

    public static TripProfiles get() {
        if (sTripProfiles == null) {
            sTripProfiles = new TripProfiles();
        }
        return sTripProfiles;
    }

    private TripProfiles() {
        // Registering here is what lets onPostedTripProfileMessage receive messages; this class
        // has no unregister call.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostedTripProfileMessage(TripProfile.PostedTripProfileMessage message) {
        mRefresh = true;//Make sure we refresh this list
    }

    public void fetchProfiles(Context context) {
        if (mUpdatedDate != null) {
            //Clear out the cached profiles if they are over 10 minutes old
            long diff = (new Date().getTime() - mUpdatedDate.getTime()) / 1000;
            if ((int)diff > 600) {
                clearProfiles();
            }
        }
        // The cached answer is posted at once, so callers handle cached and fresh data through the
        // same message.
        if (mUpdatedDate != null && !mRefresh) {
            //Tell others we have these cached
            EventBus.getDefault().post(new GotTripProfilesMessage());
        } else if (!mGettingProfiles) {
            mGettingProfiles = true;
            // The web service and its listener are made once and reused for later fetches, holding
            // only the application context.
            if (mGetProfilesWebService == null) {
                mGetProfilesWebService = new WebService(context.getApplicationContext());
                mGetProfilesWebService.setDownloadListener(new WebService.DownloadListener() {
                    @Override
                    public void onDownloadComplete(String downloadedString) {
                        try {
                            // A missing "data" array, bad JSON or a bad entry all land in the
                            // catch and count as a failed fetch.
                            JSONArray array = new JSONObject(downloadedString).getJSONArray("data");
                            List<TripProfileListing> profiles = new ArrayList<>();
                            for (int idx = 0; idx < array.length(); idx++) {
                                profiles.add(new TripProfileListing(array.getJSONObject(idx)));
                            }
                            //Sort the profiles by their name
                            Collections.sort(profiles, Comparators.TripProfileListingNameComparator);
                            // The flags and date are reset only after the new list is in place, so
                            // getProfiles never returns a partly built list.
                            mProfiles = profiles;
                            mGettingProfiles = false;
                            mRefresh = false;
                            mUpdatedDate = new Date();
                            EventBus.getDefault().post(new GotTripProfilesMessage());
                        } catch (Exception e) {
                            failedToGetProfiles(e);
                        }
                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        failedToGetProfiles(e);
                    }
                });
            }
            mGetProfilesWebService.callQummuteWebservice("/member/tripprofiles", "GET", null, null, false, null);
        }
    }

    private void failedToGetProfiles(Exception e) {
        // A failure drops the cached list and date so the next fetchProfiles retries instead of
        // serving old data.
        clearProfiles();
        mGettingProfiles = false;
        mRefresh = false;
        EventBus.getDefault().post(new FailedToGetTripProfilesMessage());
    }

    private void clearProfiles() {
        mProfiles = new ArrayList<>();
        mUpdatedDate = null;
    }

    public void deleteProfile(Context context, final int tripProfileId) {
        // Each call makes its own web service, so deletes can overlap with each other and with a
        // list fetch.
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String downloadedString) {
                // Build a new list so that the reference changes
                List<TripProfileListing> profiles = new ArrayList<>();
                // Success is judged by the callback alone, without reading the response body;
                // mUpdatedDate is untouched, so the trimmed list keeps its original cache age.
                for (TripProfileListing profile : mProfiles) {
                    if (profile.getTripProfileId() != tripProfileId) {
                        profiles.add(profile);
                    }
                }
                mProfiles = profiles;
                EventBus.getDefault().post(new DeletedTripProfileMessage());
            }

            @Override
            public void onDownloadFailed(Exception e) {
                EventBus.getDefault().post(new FailedToDeleteTripProfileMessage());
            }
        });
        // The delete is sent as a GET on a path that holds the profile id.
        webService.callQummuteWebservice("/member/tripprofiles/" + tripProfileId + "/delete", "GET", null, null, false, null);
    }

    // Answer to the "keep recording your recurring trips?" email, which names the member: works signed out too
    public void keepRecordingTrips(Context context, int memberId) {
        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String downloadedString) {
                // Sticky: the link that asks for this opens the trip profiles screen at the same time
                EventBus.getDefault().postSticky(new KeptRecordingTripsMessage());
            }

            @Override
            public void onDownloadFailed(Exception e) {
                EventBus.getDefault().postSticky(new FailedToKeepRecordingTripsMessage());
            }
        });
        Map<String, String> params = new HashMap<>();
        // The member is identified only by this m query parameter.
        params.put("m", String.valueOf(memberId));
        webService.callQummuteWebservice("/public/tripprofiles/keeprecording", "GET", params, null, false, null);
    }

    //Getters
    public List<TripProfileListing> getProfiles() {
        // Returns the current list; loads and deletes replace it rather than edit it, so a
        // reference held earlier keeps its old contents.
        return mProfiles;
    }
}
