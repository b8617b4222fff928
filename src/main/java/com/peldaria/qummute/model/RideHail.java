package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * This class represents all ride-hailing data associated with one of the stations.
 */

public class RideHail implements Serializable {
    private boolean mAvailable; // is the ride-hail service available at this location
    private int mCount; // how many cars are available at this location
    private String mClientId; // client id for the ride-hail
    private String mProductId; // product type id for the ride-hail at this location

    public RideHail() {
        // default constructor
    }

    public RideHail(JSONObject object) {
        this.saveRideHailFromJSONObject(object);
    }

    public RideHail(RideHail rideHail) {
        if (rideHail != null) {
            mAvailable = rideHail.isAvailable();
            mCount = rideHail.getCount();
            mClientId = rideHail.getClientId();
            mProductId = rideHail.getProductId();
        }
    }

    // method designed to store ride-hail data from a json object
    public void saveRideHailFromJSONObject(JSONObject jsonObject) {
        if (jsonObject != null) {
            mAvailable = jsonObject.optBoolean("available", false);
            mCount = jsonObject.optInt("count", 0);
            mClientId = WebService.optString(jsonObject, "client_id");
            mProductId = WebService.optString(jsonObject, "product_id");
        }
    }

    public boolean isEqualToRideHail(RideHail rideHail) {
        boolean isEqual = true;

        if (mAvailable != rideHail.isAvailable() ||
                mCount != rideHail.getCount())
            isEqual = false;

        // null-safe string check for client id
        if (!(mClientId == null && rideHail.getClientId() == null) &&
                !(mClientId != null && rideHail.getClientId() != null && mClientId.equals(rideHail.getClientId())))
            isEqual = false;

        // null-safe string check for product id
        if (!(mProductId == null && rideHail.getProductId() == null) &&
                !(mProductId != null && rideHail.getProductId() != null && mProductId.equals(rideHail.getProductId())))
            isEqual = false;

        return isEqual;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public void setAvailable(boolean available) {
        this.mAvailable = available;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        this.mCount = count;
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        this.mClientId = clientId;
    }

    public String getProductId() {
        return mProductId;
    }

    public void setProductId(String productId) {
        this.mProductId = productId;
    }
}
