/*
 * Models a vehicle parsed from a JSON object, with plain getters and setters.
 * saveVehicleFromJSONObject overwrites every field on each call rather than merging, so an absent
 * key resets its field to null, -1 or false.
 */
package com.peldaria.qummute.model;

import org.json.JSONObject;

public class Vehicle {
    private String mColor;
    private String mName;
    private int mEpaId;
    private int mVehicleId;
    private String mMake;
    private String mModel;
    private float mMPG;
    private boolean mPrimary;
    private int mYear;

    public Vehicle() {

    }

    public Vehicle(JSONObject jsonObject) {
        saveVehicleFromJSONObject(jsonObject);
    }

    /**
     * A null argument leaves every field unchanged; otherwise all nine fields are rewritten in one
     * pass.
     */
    public void saveVehicleFromJSONObject(JSONObject jsonObject) {
        if (jsonObject != null) {
            // The null fallback means an absent string key yields null rather than an empty
            // string.
            mColor = jsonObject.optString("color", null);
            // The vehicle name comes from the JSON "description" key, not a "name" key.
            mName = jsonObject.optString("description", null);
            // -1 marks a missing or non-numeric value for the EPA id, vehicle id, mpg and year
            // alike.
            mEpaId = jsonObject.optInt("epa_id", -1);
            mVehicleId = jsonObject.optInt("id", -1);
            mMake = jsonObject.optString("make", null);
            mModel = jsonObject.optString("model", null);
            // Read with optInt and then widened to float, so mMPG always holds a whole number
            // after parsing, for example 27.0 for a JSON 27; setMPG can store any float.
            mMPG = jsonObject.optInt("mpg", -1);
            mPrimary = jsonObject.optBoolean("primary", false);
            mYear = jsonObject.optInt("year", -1);
        }
    }

    public String getColor() {
        return mColor;
    }

    public void setColor(String color) {
        mColor = color;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getEpaId() {
        return mEpaId;
    }

    public void setEpaId(int epaId) {
        mEpaId = epaId;
    }

    public int getVehicleId() {
        return mVehicleId;
    }

    public void setVehicleId(int vehicleId) {
        mVehicleId = vehicleId;
    }

    public String getMake() {
        return mMake;
    }

    public void setMake(String make) {
        mMake = make;
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String model) {
        mModel = model;
    }

    public float getMPG() {
        return mMPG;
    }

    public void setMPG(float MPG) {
        mMPG = MPG;
    }

    public boolean isPrimary() {
        return mPrimary;
    }

    public void setPrimary(boolean primary) {
        mPrimary = primary;
    }

    public int getYear() {
        return mYear;
    }

    public void setYear(int year) {
        mYear = year;
    }
}
