package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

// A compressed work week: type 440 (40 hours in 4 days) or 980 (80 hours in 9 days over two weeks),
// and the day off (0 = Sunday; 7 - 13 for the second week of a 980)
public class CompressedWorkWeek implements Serializable {
    private int mType;
    private int mDay = -1;

    public CompressedWorkWeek() {
    }

    public CompressedWorkWeek(JSONObject data) {
        if (data != null) {
            mType = data.optInt("type", 0);
            mDay = data.optInt("day", -1);
        }
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getDay() {
        return mDay;
    }

    public void setDay(int day) {
        mDay = day;
    }
}
