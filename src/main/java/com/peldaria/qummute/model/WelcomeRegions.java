/*
 * Keeps one process-wide cached list of welcome regions, downloaded from the web service and
 * announced to subscribers through EventBus messages rather than return values. fetchRegions
 * serves the cache while it is under ten minutes old and otherwise starts one download at a time.
 * Its listener parses the response into WelcomeRegion objects, swaps in the new list and posts
 * GotWelcomeRegionsMessage; any failure goes through failedToGetRegions, which empties the cache
 * and posts FailedToGetWelcomeRegionsMessage. refreshRegions makes the next fetch go to the server
 * even when the cache is fresh.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**

 Contains a list of regions that currently participate in the program.
*/

public class WelcomeRegions {

    private static final String TAG = "QM_WelcomeRegions";

    private static WelcomeRegions sWelcomeRegions;
    /**
     * Created on the first download and reused, together with its listener, for every later fetch;
     * transient keeps it out of Java serialization.
     */
    private transient WebService mWebService;
    private List<WelcomeRegion> mRegions;
    private boolean mGettingRegions;
    /**
     * Null means nothing is cached: it is set only after a successful parse and cleared on
     * staleness or failure.
     */
    private Date mUpdatedDate;
    private Exception mErrorGettingRegions;
    private boolean mRefresh;


    /**
     * Creates the single instance lazily on the first call; it then lives for the rest of the
     * process.
     */
    public static WelcomeRegions get() {
        if (sWelcomeRegions == null) {
            sWelcomeRegions = new WelcomeRegions();
        }

        return sWelcomeRegions;
    }


    private WelcomeRegions() {
        mRegions = new ArrayList<>();
    }


    public void fetchRegions(Context context) {
        Context appContext = context.getApplicationContext();

        // If regions in memory are stale then clear them and get new regions from the server.
        if (mUpdatedDate != null) {
            Long updatedTime = mUpdatedDate.getTime();
            Long nowTime = new Date().getTime();
            // Whole seconds since the last successful load, e.g. a load 700000 ms ago gives 700,
            // which exceeds the 600 second limit below and clears the cache.
            int secondsSinceUpdated = (int) ((nowTime - updatedTime) / 1000);


            int reloadFrequency = 60 * 10;

            if (secondsSinceUpdated > reloadFrequency) {
                clearRegions();
            }
        }

        // A cached result is reported by posting the message at once; if a download is already in
        // flight, nothing new is started and the caller waits for that download's message.
        if (mUpdatedDate != null && !mRefresh) {
            EventBus.getDefault().post(new GotWelcomeRegionsMessage());
        } else if (!mGettingRegions) {
            mGettingRegions = true;
            mErrorGettingRegions = null;

            if (mWebService == null) {
                mWebService = new WebService(appContext);
                mWebService.setDownloadListener(new WebService.DownloadListener() {
                    @Override
                    public void onDownloadComplete(String webServiceResponse) {
                        Log.d(TAG, "Done getting welcome regions");

                        try {
                            Log.d(TAG, "Start saving welcome regions");

                            JSONObject rootJson = new JSONObject(webServiceResponse);
                            // getJSONArray throws when "data" is missing, and the catch turns that
                            // into a failed fetch.
                            JSONArray data = rootJson.getJSONArray("data");
                            List<WelcomeRegion> regions = new ArrayList<>();

                            if (data != null && data.length() > 0) {
                                JSONObject regionJson;
                                WelcomeRegion newRegion;

                                for (int i = 0; i < data.length(); i++) {
                                    regionJson = data.getJSONObject(i);
                                    newRegion = new WelcomeRegion(regionJson);
                                    regions.add(newRegion);
                                }
                            }

                            // The list object is replaced, not refilled, so a list obtained
                            // earlier from getRegions keeps the old regions.
                            mRegions = regions;
                            mGettingRegions = false;
                            mRefresh = false;
                            mUpdatedDate = new Date();

                            Log.d(TAG, "Done saving welcome regions");
                            EventBus.getDefault().post(new GotWelcomeRegionsMessage());
                        } catch (Exception e) {
                            failedToGetRegions(e);
                        }
                    }

                    @Override
                    public void onDownloadFailed(Exception exception) {
                        failedToGetRegions(exception);
                    }
                });
            }

            Log.d(TAG, "Start getting welcome regions");

            Branding branding = Branding.get(context);
            String url = "/public/welcomeregions";

            // The branding setting picks the v2 path; responses from both paths go through the
            // same parsing.
            if (branding.isUseEntertainment()) {
                url = "/public/v2/welcomeregions";
            }

            mWebService.callQummuteWebservice(url, "GET", null, null, false, null);
        }
    }


    private void failedToGetRegions(Exception exception) {
        mErrorGettingRegions = exception;
        clearRegions();
        mGettingRegions = false;
        mUpdatedDate = null;
        mRefresh = false;
        EventBus.getDefault().post(new FailedToGetWelcomeRegionsMessage());
    }


    public void refreshRegions(Context context) {
        // If a download is already running, the flag just stays set and is reset when that
        // download ends.
        mRefresh = true;
        fetchRegions(context);
    }


    /**
     * Empties the current list in place, so callers holding it see it become empty.
     */
    private void clearRegions() {
        mRegions.clear();
        mUpdatedDate = null;
    }


    public List<WelcomeRegion> getRegions() {
        return mRegions;
    }


    public Date getUpdatedDate() {
        return mUpdatedDate;
    }


    public Exception getErrorGettingRegions() {
        return mErrorGettingRegions;
    }


    public boolean isGettingRegions() {
        return mGettingRegions;
    }


    public static class GotWelcomeRegionsMessage {

    }


    public static class FailedToGetWelcomeRegionsMessage {

    }
}
