/*
 * Keeps one shared, cached mileage reimbursement rate that is fetched from a web endpoint and
 * announced through EventBus messages. Callers call fetchRate, or refreshRate to force a new
 * request. They then wait for GotCommuteMileageRateMessage or FailedToGetCommuteMileageRateMessage
 * before reading getRate. On the next fetch, a cached rate older than one day is discarded, and
 * the in-progress flag stops requests from overlapping.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class CommuteMileageRate {
    private static final String TAG = "QM_CommuteMileageRate";
    private static CommuteMileageRate sCommuteMileageRate;
    private float mRate;
    private Date mUpdatedDate;
    private Exception mErrorGettingRate;
    private boolean mGettingRate;
    private boolean mRefresh;


    public static CommuteMileageRate get()
    {
        if (sCommuteMileageRate == null) {
            sCommuteMileageRate = new CommuteMileageRate();
        }
        return sCommuteMileageRate;
    }

    private CommuteMileageRate() {
    }

    public void fetchRate(final Context context) {
        if (mUpdatedDate != null) {
            Date now = new Date();
            // The age is in whole seconds, so a rate fetched 25 hours ago gives 90000, which is
            // above the 86400 limit, and the rate is cleared and fetched again.
            int age = (int) ((now.getTime() - mUpdatedDate.getTime()) / 1000);    // seconds
            if (age > 60 * 60 * 24) {  // 1 day
                clearRate();
            }
        }
        if (mUpdatedDate == null || mRefresh) {
            // While a request is in flight, further calls start no request and post no message,
            // because the pending response will post one.
            if (!mGettingRate) {
                mGettingRate = true;
                mErrorGettingRate = null;
                // The web service and its listener are built once and reused for every later
                // request.
                if (mWebService == null) {
                    mWebService = new WebService(context.getApplicationContext());
                    mWebService.setDownloadListener(new WebService.DownloadListener() {
                        @Override
                        public void onDownloadComplete(String response) {
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                JSONObject jsonObj = jsonResponse.getJSONObject("data");
                                if (jsonObj != null) {
                                    double rate = jsonObj.optDouble("rate", 0.0);
                                    mRate = (float) rate;
                                    // These flags are reset only after parsing succeeds; a parse
                                    // error goes to failedToGetRate, which clears mGettingRate so
                                    // a later fetch can retry.
                                    mGettingRate = false;
                                    mRefresh = false;
                                    mUpdatedDate = new Date();
                                    EventBus.getDefault().post(new GotCommuteMileageRateMessage());
                                }
                            }
                            catch (Exception e) {
                                failedToGetRate(e);
                            }
                        }

                        @Override
                        public void onDownloadFailed(Exception exception) {
                            failedToGetRate(exception);
                        }
                    });
                }
                mWebService.callQummuteWebservice("/public/reimbursementrate", "GET", null, null, false,null);
            }
        }
        else {
            // A cached rate less than a day old is reported at once, without a network call.
            EventBus.getDefault().post(new GotCommuteMileageRateMessage());
        }
    }

    private transient WebService mWebService;
    /**
     * Also drops the cached rate, so getRate returns 0 after a failure and the next fetchRate
     * starts a new request.
     */
    private void failedToGetRate(Exception e) {
        mErrorGettingRate = e;
        clearRate();
        mGettingRate = false;
        mUpdatedDate = null;
        EventBus.getDefault().post(new FailedToGetCommuteMileageRateMessage());
    }

    public static class FailedToGetCommuteMileageRateMessage {
    }

    public static class GotCommuteMileageRateMessage {
    }

    public void refreshRate(final Context context) {
        // Forces a request even when a rate under a day old is cached.
        mRefresh = true;
        fetchRate(context);
    }

    private void clearRate() {
        mRate = (float) 0;
        mUpdatedDate = null;
    }

    public float getRate() {
        return mRate;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorGettingRate() {
        return mErrorGettingRate;
    }

    public boolean isGettingRate() {
        return mGettingRate;
    }
}
