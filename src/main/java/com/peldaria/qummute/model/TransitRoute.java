/*
 * Holds one transit route's distance, expected travel time, link and fare as a Serializable value
 * object, with a null-tolerant copy constructor and a field-by-field equality check; it does no
 * parsing or validation of its own.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;

public class TransitRoute
        implements Serializable {

    private double mDistance;
    private long mExpectedTravelTime;
    private String mUrlString;
    private double mFareAmount;
    private String mFareString;

    public TransitRoute() {
    }

    /**
     * A null source leaves every field at its default (0 or null) instead of throwing, so this
     * behaves like the empty constructor.
     */
    public TransitRoute(TransitRoute transitRoute) {
        if (transitRoute != null) {
            mDistance = transitRoute.getDistance();
            mExpectedTravelTime = transitRoute.getExpectedTravelTime();
            mUrlString = transitRoute.getUrlString();
            mFareAmount = transitRoute.getFareAmount();
            mFareString = transitRoute.getFareString();
        }
    }

    /**
     * The argument must be non-null because its getters are called directly; numbers are compared
     * exactly with ==, and the two strings match only when both are null or both are equal, so
     * null versus "" counts as different.
     */
    public boolean isEqualToTransitRoute(TransitRoute transitRoute) {
        return mDistance == transitRoute.getDistance()
                && mExpectedTravelTime == transitRoute.getExpectedTravelTime()
                && ((mUrlString == null && transitRoute.getUrlString() == null)
                    || (mUrlString != null && transitRoute.getUrlString() != null && mUrlString.equals(transitRoute.getUrlString())))
                        && mFareAmount == transitRoute.getFareAmount()
                        && ((mFareString == null && transitRoute.getFareString() == null)
                            || (mFareString != null && transitRoute.getFareString() != null && mFareString.equals(transitRoute.getFareString())));
    }

    public double getDistance() {
        return mDistance;
    }

    public void setDistance(double distance) {
        mDistance = distance;
    }

    public long getExpectedTravelTime() {
        return mExpectedTravelTime;
    }

    public void setExpectedTravelTime(long expectedTravelTime) {
        mExpectedTravelTime = expectedTravelTime;
    }

    public String getUrlString() {
        return mUrlString;
    }

    public void setUrlString(String urlString) {
        mUrlString = urlString;
    }

    public double getFareAmount() {
        return mFareAmount;
    }

    public void setFareAmount(double fareAmount) {
        mFareAmount = fareAmount;
    }

    public String getFareString() {
        return mFareString;
    }

    public void setFareString(String fareString) {
        mFareString = fareString;
    }

}
