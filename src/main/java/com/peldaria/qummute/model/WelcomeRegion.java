/*
 * Holds one participating region parsed from a JSON object: its id, name, map center and zoom,
 * lists of event and reward ids, a launch date, and a block of aggregate results such as member
 * count, trip counts by mode and savings figures. The JSON constructor hands off to
 * saveWelcomeRegionFromJSONObject, which can also be called again on an existing instance to
 * overwrite it. Any section missing from the JSON leaves its fields as they were. The remaining
 * methods are plain getters and setters over the same fields, so the state can also be built or
 * edited by hand.
 */
package com.peldaria.qummute.model;

import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeRegion {

    private int             mRegionId;
    private String          mName;
    private LatLng          mMapCenter;
    private int             mMapZoom;
    /**
     * Ids read from the "events" array; null until a JSON object carrying that array is parsed or
     * setEvents is called.
     */
    private List<Integer>   mEvents;
    private List<Integer>   mRewards;
    /**
     * Parsed from a month/day/two-digit-year string in the JSON; null when absent or unparseable.
     */
    private Date            mLaunchDate;
    /**
     * Built from a millisecond timestamp inside the "results" object, so it is only set when that
     * object holds a positive "start".
     */
    private Date            mStartDate;
    private int             mMembers;
    private int             mRewardsRedeemed;
    private int             mGreenerTrips;
    private int             mSharedRides;
    private int             mTransitTrips;
    private int             mBikeTrips;
    private int             mWalkTrips;
    private int             mTelecommutes;
    private int             mCompressedWorkWeeks;
    private int             mMilesNotDriven;
    private int             mGallonsGasSaved;
    private int             mMoneySaved;
    private int             mTonOfEmissionsPrevented;
    private int             mCaloriesBurned;


    /**
     * Leaves every field at its Java default, so the region id is 0 here rather than the -1 that
     * parsing uses for a missing id.
     */
    public WelcomeRegion() {

    }


    /**
     * A null argument is accepted and yields the same all-default state as the empty constructor.
     */
    public WelcomeRegion(JSONObject json) {
        saveWelcomeRegionFromJSONObject(json);
    }


    /**
     * Overwrites fields from the given JSON; a null argument changes nothing.
     */
    public void saveWelcomeRegionFromJSONObject(JSONObject json) {

        if (json != null) {
            // A missing or non-numeric "id" becomes -1, e.g. {"name":"X"} gives region id -1.
            mRegionId = json.optInt("id", -1);
            mName = WebService.optString(json, "name");
            // Each coordinate falls back to 0 on its own, so a JSON with only "lat" yields a
            // center at that latitude on longitude 0.
            mMapCenter = new LatLng(json.optDouble("lat", 0), json.optDouble("lng", 0));
            mMapZoom = json.optInt("zoom", 0);

            JSONArray eventsJson = json.optJSONArray("events");

            // When the array is absent, the previous list, if any, is kept as it is rather than
            // emptied.
            if (eventsJson != null) {
                // An existing list is reused and cleared, so a reparse replaces its contents and
                // anyone holding the list from getEvents sees the new ids.
                if (mEvents == null) {
                    mEvents = new ArrayList<>();
                } else {
                    mEvents.clear();
                }

                for (int i = 0; i < eventsJson.length(); i++) {
                    // Entries that are not numbers are stored as 0, since JSONArray.optInt by
                    // index falls back to 0.
                    mEvents.add(eventsJson.optInt(i));
                }
            }

            JSONArray rewardsJson = json.optJSONArray("rewards");

            // Same reuse-and-refill rule as events; a missing array keeps the old list, and
            // non-numeric entries become 0.
            if (rewardsJson != null) {
                if (mRewards == null) {
                    mRewards = new ArrayList<>();
                } else {
                    mRewards.clear();
                }

                for (int i = 0; i < rewardsJson.length(); i++) {
                    mRewards.add(rewardsJson.optInt(i));
                }
            }

            // A missing key leaves mLaunchDate unchanged, while a present but badly formed value
            // sets it to null through the catch below.
            if (json.has("launchDate")) {
                String launchDateStr = WebService.optString(json, "launchDate");

                if (launchDateStr != null) {
                    // Locale.US keeps the numeric pattern independent of the device locale, and
                    // "yy" is read against a century window around the time this formatter is
                    // created; a fresh formatter is made on each parse, so no instance is shared
                    // across calls.
                    SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy", Locale.US);

                    try {
                        mLaunchDate = formatter.parse(launchDateStr);
                    } catch (ParseException e) {
                        mLaunchDate = null;
                    }
                }
            }

            JSONObject resultsJson = json.optJSONObject("results");

            // Without a "results" object all counters and the start date keep their previous
            // values; with one, each missing counter resets to 0.
            if (resultsJson != null) {
                mMembers = resultsJson.optInt("members", 0);

                // A start that is 0, negative or missing leaves mStartDate as it was; the value is
                // taken as milliseconds since the epoch, as Date(long) expects.
                if (resultsJson.has("start")) {
                    long startDate = resultsJson.optLong("start", 0);

                    if (startDate > 0) {
                        mStartDate = new Date(startDate);
                    }
                }

                // JSON keys and field names are paired only here and often differ, e.g. "trips"
                // feeds mGreenerTrips and "reducedVMT" feeds mMilesNotDriven.
                mGreenerTrips = resultsJson.optInt("trips", 0);
                mSharedRides = resultsJson.optInt("rideshare", 0);
                mTransitTrips = resultsJson.optInt("transit", 0);
                mBikeTrips = resultsJson.optInt("bike", 0);
                mWalkTrips = resultsJson.optInt("walk", 0);
                mTelecommutes = resultsJson.optInt("telecommute", 0);
                mCompressedWorkWeeks = resultsJson.optInt("compressed", 0);
                mMoneySaved = resultsJson.optInt("moneySaved", 0);
                mRewardsRedeemed = resultsJson.optInt("redemptions", 0);
                mMilesNotDriven = resultsJson.optInt("reducedVMT", 0);
                mTonOfEmissionsPrevented = resultsJson.optInt("tonsEmissions", 0);
                mGallonsGasSaved = resultsJson.optInt("gallonsGas", 0);
                mCaloriesBurned = resultsJson.optInt("calories", 0);
            }
        }
    }


    public int getRegionId() {
        return mRegionId;
    }


    public void setRegionId(int regionId) {
        mRegionId = regionId;
    }


    public String getName() {
        return mName;
    }


    public void setName(String name) {
        mName = name;
    }


    public LatLng getMapCenter() {
        return mMapCenter;
    }


    public void setMapCenter(LatLng mapCenter) {
        mMapCenter = mapCenter;
    }


    public int getMapZoom() {
        return mMapZoom;
    }


    public void setMapZoom(int mapZoom) {
        mMapZoom = mapZoom;
    }


    /**
     * Returns the stored list itself, so edits made by callers change this region's data.
     */
    public List<Integer> getEvents() {
        return mEvents;
    }


    public void setEvents(List<Integer> events) {
        mEvents = events;
    }


    public List<Integer> getRewards() {
        return mRewards;
    }


    public void setRewards(List<Integer> rewards) {
        mRewards = rewards;
    }


    public Date getLaunchDate() {
        return mLaunchDate;
    }


    public void setLaunchDate(Date launchDate) {
        mLaunchDate = launchDate;
    }


    public Date getStartDate() {
        return mStartDate;
    }


    public void setStartDate(Date startDate) {
        mStartDate = startDate;
    }


    public int getMembers() {
        return mMembers;
    }


    public void setMembers(int members) {
        mMembers = members;
    }


    public int getRewardsRedeemed() {
        return mRewardsRedeemed;
    }


    public void setRewardsRedeemed(int rewardsRedeemed) {
        mRewardsRedeemed = rewardsRedeemed;
    }


    public int getGreenerTrips() {
        return mGreenerTrips;
    }


    public void setGreenerTrips(int greenerTrips) {
        mGreenerTrips = greenerTrips;
    }


    public int getSharedRides() {
        return mSharedRides;
    }


    public void setSharedRides(int sharedRides) {
        mSharedRides = sharedRides;
    }


    public int getTransitTrips() {
        return mTransitTrips;
    }


    public void setTransitTrips(int transitTrips) {
        mTransitTrips = transitTrips;
    }


    public int getWalkTrips() {
        return mWalkTrips;
    }


    public void setWalkTrips(int walkTrips) {
        mWalkTrips = walkTrips;
    }


    public int getBikeTrips() {
        return mBikeTrips;
    }


    public void setBikeTrips(int bikeTrips) {
        mBikeTrips = bikeTrips;
    }


    public int getTelecommutes() {
        return mTelecommutes;
    }


    public void setTelecommutes(int telecommutes) {
        mTelecommutes = telecommutes;
    }


    public int getCompressedWorkWeeks() {
        return mCompressedWorkWeeks;
    }


    public void setCompressedWorkWeeks(int compressedWorkWeeks) {
        mCompressedWorkWeeks = compressedWorkWeeks;
    }


    public int getMilesNotDriven() {
        return mMilesNotDriven;
    }


    public void setMilesNotDriven(int milesNotDriven) {
        mMilesNotDriven = milesNotDriven;
    }


    public int getGallonsGasSaved() {
        return mGallonsGasSaved;
    }


    public void setGallonsGasSaved(int gallonsGasSaved) {
        mGallonsGasSaved = gallonsGasSaved;
    }


    public int getMoneySaved() {
        return mMoneySaved;
    }


    public void setMoneySaved(int moneySaved) {
        mMoneySaved = moneySaved;
    }


    public int getTonOfEmissionsPrevented() {
        return mTonOfEmissionsPrevented;
    }


    public void setTonOfEmissionsPrevented(int tonOfEmissionsPrevented) {
        mTonOfEmissionsPrevented = tonOfEmissionsPrevented;
    }


    public int getCaloriesBurned() {
        return mCaloriesBurned;
    }


    public void setCaloriesBurned(int caloriesBurned) {
        mCaloriesBurned = caloriesBurned;
    }
}
