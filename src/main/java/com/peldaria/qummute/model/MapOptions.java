/*
 * Holds the map display settings, namely four kinds of special location layers, traffic and the
 * map type, and records in mOptionsChanged whether any setter actually changed a value. A screen
 * can copy an instance with the copy constructor, edit the copy, then compare the two with
 * isEqualToMapOptions or read isOptionsChanged, and clear the flag with setOptionsChanged(false).
 * The map type holds GoogleMap MAP_TYPE constants, with normal as the default. The class
 * implements Serializable, so instances can be written with Java serialization.
 */
package com.peldaria.qummute.model;

import com.google.android.gms.maps.GoogleMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MapOptions implements Serializable {

    private boolean             mParkRideLots;
    private boolean             mBikeShareLocations;
    private boolean             mCarShareLocations;
    private boolean             mEVChargingLocations;
    private boolean             mTraffic;
    private int                 mMapType;
    /**
     * Set by setters only when a value really changes; it is cleared only by resetOptions or
     * setOptionsChanged.
     */
    private boolean             mOptionsChanged;

    /**
     * A null source gives the defaults; otherwise the changed flag is copied too, not only the
     * settings.
     */
    public MapOptions(MapOptions mapOptions) {
        if (mapOptions != null) {
            mParkRideLots = mapOptions.isParkRideLots();
            mBikeShareLocations = mapOptions.isBikeShareLocations();
            mCarShareLocations = mapOptions.isCarShareLocations();
            mEVChargingLocations = mapOptions.isEVChargingLocations();
            mTraffic = mapOptions.isTraffic();
            mMapType = mapOptions.getMapType();
            mOptionsChanged = mapOptions.isOptionsChanged();
        } else {
            resetOptions();
        }
    }
    public MapOptions() {
        resetOptions();
    }

    /**
     * Resetting clears the changed flag instead of setting it, even when the old values differed
     * from the defaults.
     */
    public void resetOptions() {
        mParkRideLots = false;
        mBikeShareLocations = false;
        mCarShareLocations = false;
        mEVChargingLocations = false;
        mTraffic = false;
        mMapType = GoogleMap.MAP_TYPE_NORMAL;
        mOptionsChanged = false;
    }

    // Do we have special locations on that need to be loaded
    public boolean specialLocationsOn() {
        // Traffic and map type are not counted here.
        return (mParkRideLots || mBikeShareLocations || mCarShareLocations || mEVChargingLocations);
    }
    /**
     * Example: park-and-ride, bike share and car share on, EV off gives "There are too many
     * park-n-ride lots, bike share and car share locations to display for this view." followed by
     * the "selecting fewer options" hint.
     */
    public String tooManyLocationsMessage() {
        StringBuilder infoMessage = new StringBuilder();
        List<String> featureOptions = new ArrayList<>();
        String extraInfo = "";
        if (mParkRideLots) featureOptions.add("park-n-ride lots");
        // " locations" is added only to whichever of the bike, car and EV items comes last, so it
        // appears once at the end of the list.
        if (mBikeShareLocations) featureOptions.add("bike share" + (mCarShareLocations || mEVChargingLocations ? "" : " locations"));
        if (mCarShareLocations) featureOptions.add("car share" + (mEVChargingLocations ? "" : " locations"));
        if (mEVChargingLocations) featureOptions.add("EV charging locations");

        if (featureOptions.size() > 1) {
            extraInfo = "Try zooming in closer or selecting fewer options.";
            for (int i = 0; i < featureOptions.size(); i++) {
                infoMessage.append(featureOptions.get(i));
                if (i < featureOptions.size() - 1) {
                    // With three items, i=0 appends ", " and i=1 appends " and ", since 1+1 equals
                    // the last index 2.
                    infoMessage.append((i + 1 == featureOptions.size() - 1 ? " and " : ", "));
                }
            }
        } else if (featureOptions.size() == 1) {
            extraInfo = "Try zooming in closer or changing options.";
            infoMessage.append(featureOptions.get(0));
        }
        // With no special options on, the list and hint are empty and the message names no
        // feature.
        return ("There are too many " + infoMessage.toString() + " to display for this view.\n\n" + extraInfo);
    }
    /**
     * The argument must not be null; the changed flag is left out, so two instances with the same
     * settings compare equal whatever their history.
     */
    public boolean isEqualToMapOptions(MapOptions mapOptions) {
        return (mParkRideLots == mapOptions.isParkRideLots() &&
                mBikeShareLocations == mapOptions.isBikeShareLocations() &&
                mCarShareLocations == mapOptions.isCarShareLocations() &&
                mEVChargingLocations == mapOptions.isEVChargingLocations() &&
                mTraffic == mapOptions.isTraffic() &&
                mMapType == mapOptions.getMapType());
    }

    public boolean isParkRideLots() {
        return mParkRideLots;
    }
    /**
     * Each setter marks a change only when the new value differs, so setting the same value again
     * leaves the flag alone.
     */
    public void setParkRideLots(boolean parkRideLots) {
        if (parkRideLots != mParkRideLots) {
            mParkRideLots = parkRideLots;
            mOptionsChanged = true;
        }
    }

    public boolean isBikeShareLocations() {
        return mBikeShareLocations;
    }
    public void setBikeShareLocations(boolean bikeShareLocations) {
        if (bikeShareLocations != mBikeShareLocations) {
            mBikeShareLocations = bikeShareLocations;
            mOptionsChanged = true;
        }
    }

    public boolean isCarShareLocations() {
        return mCarShareLocations;
    }
    public void setCarShareLocations(boolean carShareLocations) {
        if (carShareLocations != mCarShareLocations) {
            mCarShareLocations = carShareLocations;
            mOptionsChanged = true;
        }
        mCarShareLocations = carShareLocations;
    }

    public boolean isEVChargingLocations() {
        return mEVChargingLocations;
    }
    public void setEVChargingLocations(boolean EVChargingLocations) {
        if (EVChargingLocations != mEVChargingLocations) {
            mEVChargingLocations = EVChargingLocations;
            mOptionsChanged = true;
        }
    }

    public boolean isTraffic() {
        return mTraffic;
    }
    public void setTraffic(boolean traffic) {
        if (traffic != mTraffic) {
            mTraffic = traffic;
            mOptionsChanged = true;
        }
    }

    public int getMapType() {
        return mMapType;
    }
    /**
     * Any different int marks a change; the value is not checked against the GoogleMap constants.
     */
    public void setMapType(int mapType) {
        if (mapType != mMapType) {
            mMapType = mapType;
            mOptionsChanged = true;
        }
    }

    public boolean isOptionsChanged() {
        return mOptionsChanged;
    }
    /**
     * Together with resetOptions, this is how the flag is cleared after a change has been handled.
     */
    public void setOptionsChanged(boolean optionsChanged) {
        mOptionsChanged = optionsChanged;
    }
}
