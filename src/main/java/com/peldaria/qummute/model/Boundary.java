/*
 * Holds a pair of latitude/longitude boxes around a point, an inner box and an outer box, stored
 * as plain doubles so that Serializable writes only those values. The radius constructor derives
 * both boxes from the coordinate helpers, and the copy constructor duplicates an existing
 * boundary. The LatLng getters build new objects from the stored doubles on every call.
 */
package com.peldaria.qummute.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class Boundary implements Serializable {

    private double mNortheastLat;
    private double mNortheastLng;
    private double mSouthwestLat;
    private double mSouthwestLng;
    private double mNortheastOuterLat;
    private double mNortheastOuterLng;
    private double mSouthwestOuterLat;
    private double mSouthwestOuterLng;

    private transient LatLng mNortheast;
    private transient LatLng mSouthwest;
    private transient LatLng mNortheastOuter;
    private transient LatLng mSouthwestOuter;

    public Boundary() {
        super();
    }

    /**
     * The inner box uses rangeX, which is about 707.1 for a radius of 1000, and the outer box uses
     * the full radius. Units follow the Coordinates helpers.
     */
    public Boundary(LatLng coordinates, double radius) {
        super();

        // Half the side length of the square inscribed in a circle of this radius (radius / sqrt(2)).
        double rangeX = (Math.sqrt(2 * (radius * radius))) / 2;

        // Each span is halved so that one half is added for the northeast corner and the other
        // subtracted for the southwest corner, which keeps the centre point in the middle of both
        // boxes.
        double spanLat = Coordinates.latitudeSpanForCoordinateAndRadius(coordinates, rangeX) / 2;
        double spanLng = Coordinates.longitudeSpanForCoordinateAndRadius(coordinates, rangeX) / 2;
        mNortheastLat = (coordinates.latitude + spanLat);
        mNortheastLng = (coordinates.longitude + spanLng);
        mSouthwestLat = (coordinates.latitude - spanLat);
        mSouthwestLng = (coordinates.longitude - spanLng);

        spanLat = Coordinates.latitudeSpanForCoordinateAndRadius(coordinates, radius) / 2;
        spanLng = Coordinates.longitudeSpanForCoordinateAndRadius(coordinates, radius) / 2;
        mNortheastOuterLat = (coordinates.latitude + spanLat);
        mNortheastOuterLng = (coordinates.longitude + spanLng);
        mSouthwestOuterLat = (coordinates.latitude - spanLat);
        mSouthwestOuterLng = (coordinates.longitude - spanLng);
    }

    /**
     * A null source leaves all eight values at 0.
     */
    public Boundary(Boundary boundary) {
        super();
        if (boundary != null) {
            this.mNortheastLat = boundary.getNortheastLat();
            this.mNortheastLng = boundary.getNortheastLng();
            this.mSouthwestLat = boundary.getSouthwestLat();
            this.mSouthwestLng = boundary.getSouthwestLng();

            this.mNortheastOuterLat = boundary.getNortheastOuterLat();
            this.mNortheastOuterLng = boundary.getNortheastOuterLng();
            this.mSouthwestOuterLat = boundary.getSouthwestOuterLat();
            this.mSouthwestOuterLng = boundary.getSouthwestOuterLng();
        }
    }

    /**
     * Compares all eight stored doubles with exact ==, with no tolerance; the argument must not be
     * null.
     */
    public boolean isEqualToBoundary(Boundary boundary) {
        if (mNortheastLat == boundary.getNortheastLat()
                && mNortheastLng == boundary.getNortheastLng()
                && mSouthwestLat == boundary.getSouthwestLat()
                && mSouthwestLng == boundary.getSouthwestLng()

                && mNortheastOuterLat == boundary.getNortheastOuterLat()
                && mNortheastOuterLng == boundary.getNortheastOuterLng()
                && mSouthwestOuterLat == boundary.getSouthwestOuterLat()
                && mSouthwestOuterLng == boundary.getSouthwestOuterLng()) {
            return true;
        }
        return false;
    }

    public double getNortheastLat() {
        return mNortheastLat;
    }

    public void setNortheastLat(double northeastLat) {
        this.mNortheastLat = northeastLat;
    }

    public double getNortheastLng() {
        return mNortheastLng;
    }

    public void setNortheastLng(double northeastLng) {
        this.mNortheastLng = northeastLng;
    }

    public double getSouthwestLat() {
        return mSouthwestLat;
    }

    public void setSouthwestLat(double southwestLat) {
        this.mSouthwestLat = southwestLat;
    }

    public double getSouthwestLng() {
        return mSouthwestLng;
    }

    public void setSouthwestLng(double southwestLng) {
        this.mSouthwestLng = southwestLng;
    }

    public double getNortheastOuterLat() {
        return mNortheastOuterLat;
    }

    public void setNortheastOuterLat(double northeastOuterLat) {
        this.mNortheastOuterLat = northeastOuterLat;
    }

    public double getNortheastOuterLng() {
        return mNortheastOuterLng;
    }

    public void setNortheastOuterLng(double northeastOuterLng) {
        this.mNortheastOuterLng = northeastOuterLng;
    }

    public double getSouthwestOuterLat() {
        return mSouthwestOuterLat;
    }

    public void setSouthwestOuterLat(double southwestOuterLat) {
        this.mSouthwestOuterLat = southwestOuterLat;
    }

    public double getSouthwestOuterLng() {
        return mSouthwestOuterLng;
    }

    public void setSouthwestOuterLng(double southwestOuterLng) {
        this.mSouthwestOuterLng = southwestOuterLng;
    }

    /**
     * A new LatLng is built on each call, so a change made through the setters shows up at once in
     * the next result.
     */
    public LatLng getNortheast() {
        return new LatLng(mNortheastLat, mNortheastLng);
    }

    public LatLng getSouthwest() {
        return new LatLng(mSouthwestLat, mSouthwestLng);
    }

    public LatLng getNortheastOuter() {
        return new LatLng(mNortheastOuterLat, mNortheastOuterLng);
    }

    public LatLng getSouthwestOuter() {
        return new LatLng(mSouthwestOuterLat, mSouthwestOuterLng);
    }

}
