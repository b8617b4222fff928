/*
 * Turns a JSON object of travel preferences into integer codes and booleans, accepting either of
 * two key names for several fields and filling in defaults for anything missing; it also supports
 * a plain field-by-field copy.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

public class TravelCriteria
        implements Serializable {

    private int mGender;
    private int mSmoke;
    private boolean mRideshare;
    private boolean mBike;
    private boolean mWalk;
    private boolean mTransit;
    private int mCarpoolingRole;
    private boolean mCarpoolingVehicle;

    public TravelCriteria() {
    }

    public TravelCriteria(JSONObject travelCriteriaJSONObject) {
        saveTravelCriteriaFromJSONObject(travelCriteriaJSONObject);
    }

    /**
     * The source must be non-null, since its getters are called without a check.
     */
    public TravelCriteria(TravelCriteria travelCriteria) {
        mGender = travelCriteria.getGender();
        mSmoke = travelCriteria.getSmoke();
        mRideshare = travelCriteria.isRideshare();
        mBike = travelCriteria.isBike();
        mWalk = travelCriteria.isWalk();
        mTransit = travelCriteria.isTransit();
        mCarpoolingRole = travelCriteria.getCarpoolingRole();
        mCarpoolingVehicle = travelCriteria.isCarpoolingVehicle();
    }

    /**
     * A null object changes nothing; otherwise every field is rewritten except the bike and walk
     * flags, which keep their current value when neither of their keys is present.
     */
    public void saveTravelCriteriaFromJSONObject(JSONObject travelCriteriaJSONObject) {
        if (travelCriteriaJSONObject != null) {
            // Gender - 1 when missing or unrecognized
            String gender = travelCriteriaJSONObject.optString("travelGender", null);
            if (gender == null)
                gender = travelCriteriaJSONObject.optString("gender", null);
            mGender = 1;
            if (gender != null) {
                // Matching ignores case, so "m" and "M" both give 2.
                if (gender.equalsIgnoreCase("M"))
                    mGender = 2;
                else if (gender.equalsIgnoreCase("F"))
                    mGender = 3;
                else if (gender.equalsIgnoreCase("NB"))
                    mGender = 4;
            }
            // Smoker - set to No as default
            String smoke = travelCriteriaJSONObject.optString("travelSmoker", null);
            if (smoke == null)
                smoke = travelCriteriaJSONObject.optString("smoke", null);
            // Same two-key lookup; a missing or unrecognized value gives 2, the same code as "N",
            // while "YN" gives 1.
            mSmoke = 2;
            if (smoke != null) {
                if (smoke.equalsIgnoreCase("N"))
                    mSmoke = 2;
                else if (smoke.equalsIgnoreCase("Y"))
                    mSmoke = 3;
                else if (smoke.equalsIgnoreCase("YN"))
                    mSmoke = 1;
            }
            // rideshare, transit and carpooling_vehicle default to true, and carpooling_role
            // defaults to 1, when their keys are missing.
            mRideshare = travelCriteriaJSONObject.optBoolean("rideshare", true);
            // "biking" takes precedence over "bike", and "walking" over "walk"; because has() has
            // already confirmed the key, the true fallback applies only when its value can't be
            // read as a boolean.
            if (travelCriteriaJSONObject.has("biking")) {
                mBike = travelCriteriaJSONObject.optBoolean("biking", true);
            } else if (travelCriteriaJSONObject.has("bike")) {
                mBike = travelCriteriaJSONObject.optBoolean("bike", true);
            }
            if (travelCriteriaJSONObject.has("walking")) {
                mWalk = travelCriteriaJSONObject.optBoolean("walking", true);
            } else if (travelCriteriaJSONObject.has("walk")) {
                mWalk = travelCriteriaJSONObject.optBoolean("walk", true);
            }
            mTransit = travelCriteriaJSONObject.optBoolean("transit", true);
            mCarpoolingRole = travelCriteriaJSONObject.optInt("carpooling_role", 1);
            mCarpoolingVehicle = travelCriteriaJSONObject.optBoolean("carpooling_vehicle", true);
        }
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int gender) {
        mGender = gender;
    }

    public int getSmoke() {
        return mSmoke;
    }

    public void setSmoke(int smoke) {
        mSmoke = smoke;
    }

    public boolean isRideshare() {
        return mRideshare;
    }

    public void setRideshare(boolean rideshare) {
        mRideshare = rideshare;
    }

    public boolean isBike() {
        return mBike;
    }

    public void setBike(boolean bike) {
        mBike = bike;
    }

    public boolean isWalk() {
        return mWalk;
    }

    public void setWalk(boolean walk) {
        mWalk = walk;
    }

    public boolean isTransit() {
        return mTransit;
    }

    public void setTransit(boolean transit) {
        mTransit = transit;
    }

    public int getCarpoolingRole() {
        return mCarpoolingRole;
    }

    public void setCarpoolingRole(int carpoolingRole) {
        mCarpoolingRole = carpoolingRole;
    }

    public boolean isCarpoolingVehicle() {
        return mCarpoolingVehicle;
    }

    public void setCarpoolingVehicle(boolean carpoolingVehicle) {
        mCarpoolingVehicle = carpoolingVehicle;
    }

}
