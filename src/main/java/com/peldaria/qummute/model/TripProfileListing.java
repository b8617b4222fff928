/*
 * A serializable summary of one trip profile, holding its id, name and mode as read from one entry
 * of the trip profile list.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

public class TripProfileListing implements Serializable {

    private int mTripProfileId;
    private String mName;
    private int mMode;

    public TripProfileListing(JSONObject data) {
        saveTripProfileListingFromJSONObject(data);
    }

    public void saveTripProfileListingFromJSONObject(JSONObject data) {

        // Each field is set only when its key is present, so on a new object a missing id or mode
        // stays 0 and a missing name stays null.
        if (data != null) {

            if (data.has("id"))
                mTripProfileId = data.optInt("id", 0);

            if (data.has("name"))
                mName = WebService.optString(data, "name");

            if (data.has("mode"))
                mMode = data.optInt("mode", 0);

        }

    }

    public int getTripProfileId() {
        return mTripProfileId;
    }

    public String getName() {
        return mName;
    }

    public int getMode() {
        return mMode;
    }

}
