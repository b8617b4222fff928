/*
 * Holds one reward redemption and fills its fields from a JSON object, either at construction or
 * after a GET for its id. saveRedemptionFromJSONObject copies only the keys present in the object,
 * so missing keys leave earlier values in place. Company, reward name, points, value and
 * fulfillment data go into the Reward held in mReward rather than into this object.
 * fetchRedemption runs one request at a time, guarded by a busy flag, and reports the result by
 * posting GotRedemptionMessage or FailedToGetRedemptionMessage on the default EventBus.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class Redemption implements Serializable {

    private int mRedemptionId;
    private Reward mReward;
    private Date mRedemptionDate;
    private Date mDeliveryDate;
    private int mDeliveryMode;
    private int mStatus;

    private Date mUpdatedDate;
    /**
     * Exception from the last failed fetch. It stays null when a fetch fails without one (no
     * "data" object, or an id of zero or less), so a null value does not prove success.
     */
    private Exception mErrorGettingRedemption;
    /**
     * Set before a request starts and cleared on both the success and failure paths; while it is
     * true, further fetchRedemption calls do nothing.
     */
    private boolean mGettingRedemption;

    public Redemption() {
        init();
    }

    public Redemption(JSONObject redemption) {
        init();

        saveRedemptionFromJSONObject(redemption);
    }

    /**
     * Both constructors call this before any parsing, so saveRedemptionFromJSONObject can write
     * reward fields without a null check.
     */
    private void init() {
        mReward = new Reward();
    }

    public void saveRedemptionFromJSONObject(JSONObject redemption) {
        if (redemption != null) {
            String value;

            // Each has() check makes its key optional: an absent key keeps the current value,
            // while a present but non-numeric value becomes 0 through optInt.
            if (redemption.has("id"))
                mRedemptionId = redemption.optInt("id", 0);
            if (redemption.has("redeem_date")) {
                // Dates are read as epoch milliseconds; zero, negative or unparseable values
                // (optLong gives 0) leave the existing date untouched.
                long dateValue = redemption.optLong("redeem_date", 0);
                if (dateValue > 0) {
                    mRedemptionDate = new Date(dateValue);
                }
            }
            if (redemption.has("delivery_date")) {
                long dateValue = redemption.optLong("delivery_date", 0);
                if (dateValue > 0) {
                    mDeliveryDate = new Date(dateValue);
                }
            }
            if (redemption.has("delivery"))
                mDeliveryMode = redemption.optInt("delivery", 0);
            if (redemption.has("status"))
                mStatus = redemption.optInt("status", 0);

            if (redemption.has("company")) {
                // Only a non-null string replaces the reward's company; the same rule applies to
                // the reward name below.
                value = WebService.optString(redemption, "company");
                if (value != null) {
                    mReward.setRewardCompany(value);
                }
            }
            if (redemption.has("reward")) {
                value = WebService.optString(redemption, "reward");
                if (value != null) {
                    mReward.setName(value);
                }
            }
            if (redemption.has("points"))
                mReward.setPoints(redemption.optInt("points", 0));
            if (redemption.has("value"))
                mReward.setDollarValue(redemption.optDouble("value", 0.0f));

            // Fulfillment data is read from the same top-level object, and this runs whatever keys
            // were present above.
            mReward.getFulfillment().saveFulfillmentFromJSONObject(redemption);
        }
    }

    public void fetchRedemption(Context context) {
        // An id of zero or less never reaches the network; it posts the failure message with a
        // null error.
        if (mRedemptionId > 0) {
            // A call made while a request is in flight returns silently, and the pending request's
            // message serves it too.
            if (!mGettingRedemption) {
                mErrorGettingRedemption = null;
                mGettingRedemption = true;

                WebService webService = new WebService(context.getApplicationContext());
                webService.setDownloadListener(new WebService.DownloadListener() {
                    @Override
                    public void onDownloadComplete(String result) {
                        try {
                            JSONObject resultJSON = new JSONObject(result);
                            // The record is expected under "data"; a missing or non-object value
                            // counts as a failure with a null error.
                            JSONObject redemption = resultJSON.optJSONObject("data");
                            if (redemption != null) {
                                saveRedemptionFromJSONObject(redemption);

                                mGettingRedemption = false;

                                mUpdatedDate = new Date();

                                EventBus.getDefault().post(new GotRedemptionMessage());
                            } else {
                                failedToGetRedemption(null);
                            }
                        } catch (Exception e) {
                            failedToGetRedemption(e);
                        }
                    }
                    @Override
                    public void onDownloadFailed(Exception e) {
                        failedToGetRedemption(e);
                    }
                });

                // For example, id 42 requests "/member/redemptions/42".
                String requestUrl = "/member/redemptions/" + getRedemptionId();
                webService.callQummuteWebservice(requestUrl, "GET", null, null, false,null);
            }
        } else {
            failedToGetRedemption(null);
        }
    }

    /**
     * Clears the updated date so callers see no fresh data, but fields saved by earlier loads stay
     * as they were.
     */
    private void failedToGetRedemption(Exception e) {
        mErrorGettingRedemption = e;

        mGettingRedemption = false;

        mUpdatedDate = null;

        EventBus.getDefault().post(new FailedToGetRedemptionMessage());
    }

    public int getRedemptionId() {
        return mRedemptionId;
    }

    public void setRedemptionId(int redemptionId) {
        mRedemptionId = redemptionId;
    }

    public Reward getReward() {
        return mReward;
    }

    public void setReward(Reward reward) {
        mReward = reward;
    }

    public Date getRedemptionDate() {
        return mRedemptionDate;
    }

    public void setRedemptionDate(Date redemptionDate) {
        mRedemptionDate = redemptionDate;
    }

    public Date getDeliveryDate() {
        return mDeliveryDate;
    }

    public void setDeliveryDate(Date deliveryDate) {
        mDeliveryDate = deliveryDate;
    }

    public int getDeliveryMode() {
        return mDeliveryMode;
    }

    public void setDeliveryMode(int deliveryMode) {
        mDeliveryMode = deliveryMode;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorGettingRedemption() {
        return mErrorGettingRedemption;
    }

    public boolean isGettingRedemption() {
        return mGettingRedemption;
    }

    /**
     * Marker events with no fields; subscribers read the outcome from the Redemption itself, and
     * the message does not say which instance posted it.
     */
    public static class FailedToGetRedemptionMessage {

    }

    public static class GotRedemptionMessage {

    }
}
