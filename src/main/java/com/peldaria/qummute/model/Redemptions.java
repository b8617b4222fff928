/*
 * Keeps one shared, cached copy of the member's recent redemptions and their total, loaded from
 * the "/member/redemptions" web service and announced over the default EventBus. Callers call
 * fetchRedemptions, then wait for GotRedemptionsMessage or FailedToGetRedemptionsMessage and read
 * the getters. A cache less than ten minutes old is reused unless mRefresh is set, and mRefresh is
 * set by refreshRedemptions or a redeemed-reward event. A second request is not started while one
 * is running.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class Redemptions {

    /**
     * Created on the first get() call; no other code here assigns it.
     */
    private static Redemptions sRedemptions;

    private List<Redemption> mRedemptions = new ArrayList<>();

    private Date mUpdatedDate;
    /**
     * Reset to null when a request starts, so it only describes the most recent attempt.
     */
    private Exception mErrorGettingRedemptions;
    private transient WebService mWebService;
    /**
     * Blocks a second request until the success or failure path resets it.
     */
    private boolean mGettingRedemptions;
    /**
     * Forces the next fetch to go to the network even when the cache is fresh; cleared when a
     * request ends either way.
     */
    private boolean mRefresh;

    /**
     * clearRedemptions leaves this alone, so the last server total remains after a clear or a
     * failure.
     */
    private int mTotalRedemptions;

    public static Redemptions get() {
        if (sRedemptions == null) {
            sRedemptions = new Redemptions();
        }

        return sRedemptions;
    }

    private Redemptions() {
        // Without registration onRedeemedRewardMessage gets no events; nothing shown unregisters
        // it.
        EventBus.getDefault().register(this);
    }


    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRedeemedRewardMessage(User.RedeemedRewardMessage message) {
        // Only marks the cache stale; nothing is loaded until the next fetchRedemptions call.
        redemptionsChanged();
    }

    private void redemptionsChanged() {
        mRefresh = true;
    }

    public void fetchRedemptions(Context context) {
        // The WebService built below is kept by the singleton, so it is given the application
        // context rather than the caller's.
        final Context appContext = context.getApplicationContext();

        if (mUpdatedDate != null) {
            // Example: last update 700 s ago gives 700 > 600, so the cache is cleared,
            // mUpdatedDate becomes null and the network branch below runs.
            int secondsUpdated = (int)((new Date().getTime() - mUpdatedDate.getTime()) / 1000);

            if (secondsUpdated > 600) { //10 min
                clearRedemptions();
            }
        }

        if ((mUpdatedDate != null) && !mRefresh) {
            // A cache hit posts the same message as a download, so listeners handle both cases
            // alike.
            EventBus.getDefault().post(new GotRedemptionsMessage());
        } else if (!mGettingRedemptions) {
            mGettingRedemptions = true;

            mErrorGettingRedemptions = null;

            if (mWebService == null) {
                mWebService = new WebService(appContext);
                mWebService.setDownloadListener(new WebService.DownloadListener() {
                    @Override
                    public void onDownloadComplete(String result) {
                        try {
                            JSONObject resultJSON = new JSONObject(result);
                            JSONObject data = resultJSON.getJSONObject("data");

                            List<Redemption> redemptions = new ArrayList<Redemption>();
                            if (data != null) {
                                // A missing "total" keeps the previous total.
                                if (data.has("total"))
                                    mTotalRedemptions = data.optInt("total", 0);

                                JSONArray redemptionArray = new JSONArray();
                                if (data.has("recent"))
                                    redemptionArray = data.optJSONArray("recent");

                                if (redemptionArray != null) {
                                    if (redemptionArray.length() > 0) {
                                        for (int i = 0; i < redemptionArray.length(); i++) {
                                            // A non-object element throws ClassCastException,
                                            // which the catch below reports as a failure.
                                            JSONObject redemptionJSON = (JSONObject) redemptionArray.get(i);
                                            redemptions.add(new Redemption(redemptionJSON));
                                        }

                                        Collections.sort(redemptions, Comparators.RedemptionDateComparator);
                                    }
                                }
                            }

                            // Swaps in a new list, so a list taken earlier from getRedemptions
                            // keeps the old entries.
                            mRedemptions = redemptions;

                            mGettingRedemptions = false;
                            mRefresh = false;

                            mUpdatedDate = new Date();

                            EventBus.getDefault().post(new GotRedemptionsMessage());
                        } catch (Exception e) {
                            // Parse errors, including a missing "data" object, take the same path
                            // as a failed download.
                            failedToGetRedemptions(e);
                        }
                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        failedToGetRedemptions(e);
                    }
                });
            }

            mWebService.callQummuteWebservice("/member/redemptions", "GET", null, null, false,null);
        }
    }

    private void failedToGetRedemptions(Exception e) {
        mErrorGettingRedemptions = e;

        clearRedemptions();

        mGettingRedemptions = false;

        // A null date sends the next fetchRedemptions call to the network.
        mUpdatedDate = null;

        mRefresh = false;

        EventBus.getDefault().post(new FailedToGetRedemptionsMessage());
    }

    public void refreshRedemptions(Context context) {
        // If a request is already in flight, its completion clears this flag, so no extra request
        // follows.
        mRefresh = true;

        fetchRedemptions(context);
    }

    public void clearRedemptions() {
        // Empties the list in place, which also empties any list a caller got from getRedemptions.
        mRedemptions.clear();

        mUpdatedDate = null;
    }

    public int getTotalRedemptions() {
        return mTotalRedemptions;
    }

    public List<Redemption> getRedemptions() {
        return mRedemptions;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorGettingRedemptions() {
        return mErrorGettingRedemptions;
    }

    public boolean isGettingRedemptions() {
        return mGettingRedemptions;
    }

    /**
     * Carries no data; receivers read the getters.
     */
    public static class GotRedemptionsMessage {

    }

    public static class FailedToGetRedemptionsMessage {

    }
}
