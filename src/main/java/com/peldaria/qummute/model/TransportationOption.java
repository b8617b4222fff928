/*
 * Builds one transportation choice from a JSON object: the name, link, description and seven mode
 * flags are read, and then the flags are folded into a single integer rank. Setters only overwrite
 * their own field, so the rank keeps reflecting the flags as they were when the JSON was last
 * applied unless setRank is called.
 */
package com.peldaria.qummute.model;

import org.json.JSONObject;

public class TransportationOption {

    private String mName;
    private String mUrl;
    private String mDetails;
    /**
     * Derived by calculateRank, never read from the JSON.
     */
    private int mRank;
    private boolean mInfo;
    private boolean mRideshare;
    private boolean mTelecommute;
    private boolean mWalk;
    private boolean mBike;
    private boolean mTransit;
    private boolean mShare;

    public TransportationOption() {
    }

    public TransportationOption(JSONObject transportationOptionJSONObject) {
        saveTransportationOptionFromJSONObject(transportationOptionJSONObject);
    }

    /**
     * Can be called again on an existing object; each field is overwritten except the link, and a
     * null object changes nothing.
     */
    public void saveTransportationOptionFromJSONObject(JSONObject transportationOptionJSONObject) {
        if (transportationOptionJSONObject != null) {
            // A missing key yields null rather than an empty string because of the explicit null
            // fallback.
            mName = transportationOptionJSONObject.optString("name", null);
            String urlString = transportationOptionJSONObject.optString("url", null);
            // An absent or empty url leaves mUrl as it was, so reparsing never blanks a previously
            // stored link; non-empty values pass through FormCheck before being stored.
            if (urlString != null && urlString.length() > 0) {
                mUrl = FormCheck.checkUrlStringForHTTP(urlString);
            }
            mDetails = transportationOptionJSONObject.optString("description", null);
            // Every flag defaults to false when its key is missing.
            mInfo = transportationOptionJSONObject.optBoolean("info", false);
            mRideshare = transportationOptionJSONObject.optBoolean("rideshare", false);
            mTelecommute = transportationOptionJSONObject.optBoolean("telecommute", false);
            mWalk = transportationOptionJSONObject.optBoolean("walk", false);
            mBike = transportationOptionJSONObject.optBoolean("bike", false);
            mTransit = transportationOptionJSONObject.optBoolean("transit", false);
            mShare = transportationOptionJSONObject.optBoolean("share", false);
            mRank = calculateRank();
        }
    }

    /**
     * Each flag adds its own power of ten, so flags never carry into each other and a higher flag
     * outweighs all lower ones combined; for example walk plus transit gives 1000 + 10 = 1010, and
     * all seven flags give 11,101,111, well inside int range.
     */
    private int calculateRank() {
        int rank = 0;
        if (mInfo)
            rank += 10000000;
        if (mRideshare)
            rank += 1000000;
        if (mTelecommute)
            rank += 100000;
        if (mWalk)
            rank += 1000;
        if (mBike)
            rank += 100;
        if (mTransit)
            rank += 10;
        if (mShare)
            rank += 1;

        return rank;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getDetails() {
        return mDetails;
    }

    public void setDetails(String details) {
        mDetails = details;
    }

    public int getRank() {
        return mRank;
    }

    public void setRank(int rank) {
        mRank = rank;
    }

    public boolean isInfo() {
        return mInfo;
    }

    public void setInfo(boolean info) {
        mInfo = info;
    }

    public boolean isRideshare() {
        return mRideshare;
    }

    public void setRideshare(boolean rideshare) {
        mRideshare = rideshare;
    }

    public boolean isTelecommute() {
        return mTelecommute;
    }

    public void setTelecommute(boolean telecommute) {
        mTelecommute = telecommute;
    }

    public boolean isWalk() {
        return mWalk;
    }

    public void setWalk(boolean walk) {
        mWalk = walk;
    }

    public boolean isBike() {
        return mBike;
    }

    public void setBike(boolean bike) {
        mBike = bike;
    }

    public boolean isTransit() {
        return mTransit;
    }

    public void setTransit(boolean transit) {
        mTransit = transit;
    }

    public boolean isShare() {
        return mShare;
    }

    public void setShare(boolean share) {
        mShare = share;
    }

}
