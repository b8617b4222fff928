/*
 * Models one vanpool stop as a Location plus leave and return times read from the server's stop
 * JSON. Vanpool builds one per element of its "stops" array; the inherited
 * saveLocationFromJSONObject fills the location part.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

public class VanpoolStop extends Location implements Serializable {
    private int mLeaveTimeInMinutes;
    private int mReturnTimeInMinutes;

    public VanpoolStop() {

    }

    public VanpoolStop(JSONObject jsonObject) {
        saveVanpoolStopFromJSONObject(jsonObject);
    }

    public void saveVanpoolStopFromJSONObject(JSONObject jsonObject) {
        if (jsonObject != null) {
            // Unlike Vanpool's merge, each call overwrites both times, and an absent or
            // non-numeric "inTime" or "returnTime" becomes -1.
            mLeaveTimeInMinutes = jsonObject.optInt("inTime", -1);
            mReturnTimeInMinutes = jsonObject.optInt("returnTime", -1);

            saveLocationFromJSONObject(jsonObject);
        }
    }

    public int getLeaveTimeInMinutes() {
        return mLeaveTimeInMinutes;
    }

    public void setLeaveTimeInMinutes(int leaveTimeInMinutes) {
        mLeaveTimeInMinutes = leaveTimeInMinutes;
    }

    public int getReturnTimeInMinutes() {
        return mReturnTimeInMinutes;
    }

    public void setReturnTimeInMinutes(int returnTimeInMinutes) {
        mReturnTimeInMinutes = returnTimeInMinutes;
    }
}
