/*
 * Holds one ride match, read from JSON as either a member's home and work locations or a vanpool's
 * stops, and fetches rideshare directions for it. saveMatchFromJSONObject fills only the fields
 * whose keys appear, while the Member and Vanpool objects come from the setters. fetchDirections
 * registers this object with the default EventBus and starts or reuses a Directions request. The
 * two subscriber methods then unregister it once that request is no longer running, and only the
 * success path posts GotMatchDirectionsMessage.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class Match implements Serializable {
    /**
     * Transient, so a deserialized Match has no directions and fetchDirections will build a new
     * request.
     */
    private transient Directions mDirections;
    private Location mCommute;
    private Date mUpdatedDate;
    private Location mLive;
    private String mDistanceString;
    private double mDistance;
    private int mMemberId;
    private Member mMember;
    private Vanpool mVanpool;
    private int mVanpoolId;
    private String mName;
    private List<VanpoolStop> mVanpoolStops;

    /**
     * True only from fetchDirections until a handler unregisters; while registered, this object
     * receives every directions event posted on the default bus, so the handlers act only when
     * this flag is set.
     */
    private boolean mGettingMatchDirections;
    private int mPlaceholderPhoto;

    public Match() {
        init();
    }

    public Match(JSONObject matchJSONObject) {
        init();
        saveMatchFromJSONObject(matchJSONObject);
    }

    private void init() {
        mPlaceholderPhoto = 0;
    }

    /**
     * Keys that are absent leave earlier values untouched, and a "home" or "work" value that
     * cannot be read as an object is skipped silently.
     */
    public void saveMatchFromJSONObject(JSONObject matchJSONObject) {
        if (matchJSONObject != null) {
            if (matchJSONObject.has("username")) {
                mName = WebService.optString(matchJSONObject, "username");
            }

            if (matchJSONObject.has("memberId")) {
                mMemberId = matchJSONObject.optInt("memberId", 0);
            }

            if (matchJSONObject.has("vanpoolId")) {
                mVanpoolId = matchJSONObject.optInt("vanpoolId", 0);
            }

            if (matchJSONObject.has("home")) {
                try {
                    JSONObject locationJSON = matchJSONObject.getJSONObject("home");
                    mLive = new Location(locationJSON);
                } catch (Exception ex) {
                    //Issue exception
                }
            }

            if (matchJSONObject.has("work")) {
                try {
                    JSONObject locationJSON = matchJSONObject.getJSONObject("work");
                    mCommute = new Location(locationJSON);
                } catch (Exception ex) {
                    //Issue exception
                }
            }

            if (matchJSONObject.has("additionalLocations")) {
                List<VanpoolStop> vanpoolStops = new ArrayList<>();

                try {
                    JSONArray jsonArray = matchJSONObject.getJSONArray("additionalLocations");

                    // The first element that is not an object, or that VanpoolStop rejects, ends
                    // the loop, but stops parsed before it are kept: for three elements with a bad
                    // third, two stops are stored.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject locationJSON = (JSONObject) jsonArray.get(i);
                        VanpoolStop stop = new VanpoolStop(locationJSON);
                        vanpoolStops.add(stop);
                    }

                } catch (Exception ex) {
                    //Issue trying to parse the additional locations.
                }

                // An empty or fully unparsable array keeps the previous list instead of clearing
                // it.
                if (vanpoolStops.size() > 0) {
                    this.mVanpoolStops = vanpoolStops;
                }
            }
        }
    }

    public void fetchDirections(Context context) {
        // The member route is checked first and needs a positive id, a Member set through
        // setMember, and coordinates at both ends; the route has two points and one rideshare leg.
        if (mMemberId > 0 && mMember != null && mLive != null && mLive.haveLatitudeAndLongitude() && mCommute != null && mCommute.haveLatitudeAndLongitude()) {
            mGettingMatchDirections = true;
            // EventBus refuses to register the same subscriber twice, so registration is guarded
            // for repeated fetches.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            if (mDirections == null) {
                mDirections = new Directions();

                List<Location> locations = new ArrayList<>();
                locations.add(mLive);
                locations.add(mCommute);

                List<TripMode> tripModes = new ArrayList<>();
                tripModes.add(TripModes.get().getRideshare(context));

                mDirections.fetchDirections(context, locations, tripModes);
            } else {
                // A Directions object already exists, so no new request is sent. Calling the
                // handler directly posts GotMatchDirectionsMessage at once if that request has
                // finished; if it is still running, its own event will finish the job.
                onGotDirectionsMessage(null);
            }
        } else if (mVanpoolId > 0 && mVanpool != null && mVanpool.getStops() != null && mVanpool.getStops().size() > 1) {
            mGettingMatchDirections = true;
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }

            if (mDirections == null) {
                mDirections = new Directions();

                List<Location> locations = new ArrayList<>();

                for (VanpoolStop stop : mVanpool.getStops()) {
                    locations.add(stop);
                }

                List<TripMode> tripModes = new ArrayList<>();

                // One trip mode per leg between consecutive stops, so four stops give three
                // rideshare modes.
                for (int i = 0; i < mVanpool.getStops().size() - 1; i++) {
                    tripModes.add(TripModes.get().getRideshare(context));
                }

                mDirections.fetchDirections(context, locations, tripModes);
            } else {
                onGotDirectionsMessage(null);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGotDirectionsMessage(Directions.GotDirectionsMessage message) {
        // mDirections is set whenever the flag is true, because fetchDirections creates it or
        // finds it in the same call that sets the flag.
        if (mGettingMatchDirections && !mDirections.isGettingDirections()) {
            mGettingMatchDirections = false;
            EventBus.getDefault().unregister(this);

            EventBus.getDefault().post(new GotMatchDirectionsMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToGetDirectionsMessage(Directions.FailedToGetDirectionsMessage message) {
        // Failure only unregisters; no message is posted, so anyone waiting for
        // GotMatchDirectionsMessage hears nothing.
        if (mGettingMatchDirections && !mDirections.isGettingDirections()) {
            mGettingMatchDirections = false;
            EventBus.getDefault().unregister(this);
        }
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public int getMemberId() {
        return mMemberId;
    }

    public void setMemberId(int mMemberId) {
        this.mMemberId = mMemberId;
    }

    public int getVanpoolId() {
        return mVanpoolId;
    }

    public void setVanpoolId(int mVanpoolId) {
        this.mVanpoolId = mVanpoolId;
    }

    public Location getLive() {
        return mLive;
    }

    public void setLive(Location mLive) {
        this.mLive = mLive;
    }

    public Location getCommute() {
        return mCommute;
    }

    public void setCommute(Location mCommute) {
        this.mCommute = mCommute;
    }

    public List<VanpoolStop> getVanpoolStops() {
        return mVanpoolStops;
    }

    public void setVanpoolStops(List<VanpoolStop> mVanpoolStops) {
        this.mVanpoolStops = mVanpoolStops;
    }

    public Member getMember() {
        return mMember;
    }

    public void setMember(Member mMember) {
        this.mMember = mMember;
    }

    public Vanpool getVanpool() {
        return mVanpool;
    }

    public void setVanpool(Vanpool mVanpool) {
        this.mVanpool = mVanpool;
    }

    public double getDistance() {
        return mDistance;
    }

    public void setDistance(double mDistance) {
        this.mDistance = mDistance;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public void setUpdatedDate(Date mUpdatedDate) {
        this.mUpdatedDate = mUpdatedDate;
    }

    public Directions getDirections() {
        return mDirections;
    }

    public String getDistanceString() {
        return mDistanceString;
    }

    public void setDistanceString(String mDistanceString) {
        this.mDistanceString = mDistanceString;
    }

    public int getPlaceholderPhoto() {
        return mPlaceholderPhoto;
    }

    public void setPlaceholderPhoto(int mPlaceholderPhoto) {
        this.mPlaceholderPhoto = mPlaceholderPhoto;
    }

    /**
     * Empty event posted on the default bus; it carries no reference to the Match whose directions
     * are ready.
     */
    public static class GotMatchDirectionsMessage {}
}
