package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Frequency implements Serializable {

    private int mCount;         // how many times the reward may be redeemed
    private String mPeriod;     // in this period (e.g. "day", "week", "month")

    public Frequency() {
    }

    public Frequency(JSONObject jsonObject) {
        saveFrequencyFromJSONObject(jsonObject);
    }

    public void saveFrequencyFromJSONObject(JSONObject jsonObject) {
        if (jsonObject != null) {
            mCount = jsonObject.optInt("count", 0);
            mPeriod = WebService.optString(jsonObject, "period");
        }
    }
}
