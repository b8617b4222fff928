/*
 * Holds the trip count, miles and calories for one travel mode, filled from one JSON object of the
 * trips summary response.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

public class TripsModeSummary implements Serializable {
    private int mMode;
    private int mTrips;
    private int mMiles;
    private int mCalories;


    public TripsModeSummary(){
    }

    public TripsModeSummary(JSONObject json){
        saveTripsModeSummaryFromJSONObject(json);
    }

    /**
     * A field changes only when its key is present, so missing keys keep the earlier value (0 for
     * a new object); a null object changes nothing.
     */
    public void saveTripsModeSummaryFromJSONObject(JSONObject json) {
        if (json != null) {
            if (json.has("mode")) {
                mMode = json.optInt("mode", 0);
            }
            if (json.has("trips")) {
                mTrips = json.optInt("trips", 0);
            }
            if (json.has("miles")) {
                // Miles and calories arrive as decimals and are rounded to the nearest whole
                // number: 12.5 becomes 13, 12.4 becomes 12.
                mMiles = (int) Math.round(json.optDouble("miles", 0));
            }
            if (json.has("calories")) {
                mCalories = (int) Math.round(json.optDouble("calories", 0));
            }
        }
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mMode) {
        this.mMode = mMode;
    }

    public int getTrips() {
        return mTrips;
    }

    public void setTrips(int mTrips) {
        this.mTrips = mTrips;
    }

    public int getMiles() {
        return mMiles;
    }

    public void setMiles(int mMiles) {
        this.mMiles = mMiles;
    }

    public int getCalories() {
        return mCalories;
    }

    public void setCalories(int mCalories) {
        this.mCalories = mCalories;
    }
}
