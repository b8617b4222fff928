/*
 * Holds one trip as shown to the user: its id, origin and destination, an optional stop list,
 * date, mode, points and profile links. It is filled from a server JSON object or copied from
 * another listing. saveTripListingFromJSONObject updates fields key by key, so a partial object
 * leaves the other fields as they were. The label, route text and icon are worked out from the
 * mode number on first request. They are cached in transient fields, which are not serialized and
 * so are rebuilt after the object is read back.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.peldaria.qummute.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class TripListing implements Serializable {

    private int mTripId;
    private Location mOrigin;
    private Location mDestination;
    private List<Location> mLocations;
    private Date mDate;
    private int mTimeZoneId;
    private int mMode;
    private int mPoints;
    private boolean mCommute;
    private int mTripProfileId;
    private int mMultiModeId;

    /**
     * These caches are left out of serialization because Drawable does not implement Serializable.
     * After deserialization they are null, and the getters rebuild them on the next call.
     */
    private transient String mTypeDecription;
    private transient String mRouteDescription;
    private transient Drawable mIcon;

    public TripListing() {
        init();
    }

    public TripListing(Context context, JSONObject data) {
        // init must run before parsing, because the parser calls setName on mOrigin and
        // mDestination without checking them for null.
        init();

        saveTripListingFromJSONObject(context, data);

    }

    /**
     * A null listing leaves a blank one with empty endpoints. The stop list is copied into a new
     * ArrayList, so adding or removing stops on one listing does not change the other. The
     * Location objects inside that list are still shared, and so is the Date object.
     */
    public TripListing(TripListing listing) {
        init();

        if (listing != null) {
            mTripId = listing.getTripId();
            mOrigin = new Location(listing.getOrigin());
            mDestination = new Location(listing.getDestination());
            mLocations = listing.getLocations() != null ? new ArrayList<>(listing.getLocations()) : null;
            mDate = listing.getDate();
            mTimeZoneId = listing.getTimeZoneId();
            mMode = listing.getMode();
            mPoints = listing.getPoints();
            mCommute = listing.isCommute();
            mTripProfileId = listing.getTripProfileId();
            mMultiModeId = listing.getMultiModeId();
        }

    }

    /**
     * Gives every constructor non-null endpoint objects, which getRouteDescription and the parser
     * dereference directly.
     */
    private void init() {
        mOrigin = new Location();
        mDestination = new Location();
    }

    /**
     * Copies each recognised key from data into its field. A key that is absent leaves its field
     * untouched, and a null data does nothing. optInt returns 0 when a value is present but not
     * numeric, so "id":"abc" sets mTripId to 0.
     */
    public void saveTripListingFromJSONObject(Context context, JSONObject data) {

        if (data != null) {

            if (data.has("id"))
                mTripId = data.optInt("id", 0);

            if (data.has("origin")) {
                // A null or empty name is skipped, so an existing name is kept rather than
                // blanked.
                String origin = WebService.optString(data, "origin");
                if (origin != null && origin.length() > 0)
                    mOrigin.setName(origin);
            }

            if (data.has("destination")) {
                String destination = WebService.optString(data, "destination");
                if (destination != null && destination.length() > 0)
                    mDestination.setName(destination);
            }

            // The date is read as epoch milliseconds, and 0 or negative values are ignored. It is
            // shifted by Calendar.dateWithTimeZoneOffset using the time zone id from
            // User.get(context), not the "timezone" value read below.
            if (data.has("date")) {
                long date = data.optLong("date", 0);
                if (date > 0) {
                    Calendar calendar = Calendar.get();
                    mDate = calendar.dateWithTimeZoneOffset(new Date(date), User.get(context).getTimeZoneId());
                }
            }

            if (data.has("timezone"))
                mTimeZoneId = data.optInt("timezone", 0);

            if (data.has("mode"))
                mMode = data.optInt("mode", 0);

            if (data.has("points"))
                mPoints = data.optInt("points", 0);

            if (data.has("commuting"))
                mCommute = data.optBoolean("commuting", false);

            if (data.has("profileId"))
                mTripProfileId = data.optInt("profileId", 0);

            if (data.has("rideMultiModeId"))
                mMultiModeId = data.optInt("rideMultiModeId", 0);

        }

    }

    public int getTripId() {
        return mTripId;
    }

    public void setTripId(int tripId) {
        mTripId = tripId;
    }

    public Location getOrigin() {
        return mOrigin;
    }

    public void setOrigin(Location origin) {
        mOrigin = origin;
    }

    public Location getDestination() {
        return mDestination;
    }

    public void setDestination(Location destination) {
        mDestination = destination;
    }

    public List<Location> getLocations() {
        return mLocations;
    }

    public void setLocations(List<Location> locations) {
        mLocations = locations;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public int getTimeZoneId() {
        return mTimeZoneId;
    }

    public void setTimeZoneId(int timeZoneId) {
        mTimeZoneId = timeZoneId;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public int getPoints() {
        return mPoints;
    }

    public void setPoints(int points) {
        mPoints = points;
    }

    public boolean isCommute() {
        return mCommute;
    }

    public void setCommute(boolean commute) {
        mCommute = commute;
    }

    public int getTripProfileId() {
        return mTripProfileId;
    }

    public void setTripProfileId(int tripProfileId) {
        mTripProfileId = tripProfileId;
    }

    public int getMultiModeId() {
        return mMultiModeId;
    }

    public void setMultiModeId(int multiModeId) {
        mMultiModeId = multiModeId;
    }

    /**
     * Maps the mode to a label once and caches it; for example, mode 6 gives "Biking". A mode with
     * no case, such as 0 or 9, leaves the cache null, so null is returned and the switch runs
     * again on the next call. A cached label stays even if setMode later changes the mode, until
     * setTypeDecription replaces it.
     */
    public String getTypeDecription() {
        if (mTypeDecription == null) {

            switch (getMode()) {
                case 4:
                    mTypeDecription = "Ridesharing (you drove)";
                    break;
                case 5:
                    mTypeDecription = "Ridesharing (you rode)";
                    break;
                case 6:
                    mTypeDecription = "Biking";
                    break;
                case 7:
                    mTypeDecription = "Walking";
                    break;
                case 8:
                    mTypeDecription = "Telecommute";
                    break;
                case 12:
                    mTypeDecription = "Compressed work week";
                    break;
                case 13:
                    mTypeDecription = "Transit trip";
                    break;
                case 14:
                    mTypeDecription = "Multi-mode trip";
                    break;
                case 15:
                    mTypeDecription = "Brown bag lunch";
                    break;
                case 16:
                    mTypeDecription = "Driving alone";
                    break;
                case 17:
                    mTypeDecription = "Scooter trip";
                    break;
            }

        }
        return mTypeDecription;
    }

    public void setTypeDecription(String typeDecription) {
        mTypeDecription = typeDecription;
    }

    /**
     * Travel modes 4 to 7, 13, 14, 16 and 17 join the origin and destination names with a right
     * arrow, giving for example "Home → Office". If either name is null or empty, nothing is
     * cached and null is returned until both are set. Modes 8, 12 and 15 use a fixed label, and
     * any other mode gives null.
     */
    public String getRouteDescription() {
        if (mRouteDescription == null) {

            switch (getMode()) {
                case 4:
                case 5:
                case 6:
                case 7:
                case 13:
                case 14:
                case 16:
                case 17:
                    if (mOrigin.getName() != null && mOrigin.getName().length() > 0 && mDestination.getName() != null && mDestination.getName().length() > 0) {
                        mRouteDescription = mOrigin.getName() + " \u2192 " + mDestination.getName();
                    }
                    break;
                case 8:
                    mRouteDescription = "Telecommute";
                    break;
                case 12:
                    mRouteDescription = "Compressed work week";
                    break;
                case 15:
                    mRouteDescription = "Brown bag lunch";
                    break;
            }
        }
        return mRouteDescription;
    }

    public void setRouteDescription(String routeDescription) {
        mRouteDescription = routeDescription;
    }

    /**
     * Loads the mode's drawable from the application's resources on the first call and caches it
     * on this listing. After that, context is not used. Unknown modes leave the cache null, so
     * they return null and are looked up again on every call.
     */
    public Drawable getIcon(Context context) {
        if (mIcon == null) {
            switch (getMode()) {
                case 4:
                    mIcon = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_trip_carpool);
                    break;
                case 5:
                    mIcon = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_trip_passenger);
                    break;
                case 6:
                    mIcon = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_trip_bike);
                    break;
                case 7:
                    mIcon = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_trip_walk);
                    break;
                case 8:
                    mIcon = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_trip_telecommute);
                    break;
                case 12:
                    mIcon = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_trip_comp_work_week);
                    break;
                case 13:
                    mIcon = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_trip_transit);
                    break;
                case 14:
                    mIcon = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_trip_multimode);
                    break;
                case 15:
                    mIcon = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_trip_brown_bag);
                    break;
                case 16:
                    mIcon = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_trip_drive_alone);
                    break;
                case 17:
                    mIcon = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_trip_scooter);
                    break;
            }
        }
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

}
