/*
 * Holds one trip record: its modes, locations, carpool members, dates, times and totals such as
 * distance, emissions and savings. Data comes in through saveTripFromJSONObject, either from the
 * JSON constructor or from the response to fetchTrip. That method overwrites only the keys present
 * in the JSON, then derives the single mode and the carpool flags from the mode list. postTrip
 * goes the other way: postTripParametersMap flattens the fields into bracketed form keys, and
 * postTrip sends them with an id. Both network calls report only through the four empty EventBus
 * message classes, and callers read progress and errors afterwards through getters.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serializable, but mFetchTripWebService is transient, so it is null after deserialization;
 * fetchTrip checks for null and builds a new one.
 */
public class Trip implements Serializable {
    private String mName;
    private double mCalories;
    /**
     * A positive count is what makes postTripParametersMap send the carpool block; the mCarpool
     * flag is not consulted there.
     */
    private int mCarpoolers;
    private boolean mCommute;
    private boolean mCompleted;
    private CompressedWorkWeek mCompressedWorkWeek;
    private Date mDepartDate;
    private double mDistance;
    private double mEmissions;
    private double mGas;
    private int mTripId;
    private List<Location> mLocations;
    private List<Integer> mModes;
    private List<Member> mMembers;
    private int mPoints;
    private Date mReturnDate;
    private double mSavings;
    private int mTimeZone;
    /**
     * Single mode code that drives carpool detection and location posting; 14 when more than one
     * mode is listed.
     */
    private int mMode;
    private int mMethod;
    private int mSource;
    private String mSourceDescription;
    private boolean mRoundTrip;
    private boolean mYouDrove;
    private boolean mCarpool;
    private boolean mUseTripTime;
    /**
     * Minus one marks "not set", both here and in mReturnTime; postTripParametersMap omits
     * negative times.
     */
    private int mDepartTime;
    private int mReturnTime;

    /**
     * Set to the current time on each successful fetch and cleared to null on each failed one.
     */
    private Date mTripUpdatedDate;
    /**
     * Guards fetchTrip so that only one request runs at a time; cleared on success and on every
     * failure path.
     */
    private boolean mGettingTrip;
    private Exception mErrorGettingTrip;
    private BaseException mErrorPostingTrip;

    private transient WebService mFetchTripWebService;

    /**
     * Starts with empty lists and both times unset (-1), so the list and time checks elsewhere
     * work on a fresh trip.
     */
    public Trip() {
        super();
        init();
    }

    /**
     * init runs before parsing, so keys missing from the JSON keep their defaults; for example, a
     * trip without "depart_time" keeps -1.
     */
    public Trip(JSONObject jsonObject) {
        super();
        init();
        saveTripFromJSONObject(jsonObject);
    }

    private void init() {
        mLocations = new ArrayList<>();
        mModes = new ArrayList<>();
        mMembers = new ArrayList<>();

        mDepartTime = -1;
        mReturnTime = -1;
    }

    /**
     * Works as a partial update: each field changes only when its key is present, and a null
     * argument changes nothing. The same method serves the constructor and each fetch response, so
     * an existing trip keeps any values that the new JSON leaves out.
     */
    public void saveTripFromJSONObject(JSONObject jsonTrip) {
        if (jsonTrip != null) {
            if (jsonTrip.has("method")) {
                mMethod = jsonTrip.optInt("method", 0);
            }
            if (jsonTrip.has("source")) {
                mSource = jsonTrip.optInt("source", 0);
            }
            if (jsonTrip.has("sourceDescription")) {
                mSourceDescription = WebService.optString(jsonTrip, "sourceDescription");
            }
            if (jsonTrip.has("calories")) {
                mCalories = jsonTrip.optDouble("calories", 0);
            }
            if (jsonTrip.has("carpoolers")) {
                mCarpoolers = jsonTrip.optInt("carpoolers", 0);
            }
            if (jsonTrip.has("commuting")) {
                mCommute = jsonTrip.optBoolean("commuting", false);
            }
            if (jsonTrip.has("completed")) {
                mCompleted = jsonTrip.optBoolean("completed", false);
            }
            if (jsonTrip.has("compressed")) {
                mCompressedWorkWeek = new CompressedWorkWeek(jsonTrip.optJSONObject("compressed"));
            }
            if (jsonTrip.has("depart_date")) {
                // Read as epoch milliseconds, the unit Date(long) takes. Zero, negative or
                // non-numeric values (optLong then returns 0) leave the current date in place.
                long departDate = jsonTrip.optLong("depart_date", 0);
                if (departDate > 0) {
                    mDepartDate = new Date(departDate);
                }
            }
            if (jsonTrip.has("depart_time")) {
                // A non-numeric value falls back to -1, the same "not set" marker that init uses.
                mDepartTime = jsonTrip.optInt("depart_time", -1);
            }
            if (jsonTrip.has("distance")) {
                mDistance = jsonTrip.optDouble("distance", 0);
            }
            if (jsonTrip.has("emissions")) {
                mEmissions = jsonTrip.optDouble("emissions", 0);
            }
            if (jsonTrip.has("gas")) {
                mGas = jsonTrip.optDouble("gas", 0);
            }
            if (jsonTrip.has("id")) {
                mTripId = jsonTrip.optInt("id", 0);
            }
            if (jsonTrip.has("locations")) {
                // The list is replaced only when the array is present and non-empty; an empty
                // array keeps the current locations.
                JSONArray jsonLocations = jsonTrip.optJSONArray("locations");
                if (jsonLocations != null && jsonLocations.length() > 0) {
                    // The list can be null here because setLocations accepts any value.
                    if (mLocations == null) {
                        mLocations = new ArrayList<>();
                    }
                    mLocations.clear();
                    for (int i = 0; i < jsonLocations.length(); i++) {
                        try {
                            // An element that is not a JSON object fails the cast, and the catch
                            // below skips it; a Location constructor that throws is skipped the
                            // same way.
                            JSONObject jsonLocation = (JSONObject) jsonLocations.get(i);
                            if (jsonLocation != null) {
                                Location location = new Location(jsonLocation);
                                mLocations.add(location);
                            }
                        }
                        catch (Exception ignored) {
                        }
                    }
                }
            }
            if (jsonTrip.has("modes")) {
                JSONArray jsonModes = jsonTrip.optJSONArray("modes");
                if (jsonModes != null && jsonModes.length() > 0) {
                    if (mModes == null) {
                        mModes = new ArrayList<>();
                    }
                    mModes.clear();
                    for (int i = 0; i < jsonModes.length(); i++) {
                        try {
                            Object jsonMode = jsonModes.get(i);
                            // Only Integer elements are kept; for example, [4, "5", 2.0] yields
                            // just [4], because org.json reads "5" as a String and 2.0 as a
                            // Double.
                            if (jsonMode instanceof Integer) {
                                Integer mode = (Integer) jsonMode;
                                mModes.add(mode);
                            }
                        }
                        catch (Exception ignored) {
                        }
                    }
                }
            }
            // Carpool members arrive under "nuriders" and are parsed like the locations: non-empty
            // arrays only, with bad elements skipped.
            if (jsonTrip.has("nuriders")) {
                JSONArray jsonMembers = jsonTrip.optJSONArray("nuriders");
                if (jsonMembers != null && jsonMembers.length() > 0) {
                    if (mMembers == null) {
                        mMembers = new ArrayList<>();
                    }
                    mMembers.clear();
                    for (int i = 0; i < jsonMembers.length(); i++) {
                        try {
                            JSONObject jsonMember = (JSONObject) jsonMembers.get(i);
                            if (jsonMember != null) {
                                Member member = new Member(jsonMember);
                                mMembers.add(member);
                            }
                        }
                        catch (Exception ignored) {
                        }
                    }
                }
            }
            if (jsonTrip.has("points")) {
                mPoints = jsonTrip.optInt("points", 0);
            }
            if (jsonTrip.has("return_date")) {
                long returnDate = jsonTrip.optLong("return_date", 0);
                if (returnDate > 0) {
                    mReturnDate = new Date(returnDate);
                }
            }
            if (jsonTrip.has("return_time")) {
                mReturnTime = jsonTrip.optInt("return_time", -1);
            }
            if (jsonTrip.has("round_trip")) {
                mRoundTrip = jsonTrip.optBoolean("round_trip", false);
            }
            if (jsonTrip.has("savings")) {
                mSavings = jsonTrip.optDouble("savings", 0);
            }
            if (jsonTrip.has("timezone")) {
                mTimeZone = jsonTrip.optInt("timezone", 0);
            }
            if (jsonTrip.has("use_trip_time")) {
                mUseTripTime = jsonTrip.optBoolean("use_trip_time", false);
            }

            // More than one mode makes the trip multi-modal (14)
            if (mModes != null && mModes.size() > 0) {
                // This uses the whole current mode list, even when this JSON had no "modes" key.
                // For example, [4] gives 4 and [2, 5] gives 14. An empty list leaves mMode as it
                // was, which is 0 on a new trip.
                mMode = mModes.size() > 1 ? 14 : mModes.get(0);
            }

            // 4: carpool driver, 5: carpool rider
            switch (mMode) {
                case 4:
                    mCarpool = true;
                    mYouDrove = true;
                    break;
                case 5:
                    mCarpool = true;
                    mYouDrove = false;
                    break;
                case 14:
                    // In a multi-modal trip, the last carpool mode in the list decides; for
                    // example, [4, 1, 5] ends with carpool true and you-drove false.
                    for (int mode : mModes) {
                        switch (mode) {
                            case 4:
                                mCarpool = true;
                                mYouDrove = true;
                                break;
                            case 5:
                                mCarpool = true;
                                mYouDrove = false;
                                break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Does nothing while a fetch is already running. A trip without a positive id fails at once
     * and posts FailedToGetTripMessage without any network call. The outcome is delivered only as
     * GotTripMessage or FailedToGetTripMessage.
     */
    public void fetchTrip(Context context) {
        if (!mGettingTrip) {
            if (mTripId > 0) {
                mGettingTrip = true;
                mErrorGettingTrip = null;
                // The WebService and its listener are built once per Trip and reused. The listener
                // writes into this Trip, and it is built with the application context, not the
                // context passed in.
                if (mFetchTripWebService == null) {
                    mFetchTripWebService = new WebService(context.getApplicationContext());
                    mFetchTripWebService.setDownloadListener(new WebService.DownloadListener() {
                        @Override
                        public void onDownloadComplete(String result) {
                            try {
                                // The response must be an object whose "data" object holds the
                                // trip; it is merged into this instance before the id is checked
                                // again.
                                JSONObject jsonResult = new JSONObject(result);
                                JSONObject jsonData = jsonResult.optJSONObject("data");
                                if (jsonData != null) {
                                    saveTripFromJSONObject(jsonData);
                                    // The merge can change the id; for example, data containing
                                    // "id": 0 turns an otherwise good response into a failure.
                                    if (mTripId > 0) {
                                        mGettingTrip = false;
                                        mTripUpdatedDate = new Date();
                                        EventBus.getDefault().post(new GotTripMessage());
                                    }
                                    else {
                                        failedToGetTrip(null);
                                    }
                                }
                                else {
                                    failedToGetTrip(null);
                                }
                            }
                            catch (Exception exception) {
                                failedToGetTrip(exception);
                            }
                        }

                        @Override
                        public void onDownloadFailed(Exception exception) {
                            failedToGetTrip(exception);
                        }
                    });
                }
                // Requests the trip by id; for example, id 57 gives the path "/member/trips/57".
                mFetchTripWebService.callQummuteWebservice("/member/trips/" + getTripId(), "GET", null, null, false, null);
            }
            else {
                failedToGetTrip(null);
            }
        }
    }

    /**
     * Clears the in-flight flag so that a later fetchTrip can run. The exception is null when the
     * response lacked "data" or the id was not positive, so a null error does not mean success.
     */
    private void failedToGetTrip(Exception exception) {
        mErrorGettingTrip = exception;
        mGettingTrip = false;
        mTripUpdatedDate = null;
        EventBus.getDefault().post(new FailedToGetTripMessage());
    }

    /**
     * Most values are Strings, with booleans sent as "true" or "false". "modes[]" and
     * "carpool[nuriders][]" carry Lists, and the two times carry Integers, so the WebService call
     * must encode mixed value types. Keys without a value, such as an unset name or date, are left
     * out entirely.
     */
    public Map<String, Object> postTripParametersMap() {
        Map<String, Object> postParams = new HashMap<>();
        postParams.put("modes[]", mModes);
        postParams.put("commuting", mCommute ? "true" : "false");
        postParams.put("timezone", String.valueOf(mTimeZone));
        // Modes 8 and 12 use the saved home and organization locations
        if (mMode == 8 || mMode == 12) {
            // If either saved location is missing or lacks a positive id, no location keys are
            // sent at all for these modes. mLocations is ignored for them in every case.
            if (Locations.get().homeLocation() != null && Locations.get().homeLocation().getLocationId() > 0 &&
                    Locations.get().organizationLocation() != null && Locations.get().organizationLocation().getLocationId() > 0) {
                postParams.put("locations[0][id]", String.valueOf(Locations.get().homeLocation().getLocationId()));
                postParams.put("locations[1][id]", String.valueOf(Locations.get().organizationLocation().getLocationId()));
            }
        }
        else if (mLocations != null && mLocations.size() > 0) {
            // Keys use the list position. A location with a positive id sends only its id. One
            // with an address sends full details and id "-1". One with neither sends nothing,
            // which leaves a gap; for example, only locations[0] and locations[2] are sent.
            for (int i = 0; i < mLocations.size(); i++) {
                Location location = mLocations.get(i);
                if (location.getLocationId() > 0) {
                    postParams.put("locations[" + i + "][id]", String.valueOf(location.getLocationId()));
                }
                else if (location.getAddress() != null) {
                    // City, street and zip are cut to at most 64 characters, so a 70-character
                    // street sends its first 64. The address and state strings are sent at full
                    // length.
                    String city = location.getAddress().getCity().substring(0, Math.min(64, location.getAddress().getCity().length()));
                    String street = location.getAddress().getStreet().substring(0, Math.min(64, location.getAddress().getStreet().length()));
                    String zip = location.getAddress().getZip().substring(0, Math.min(64, location.getAddress().getZip().length()));
                    postParams.put("locations[" + i + "][address]", location.getAddress().getAddress());
                    postParams.put("locations[" + i + "][city]", city);
                    postParams.put("locations[" + i + "][id]", "-1");
                    postParams.put("locations[" + i + "][lat]", String.valueOf(location.getLatitude()));
                    postParams.put("locations[" + i + "][lng]", String.valueOf(location.getLongitude()));
                    postParams.put("locations[" + i + "][mode]", String.valueOf(location.getLocationType()));
                    postParams.put("locations[" + i + "][state]", location.getAddress().getState());
                    postParams.put("locations[" + i + "][street]", street);
                    postParams.put("locations[" + i + "][zip]", zip);
                    String name;
                    // Only establishments send their name; every other location sends an empty
                    // string, so the key is always present.
                    if (location.isEstablishment() && location.getName() != null) {
                        name = location.getName();
                    }
                    else {
                        name = "";
                    }
                    postParams.put("locations[" + i + "][name]", name);
                }
            }
        }
        if (mCarpoolers > 0) {
            postParams.put("carpool[carpoolers]", String.valueOf(mCarpoolers));
            postParams.put("carpool[you_drove]", mYouDrove ? "true" : "false");
            // Member ids are sent only when the member list is non-empty; the carpooler count and
            // driver flag are sent regardless.
            if (mMembers != null && mMembers.size() > 0) {
                List<String> memberIds = new ArrayList<>();
                for (Member member : mMembers) {
                    memberIds.add(String.valueOf(member.getMemberId()));
                }
                if (memberIds.size() > 0) {
                    postParams.put("carpool[nuriders][]", memberIds);
                }
            }
        }
        if (mDepartDate != null) {
            // Dates go out as epoch milliseconds, the same unit saveTripFromJSONObject reads back.
            postParams.put("depart_date", String.valueOf(mDepartDate.getTime()));
        }
        if (mReturnDate != null) {
            postParams.put("return_date", String.valueOf(mReturnDate.getTime()));
        }
        if (mDepartTime >= 0) {
            postParams.put("depart_time", mDepartTime);
        }
        if (mReturnTime >= 0) {
            postParams.put("return_time", mReturnTime);
        }
        if (mName != null && mName.length() > 0) {
            postParams.put("name", mName);
        }
        postParams.put("round_trip", mRoundTrip ? "true" : "false");

        if (mCompressedWorkWeek != null) {
            // A compressed work week is sent only for type 440 or 980, together with its day; any
            // other type sends nothing.
            if (mCompressedWorkWeek.getType() == 440) {
                postParams.put("compressed[type]", "440");
                postParams.put("compressed[day]", String.valueOf(mCompressedWorkWeek.getDay()));
            }
            else if (mCompressedWorkWeek.getType() == 980) {
                postParams.put("compressed[type]", "980");
                postParams.put("compressed[day]", String.valueOf(mCompressedWorkWeek.getDay()));
            }
        }
        return postParams;
    }

    /**
     * Clears the previous post error, then builds a new WebService on every call. Unlike
     * fetchTrip, it has no in-flight guard, so overlapping posts are possible. The outcome is
     * delivered as PostedTripMessage or FailedToPostTripMessage.
     */
    public void postTrip(Context context) {
        mErrorPostingTrip = null;
        WebService callWebService = new WebService(context.getApplicationContext());
        callWebService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                try {
                    JSONObject jsonResult = new JSONObject(result);
                    JSONObject jsonData = jsonResult.optJSONObject("data");
                    // Only a positive "status" in "data" counts as a server error. A response
                    // without "data", or with status 0, is treated as posted; for example,
                    // {"data":{"status":3}} fails, while {"data":{}} succeeds.
                    if (jsonData != null && jsonData.has("status")) {
                        int status = jsonData.optInt("status", 0);
                        if (status > 0) {
                            mErrorPostingTrip = new BaseException(status);
                        }
                    }
                    if (mErrorPostingTrip == null) {
                        EventBus.getDefault().post(new PostedTripMessage());
                    }
                    else {
                        EventBus.getDefault().post(new FailedToPostTripMessage());
                    }
                }
                catch (Exception exception) {
                    // Parse failures and transport failures are both wrapped in BaseException, so
                    // getErrorPostingTrip has the same type on every failure path.
                    mErrorPostingTrip = new BaseException(exception);
                    EventBus.getDefault().post(new FailedToPostTripMessage());
                }
            }

            @Override
            public void onDownloadFailed(Exception exception) {
                mErrorPostingTrip = new BaseException(exception);
                EventBus.getDefault().post(new FailedToPostTripMessage());
            }
        });
        Map<String, Object> postParams = postTripParametersMap();
        // A trip without a positive id is sent with id "-1"; a new Trip() therefore posts "-1".
        postParams.put("id", mTripId > 0 ? String.valueOf(mTripId) : "-1");
        callWebService.callQummuteWebservice("/member/v2/trips/put", "POST", null, postParams, false, null);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public double getCalories() {
        return mCalories;
    }

    public void setCalories(double calories) {
        mCalories = calories;
    }

    public int getCarpoolers() {
        return mCarpoolers;
    }

    public void setCarpoolers(int carpoolers) {
        mCarpoolers = carpoolers;
    }

    public boolean isCommute() {
        return mCommute;
    }

    public void setCommute(boolean commute) {
        mCommute = commute;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public void setCompleted(boolean completed) {
        mCompleted = completed;
    }

    public CompressedWorkWeek getCompressedWorkWeek() {
        return mCompressedWorkWeek;
    }

    public void setCompressedWorkWeek(CompressedWorkWeek compressedWorkWeek) {
        mCompressedWorkWeek = compressedWorkWeek;
    }

    public Date getDepartDate() {
        return mDepartDate;
    }

    public void setDepartDate(Date departDate) {
        mDepartDate = departDate;
    }

    public double getDistance() {
        return mDistance;
    }

    public void setDistance(double distance) {
        mDistance = distance;
    }

    public double getEmissions() {
        return mEmissions;
    }

    public void setEmissions(double emissions) {
        mEmissions = emissions;
    }

    public double getGas() {
        return mGas;
    }

    public void setGas(double gas) {
        mGas = gas;
    }

    public int getTripId() {
        return mTripId;
    }

    public void setTripId(int tripId) {
        mTripId = tripId;
    }

    public List<Location> getLocations() {
        return mLocations;
    }

    /**
     * Accepts null. Parsing and postTripParametersMap both check for a null list, and the getters
     * hand back the live list, not a copy.
     */
    public void setLocations(List<Location> locations) {
        mLocations = locations;
    }

    public List<Integer> getModes() {
        return mModes;
    }

    /**
     * mMode is not recomputed here; it is derived only inside saveTripFromJSONObject, so callers
     * that change the list should also call setMode.
     */
    public void setModes(List<Integer> modes) {
        mModes = modes;
    }

    public List<Member> getMembers() {
        return mMembers;
    }

    public void setMembers(List<Member> members) {
        mMembers = members;
    }

    public int getPoints() {
        return mPoints;
    }

    public void setPoints(int points) {
        mPoints = points;
    }

    public Date getReturnDate() {
        return mReturnDate;
    }

    public void setReturnDate(Date returnDate) {
        mReturnDate = returnDate;
    }

    public double getSavings() {
        return mSavings;
    }

    public void setSavings(double savings) {
        mSavings = savings;
    }

    public int getTimeZone() {
        return mTimeZone;
    }

    public void setTimeZone(int timeZone) {
        mTimeZone = timeZone;
    }

    public int getMode() {
        return mMode;
    }

    /**
     * Modes 8 and 12 make postTripParametersMap use the saved home and organization locations
     * instead of mLocations.
     */
    public void setMode(int mode) {
        mMode = mode;
    }

    public int getMethod() {
        return mMethod;
    }

    public void setMethod(int method) {
        mMethod = method;
    }

    public int getSource() {
        return mSource;
    }

    public void setSource(int source) {
        mSource = source;
    }

    public String getSourceDescription() {
        return mSourceDescription;
    }

    public void setSourceDescription(String sourceDescription) {
        mSourceDescription = sourceDescription;
    }

    public boolean isRoundTrip() {
        return mRoundTrip;
    }

    public void setRoundTrip(boolean roundTrip) {
        mRoundTrip = roundTrip;
    }

    public boolean isYouDrove() {
        return mYouDrove;
    }

    public void setYouDrove(boolean youDrove) {
        mYouDrove = youDrove;
    }

    public boolean isCarpool() {
        return mCarpool;
    }

    public void setCarpool(boolean carpool) {
        mCarpool = carpool;
    }

    public boolean isUseTripTime() {
        return mUseTripTime;
    }

    public void setUseTripTime(boolean useTripTime) {
        mUseTripTime = useTripTime;
    }

    // Only available after fetching a trip
    public Date getTripUpdatedDate() {
        return mTripUpdatedDate;
    }

    // Only available after fetching a trip
    public Exception getErrorGettingTrip() {
        // Null both before any failure and after a failure that carried no exception, such as a
        // response missing "data".
        return mErrorGettingTrip;
    }

    // Only available after posting a trip
    public BaseException getErrorPostingTrip() {
        // Holds a status-coded or wrapped exception from the last postTrip; it is reset to null at
        // the start of each post.
        return mErrorPostingTrip;
    }

    // True while a trip is being fetched
    public boolean isGettingTrip() {
        return mGettingTrip;
    }

    public int getDepartTime() {
        return mDepartTime;
    }

    /**
     * A negative value keeps the depart time out of the posted parameters.
     */
    public void setDepartTime(int departTime) {
        mDepartTime = departTime;
    }

    public int getReturnTime() {
        return mReturnTime;
    }

    public void setReturnTime(int returnTime) {
        mReturnTime = returnTime;
    }

    /**
     * The four message classes carry no data; subscribers read the outcome from the Trip through
     * its getters.
     */
    public static class GotTripMessage {
    }

    public static class FailedToGetTripMessage {
    }

    public static class PostedTripMessage {
    }

    public static class FailedToPostTripMessage {
    }
}
