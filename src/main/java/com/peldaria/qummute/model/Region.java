/*
 * Holds one region's settings, filled either from a server JSON object or through setters, and is
 * Serializable so it can be written with Java serialization.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Region implements Serializable {

    private int mRegionId;
    private String mName;
    private boolean mSelected;
    private boolean mBranded;
    private boolean mRedirect;
    private String mAppName;
    private String mAppWebsite;
    private String mAppStoreWebsite;

    public Region() {

    }

    public Region(JSONObject region) {
        saveRegionFromJSONObject(region);
    }

    public void saveRegionFromJSONObject(JSONObject region) {
        // A null object leaves every field as it was; for a new instance that means id 0, null
        // strings and false flags, not the -1 default below.
        if (region != null) {
            // -1 when the "id" key is missing.
            mRegionId = region.optInt("id", -1);
            // The display name comes from the "label" key and is null when that key is missing.
            mName = region.optString("label", null);
            mSelected = region.optBoolean("selected", false);
            mBranded = region.optBoolean("branded", false);
            mRedirect = region.optBoolean("redirect", false);
            mAppName = region.optString("app_name", null);
            // The "base_url" key is stored as the app website.
            mAppWebsite = region.optString("base_url", null);

            // The Android store link comes from "android_app_link".
            mAppStoreWebsite = region.optString("android_app_link", null);
        }
    }

    public int getRegionId() {
        return mRegionId;
    }

    public void setRegionId(int regionId) {
        mRegionId = regionId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean isBranded() {
        return mBranded;
    }

    public void setBranded(boolean branded) {
        mBranded = branded;
    }

    public boolean isRedirect() {
        return mRedirect;
    }

    public void setRedirect(boolean redirect) {
        mRedirect = redirect;
    }

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public String getAppWebsite() {
        return mAppWebsite;
    }

    public void setAppWebsite(String appWebsite) {
        mAppWebsite = appWebsite;
    }

    public String getAppStoreWebsite() {
        return mAppStoreWebsite;
    }

    public void setAppStoreWebsite(String appStoreWebsite) {
        mAppStoreWebsite = appStoreWebsite;
    }
}
