/*
 * Caches the signed-in member's benefit totals, per-mode trip counts, points data and three
 * nearby-commuter searches, all fetched from the web service into one lazily created instance.
 * Callers ask fetchBenefits for data, then wait for a GotBenefitsMessage or
 * FailedToGetBenefitsMessage on the EventBus, and read the getters after that. The cached copy is
 * reused until it is more than ten minutes old or is marked stale by a subscribed change event or
 * by refreshBenefits. The download listener is created once and writes straight into this
 * instance's fields, so a successful parse replaces the cached values in place.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class Benefits {

    /**
     * Coded value set while parsing the user object. It keeps its previous value when the response
     * has no gender, and clearBenefits does not reset it.
     */
    private int mGender;

    /**
     * Benefit totals read from the "benefits" object; each defaults to 0 when its key is missing
     * and is set back to 0 by clearBenefits.
     */
    private int mCalories;
    private int mEmissions;
    private int mGas;
    private int mMiles;
    private int mPoints;
    private int mRewards;
    private int mSavings;

    /**
     * Three search results rebuilt on every successful download. Parsing resets each one in place,
     * but clearBenefits replaces them with new objects, so a caller holding an earlier reference
     * keeps the old object after a clear.
     */
    private Nearby mNeighbors;
    private Nearby mCommuters;
    private Nearby mGoingMyWay;

    private boolean mPrimaryVehicle;
    private boolean mRedemptions;
    private int mPointsBalance;

    /**
     * Per-mode trip counts filled from the user's "trips" array by mode code; a mode that is
     * absent from the array keeps whatever count it had before.
     */
    private int mRideshareDriverTrips;
    private int mRideshareRiderTrips;
    private int mBikeTrips;
    private int mWalkTrips;
    private int mTelecommuteTrips;
    private int mCompWorkWeekTrips;
    private int mTransitTrips;
    private int mMultimodeTrips;

    /**
     * Time of the last successful download; null means there is no usable cache, which forces the
     * next fetchBenefits to go to the network.
     */
    private Date mUpdatedDate;

    /**
     * Exception from the most recent failure; it is cleared at the start of each network fetch.
     */
    private Exception mErrorGettingBenefits;
    /**
     * True while a request is outstanding, which stops overlapping requests from being started.
     */
    private boolean mGettingBenefits;

    /**
     * Set when a subscribed event reports a change, so the next fetch bypasses a cached copy even
     * if that copy is younger than ten minutes.
     */
    private boolean mRefresh;
    /**
     * Created on the first network fetch and reused afterwards along with its listener; transient
     * keeps it out of any serialized form.
     */
    private transient WebService mWebService;

    private static Benefits sBenefits;

    /**
     * Lazily creates the shared instance on first use. Because the constructor is private, this is
     * the only source of the instance and of its EventBus registration.
     */
    public static Benefits get() {
        if (sBenefits == null) {
            sBenefits = new Benefits();
        }
        return sBenefits;
    }

    private Benefits() {
        // Register EventBus
        EventBus.getDefault().register(this);
        // The three searches start out empty so their getters never return null before the first
        // download.
        mNeighbors = new Nearby();
        mCommuters = new Nearby();
        mGoingMyWay = new Nearby();
    }

    /**
     * Each handler below runs on the main thread and only marks the cache stale. None of them
     * starts a download, so new data is fetched on the caller's next fetchBenefits.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostedTripMessage(Trip.PostedTripMessage message) {
        benefitsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripMessage(Trips.DeletedTripMessage message) {
        benefitsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostedTripProfileMessage(TripProfile.PostedTripProfileMessage message) {
        benefitsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripProfileMessage(TripProfiles.DeletedTripProfileMessage message) {
        benefitsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddedSyncedTripsMessage(TripSyncSettings.AddedSyncedTripsMessage message) {
        benefitsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatedHolidayDayOffMessage(TripsCalendar.UpdatedHolidayDayOffMessage message) {
        benefitsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangedProfileMessage(User.ChangedProfileMessage message) {
        benefitsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHomeLocationChangedMessage(Location.HomeLocationChangedMessage message) {
        benefitsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOrganizationLocationChangedMessage(Location.OrganizationLocationChangedMessage message) {
        benefitsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddedVehicleMessage(Vehicles.AddedVehicleMessage message) {
        benefitsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetPrimaryVehicleMessage(Vehicles.SetPrimaryVehicleMessage message) {
        benefitsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedVehicleMessage(Vehicles.DeletedVehicleMessage message) {
        benefitsChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRedeemedRewardMessage(User.RedeemedRewardMessage message) {
        benefitsChanged();
    }

    /**
     * Only flags the cache; the cached values and mUpdatedDate stay as they are until the next
     * fetch.
     */
    private void benefitsChanged() {
        mRefresh = true;
    }

    /**
     * Empty marker events. The success message is posted after a successful parse or when a fresh
     * cache is served; the failure message follows any download or parse error.
     */
    public static class GotBenefitsMessage {
    }
    public static class FailedToGetBenefitsMessage {
    }

    /**
     * Chooses between serving the cache, waiting on an in-flight request and starting a new one,
     * and reports through the EventBus rather than through a return value.
     */
    public void fetchBenefits(final Context context) {

        // Expires the cache after more than 600 seconds. For example, data stamped 11 minutes ago
        // gives 660 > 600, so clearBenefits nulls mUpdatedDate and control falls through to a
        // network fetch.
        if (mUpdatedDate != null) {
            Date nowDate = new Date();
            long interval = nowDate.getTime() - mUpdatedDate.getTime();
            int intervalSeconds = (int)(interval / 1000);
            if (intervalSeconds > 600) {
                clearBenefits();
            }
        }

        // The cache is fresh and no change is pending, so the request is answered at once from the
        // cached values.
        if (mUpdatedDate != null && !mRefresh) {
            EventBus.getDefault().post(new GotBenefitsMessage());
            return;
        }

        // A request is already out; this caller gets its answer from the message that request
        // posts.
        if (mGettingBenefits) {
            return;
        }
        mGettingBenefits = true;

        // Resets the previous error so getErrorGettingBenefits reflects only this attempt.
        mErrorGettingBenefits = null;

        // The listener is attached only once and every later call reuses it; it runs against this
        // instance and updates its fields directly.
        if (mWebService == null) {
            mWebService = new WebService(context.getApplicationContext());
            mWebService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String data) {
                    // Any exception during parsing goes to failedToGetBenefits so the in-flight
                    // flag is released; with org.json, getJSONObject and getJSONArray throw when
                    // "data", "benefits", "user" or "trips" is missing.
                    try {
                        JSONObject parent = new JSONObject(data);

                        JSONObject dataObject = parent.getJSONObject("data");

                        JSONObject benefits = dataObject.getJSONObject("benefits");
                        if (benefits != null) {
                            mCalories = benefits.optInt("calories", 0);
                            mEmissions = benefits.optInt("emissions", 0);
                            mGas = benefits.optInt("gas", 0);
                            mMiles = benefits.optInt("miles", 0);
                            mPoints = benefits.optInt("points", 0);
                            mRewards = benefits.optInt("rewards", 0);
                            mSavings = benefits.optInt("savings", 0);
                        }

                        JSONObject user = dataObject.getJSONObject("user");
                        if (user != null) {
                            mPrimaryVehicle = user.optBoolean("primary_vehicle", false);
                            mRedemptions = user.optBoolean("redemptions", false);
                            mPointsBalance = user.optInt("points_balance", 0);

                            String gender = WebService.optString(user, "gender");
                            if (gender != null) {
                                if (gender.equalsIgnoreCase("M")) { // Male
                                    mGender = 2;
                                }
                                else if (gender.equalsIgnoreCase("F")) { // Female
                                    mGender = 3;
                                }
                                else { // Undefined gender
                                    mGender = 1;
                                }
                            }

                            // Each element carries a mode code and a trip count. A missing count
                            // becomes -1, and a code not listed below is ignored. For example,
                            // [{"mode":6,"trips":3},{"mode":13,"trips":2}] sets the bike count to
                            // 3 and the transit count to 2 and leaves the other modes unchanged.
                            JSONArray trips = user.getJSONArray("trips");
                            if (trips != null && trips.length() > 0) {
                                for (int i = 0; i < trips.length(); i++) {
                                    JSONObject trip = (JSONObject) trips.get(i);
                                    int mode = trip.optInt("mode", -1);
                                    int tip = trip.optInt("trips", -1);
                                    switch (mode) {
                                        case 4: { // Rideshare driver
                                            mRideshareDriverTrips = tip;
                                            break;
                                        }
                                        case 5: { // Rideshare rider
                                            mRideshareRiderTrips = tip;
                                            break;
                                        }
                                        case 6: { // Bike
                                            mBikeTrips = tip;
                                            break;
                                        }
                                        case 7: { // Walk
                                            mWalkTrips = tip;
                                            break;
                                        }
                                        case 8: { // Telecommute
                                            mTelecommuteTrips = tip;
                                            break;
                                        }
                                        case 12: { // Compressed work week
                                            mCompWorkWeekTrips = tip;
                                            break;
                                        }
                                        case 13: { // Transit
                                            mTransitTrips = tip;
                                            break;
                                        }
                                        case 14: { // Multimode
                                            mMultimodeTrips = tip;
                                            break;
                                        }
                                    }
                                }
                            }

                            // Missing coordinates read as 0. A pair of exactly 0,0 is later
                            // treated as absent.
                            double live_lat = user.optDouble("live_lat", 0);
                            double live_lng = user.optDouble("live_lng", 0);

                            double commute_lat = user.optDouble("commute_lat", 0);
                            double commute_lng = user.optDouble("commute_lng", 0);

                            // Get the neighbors nearby my live address
                            String live_address = WebService.optString(user, "live_address");

                            // Get the commuters nearby my commute address
                            String commute_address = WebService.optString(user, "commute_address");

                            // Set the neighbors nearby my live address
                            mNeighbors.resetNearby();
                            // The neighbors search is filled only when the response has this
                            // object and the member has a non-empty home address; otherwise it
                            // stays as resetNearby left it.
                            if (dataObject.has("neighbors")) {
                                JSONObject neighbors = dataObject.optJSONObject("neighbors");
                                if (live_address != null && live_address.length() > 0 && neighbors != null) {

                                    mNeighbors.setMatches(neighbors.optInt("matches", 0));

                                    // Without a positive distance from the API, assume a flex of 2 miles.
                                    float distance = (float) neighbors.optDouble("distance", 0);
                                    mNeighbors.getCritera().setLiveDistanceFlex((distance > 0) ? distance : 2);

                                    mNeighbors.getCritera().setLiveLocation(new Location());
                                    mNeighbors.getCritera().getLiveLocation().getAddress().saveAddressFromAddressString(live_address);

                                    // Coordinates are applied only when at least one of them is
                                    // non-zero; otherwise the location carries only what
                                    // saveAddressFromAddressString set.
                                    if (live_lat != 0 || live_lng != 0) {
                                        mNeighbors.getCritera().getLiveLocation().setLatitude(live_lat);
                                        mNeighbors.getCritera().getLiveLocation().setLongitude(live_lng);
                                    }

                                    mNeighbors.getCritera().setVanpool(true);
                                }
                            }

                            // Set the commuters nearby my commute address
                            mCommuters.resetNearby();
                            // Follows the same pattern as the neighbors block, but is keyed on the
                            // commute address and sets the commute distance flex.
                            if (dataObject.has("commute_nearby")) {
                                JSONObject commuters = dataObject.optJSONObject("commute_nearby");
                                if (commute_address != null && commute_address.length() > 0 && commuters != null) {

                                    mCommuters.setMatches(commuters.optInt("matches", 0));

                                    // Without a positive distance from the API, assume a flex of 2 miles.
                                    float distance = (float) commuters.optDouble("distance", 0);
                                    mCommuters.getCritera().setCommuteDistanceFlex((distance > 0) ? distance : 2);

                                    mCommuters.getCritera().setCommuteLocation(new Location());
                                    mCommuters.getCritera().getCommuteLocation().getAddress().saveAddressFromAddressString(commute_address);

                                    if (commute_lat != 0 || commute_lng != 0) {
                                        mCommuters.getCritera().getCommuteLocation().setLatitude(commute_lat);
                                        mCommuters.getCritera().getCommuteLocation().setLongitude(commute_lng);
                                    }

                                    mCommuters.getCritera().setVanpool(true);
                                }
                            }

                            // Set the commuters going your way
                            mGoingMyWay.resetNearby();
                            if (dataObject.has("going_my_way")) {
                                JSONObject goingMyWay = dataObject.optJSONObject("going_my_way");
                                // Needs both addresses, because this search sets both a live
                                // location and a commute location, each with its own distance flex
                                // and the same 2-mile fallback.
                                if (live_address != null && live_address.length() > 0 && commute_address != null && commute_address.length() > 0 && goingMyWay != null) {

                                    mGoingMyWay.setMatches(goingMyWay.optInt("matches", 0));

                                    // Without a positive distance from the API, assume a flex of 2 miles.
                                    float live_distance = (float) goingMyWay.optDouble("live_distance", 0);
                                    mGoingMyWay.getCritera().setLiveDistanceFlex((live_distance > 0) ? live_distance : 2);

                                    mGoingMyWay.getCritera().setLiveLocation(new Location());
                                    mGoingMyWay.getCritera().getLiveLocation().getAddress().saveAddressFromAddressString(live_address);
                                    if (live_lat != 0 || live_lng != 0) {
                                        mGoingMyWay.getCritera().getLiveLocation().setLatitude(live_lat);
                                        mGoingMyWay.getCritera().getLiveLocation().setLongitude(live_lng);
                                    }

                                    // Without a positive distance from the API, assume a flex of 2 miles.
                                    float commute_distance = (float) goingMyWay.optDouble("commute_distance", 0);
                                    mGoingMyWay.getCritera().setCommuteDistanceFlex((commute_distance > 0) ? commute_distance : 2);

                                    mGoingMyWay.getCritera().setCommuteLocation(new Location());
                                    mGoingMyWay.getCritera().getCommuteLocation().getAddress().saveAddressFromAddressString(commute_address);
                                    if (commute_lat != 0 || commute_lng != 0) {
                                        mGoingMyWay.getCritera().getCommuteLocation().setLatitude(commute_lat);
                                        mGoingMyWay.getCritera().getCommuteLocation().setLongitude(commute_lng);
                                    }

                                    mGoingMyWay.getCritera().setVanpool(true);
                                }
                            }
                        }

                        // Reached only when the whole response has parsed. The flags are reset and
                        // the date is stamped before posting, so a listener that reacts to the
                        // message finds a fresh cache and no pending request.
                        mGettingBenefits = false;
                        mRefresh = false;
                        mUpdatedDate = new Date();
                        EventBus.getDefault().post(new GotBenefitsMessage());

                    }
                    catch (Exception exception) {
                        failedToGetBenefits(exception);
                    }

                }

                @Override
                public void onDownloadFailed(Exception exception) {
                    failedToGetBenefits(exception);
                }
            });
        }
        // Starts the GET request, with a path that depends on the branding's entertainment
        // setting; both outcomes come back through the listener above.
        mWebService.callQummuteWebservice((Branding.get(context).isUseEntertainment() ? "/member/v2/messagecenter" : "/member/messagecenter"), "GET", null, null, false, null);
    }

    /**
     * Drops the cached values and timestamp so the next fetch goes to the network, and keeps the
     * exception for getErrorGettingBenefits. It also releases the in-flight flag before announcing
     * the failure, so a listener can retry straight away.
     */
    private void failedToGetBenefits(Exception exception) {
        mErrorGettingBenefits = exception;
        clearBenefits();

        mGettingBenefits = false;

        mUpdatedDate = null;
        mRefresh = false;
        EventBus.getDefault().post(new FailedToGetBenefitsMessage());
    }

    /**
     * Forces a network fetch unless one is already running, in which case the caller waits for
     * that request's message.
     */
    public void refreshBenefits(Context context) {
        mRefresh = true;
        fetchBenefits(context);
    }

    /**
     * Zeroes the benefit values, trip counts and points data and discards the cached date; gender,
     * the stored error and the two flags are left unchanged.
     */
    public void clearBenefits() {

        mCalories = 0;
        mEmissions = 0;
        mGas = 0;
        mMiles = 0;
        mPoints = 0;
        mRewards = 0;
        mSavings = 0;

        mNeighbors = new Nearby();
        mCommuters = new Nearby();
        mGoingMyWay = new Nearby();

        mPrimaryVehicle = false;
        mRedemptions = false;
        mPointsBalance = 0;

        mRideshareDriverTrips = 0;
        mRideshareRiderTrips = 0;
        mBikeTrips = 0;
        mWalkTrips = 0;
        mTelecommuteTrips = 0;
        mCompWorkWeekTrips = 0;
        mTransitTrips = 0;
        mMultimodeTrips = 0;

        mUpdatedDate = null;
    }

    /**
     * True when there are no trips other than rideshare-driver and multimode trips. For example,
     * 10 driver trips and nothing else sum to 0 and return true, while a single bike trip makes it
     * false.
     */
    public boolean alwaysDrove() {
        if ((mRideshareRiderTrips + mBikeTrips + mWalkTrips + mTransitTrips + mTelecommuteTrips + mCompWorkWeekTrips) == 0) {
            return true;
        }
        return false;
    }

    /**
     * True as soon as at least one walk or bike trip has been counted.
     */
    public boolean bikeWalkTrips() {
        if ((mWalkTrips + mBikeTrips) > 0) {
            return true;
        }
        return false;
    }

    public int getCalories() {
        return mCalories;
    }

    public int getEmissions() {
        return mEmissions;
    }

    public int getGas() {
        return mGas;
    }

    public int getMiles() {
        return mMiles;
    }

    public int getPoints() {
        return mPoints;
    }

    public int getRewards() {
        return mRewards;
    }

    public int getSavings() {
        return mSavings;
    }

    public Nearby getNeighbors() {
        return mNeighbors;
    }

    public Nearby getCommuters() {
        return mCommuters;
    }

    public Nearby getGoingMyWay() {
        return mGoingMyWay;
    }

    public boolean isPrimaryVehicle() {
        return mPrimaryVehicle;
    }

    public boolean isRedemptions() {
        return mRedemptions;
    }

    public int getPointsBalance() {
        return mPointsBalance;
    }

    public int getRideshareDriverTrips() {
        return mRideshareDriverTrips;
    }

    public int getRideshareRiderTrips() {
        return mRideshareRiderTrips;
    }

    public int getBikeTrips() {
        return mBikeTrips;
    }

    public int getWalkTrips() {
        return mWalkTrips;
    }

    public int getTelecommuteTrips() {
        return mTelecommuteTrips;
    }

    public int getCompWorkWeekTrips() {
        return mCompWorkWeekTrips;
    }

    public int getTransitTrips() {
        return mTransitTrips;
    }

    public int getMultimodeTrips() {
        return mMultimodeTrips;
    }

    /**
     * Example: 3 bike, 2 transit and 4 multimode trips give 5.
     */
    public int getTotalTrips() {
        return mRideshareDriverTrips + mRideshareRiderTrips + mBikeTrips + mWalkTrips + mTelecommuteTrips + mCompWorkWeekTrips + mTransitTrips; // Multimode trips are not included.
    }

    public int getGender() {
        return mGender;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    /**
     * Null after a success or once a new network fetch has started; only failedToGetBenefits sets
     * it.
     */
    public Exception getErrorGettingBenefits() {
        return mErrorGettingBenefits;
    }

    /**
     * True from the start of a network fetch until either outcome is handled.
     */
    public boolean isGettingBenefits() {
        return mGettingBenefits;
    }

}
