/*
 * Process-wide cache of the region list loaded from the public regions endpoint and reached
 * through the lazily created instance from get(). fetchRegions answers from the cache, posting
 * GotRegionsMessage at once, when the list is at most ten minutes old and no refresh is pending;
 * otherwise it starts a GET unless one is already running. Outcomes are posted on the default
 * EventBus, and subscribers then read the list, error and update date. refreshRegions forces a new
 * request through a flag that only a successful load clears.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class Regions {

    /**
     * Set on the first call to get() and reused by every later call.
     */
    private static Regions sRegions;

    private List<Region> mRegions = new ArrayList<>();

    private Date mUpdatedDate;
    private Exception mErrorGettingRegions;
    /**
     * Created with its listener on the first network fetch and reused for every later request.
     */
    private transient WebService mWebService;
    private boolean mGettingRegions;
    /**
     * Set by refreshRegions so a fresh cache is bypassed; a failed load leaves it set.
     */
    private boolean mRefresh;

    public static Regions get() {
        if (sRegions == null) {
            sRegions = new Regions();
        }

        return sRegions;
    }

    private Regions() {

    }

    public void fetchRegions(Context context) {
        final Context appContext = context.getApplicationContext();

        if (mUpdatedDate != null) {
            // Age in whole seconds: a list loaded 601 seconds ago gives 601 > 600 and is cleared,
            // which nulls mUpdatedDate and forces a network load; at exactly 600 it is kept.
            int secondsUpdated = (int)((new Date().getTime() - mUpdatedDate.getTime()) / 1000);

            if (secondsUpdated > 600) { //10 min
                clearRegions();
            }
        }

        // This test has to follow the expiry step above, because clearRegions nulls the date.
        if ((mUpdatedDate != null) && !mRefresh) {
            EventBus.getDefault().post(new GotRegionsMessage());
        } else if (!mGettingRegions) {
            mGettingRegions = true;

            mErrorGettingRegions = null;

            if (mWebService == null) {
                mWebService = new WebService(appContext);
                mWebService.setDownloadListener(new WebService.DownloadListener() {
                    @Override
                    public void onDownloadComplete(String result) {
                        try {
                            JSONObject resultJSON = new JSONObject(result);
                            // getJSONArray throws when "data" is missing or is not an array, so
                            // that case reaches the catch and is reported as a failure.
                            JSONArray dataArray = resultJSON.getJSONArray("data");
                            if (dataArray != null) {
                                if (dataArray.length() > 0) {
                                    List<Region> regions = new ArrayList<Region>();
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject region = dataArray.getJSONObject(i);
                                        regions.add(new Region(region));
                                    }

                                    // Replaces the list reference, so a list a caller obtained
                                    // earlier keeps its old contents.
                                    mRegions = regions;

                                    mGettingRegions = false;
                                    mRefresh = false;

                                    mUpdatedDate = new Date();

                                    EventBus.getDefault().post(new GotRegionsMessage());
                                } else {
                                    // An empty array still counts as success and is cached for ten
                                    // minutes like any other result.
                                    mRegions = new ArrayList<Region>();

                                    mGettingRegions = false;
                                    mRefresh = false;

                                    mUpdatedDate = new Date();

                                    EventBus.getDefault().post(new GotRegionsMessage());
                                }
                            }
                        } catch (Exception e) {
                            failedToGetRegions(e);
                        }
                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        failedToGetRegions(e);
                    }
                });
            }

            mWebService.callQummuteWebservice("/public/regions", "GET", null, null, false, null);
        }
    }

    private void failedToGetRegions(Exception e) {
        mErrorGettingRegions = e;

        // Empties the current list in place, which any caller holding it from getRegions will see,
        // and nulls the date so the next fetch goes to the network.
        clearRegions();

        mGettingRegions = false;

        mUpdatedDate = null;

        EventBus.getDefault().post(new FailedToGetRegionsMessage());
    }

    public void refreshRegions(Context context) {
        mRefresh = true;

        fetchRegions(context.getApplicationContext());
    }

    private void clearRegions() {
        mRegions.clear();

        mUpdatedDate = null;
    }

    /**
     * Returns the live cached list, not a copy.
     */
    public List<Region> getRegions() {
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

    public static class GotRegionsMessage {

    }

    public static class FailedToGetRegionsMessage {

    }
}
