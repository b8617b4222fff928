/*
 * Holds a reward provider's id, name, description, two logo strings and website, loaded from a
 * JSON object; only the id can be changed afterwards.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

public class RewardProvider implements Serializable {

    private int mProviderId;    // 1001 - us, 1002 - Entertainment
    private String mName;
    private String mProviderDescription;
    private String mLogoLarge;
    private String mLogoCoupon;
    private String mWebsite;

    public RewardProvider() {
    }

    public RewardProvider(JSONObject jsonObject) {
        saveRewardProviderFromJSONObject(jsonObject);
    }

    public void saveRewardProviderFromJSONObject(JSONObject jsonObject) {
        // On a non-null object every field is overwritten, even when its key is absent: a missing
        // id becomes 0, and each string takes whatever WebService.optString returns for a missing
        // key.
        if (jsonObject != null) {
            mProviderId = jsonObject.optInt("id", 0);
            mName = WebService.optString(jsonObject, "name");
            mProviderDescription = WebService.optString(jsonObject, "description");
            mLogoLarge = WebService.optString(jsonObject, "logo_large");
            mLogoCoupon = WebService.optString(jsonObject, "logo_coupon");
            mWebsite = WebService.optString(jsonObject, "website");
        }
    }

    public int getProviderId() {
        return mProviderId;
    }

    /**
     * Sets the id directly, for instance to one of the values noted on mProviderId, without a JSON
     * load.
     */
    public void setProviderId(int providerId) {
        mProviderId = providerId;
    }

    public String getName() {
        return mName;
    }

    public String getProviderDescription() {
        return mProviderDescription;
    }

    public String getLogoLarge() {
        return mLogoLarge;
    }

    public String getLogoCoupon() {
        return mLogoCoupon;
    }

    public String getWebsite() {
        return mWebsite;
    }
}
