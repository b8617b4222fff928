/*
 * Builds a Google Directions request from trip locations and their trip modes, and sends it
 * through a lazily created WebService. It parses the JSON reply into per-step polylines, step
 * positions, total distance, duration and fare. fetchDirections runs one request at a time,
 * guarded by mGettingDirections. The listener installed on the first call handles every later
 * reply. A parsed reply posts GotDirectionsMessage, while any parse or download error goes through
 * failedToGetDirections, which posts FailedToGetDirectionsMessage. Subscribers then read the
 * results through the getters.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import com.peldaria.qummute.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

//Manages Google Directions API
public class Directions {
    //Transient members
    private transient WebService mWebService;

    /**
     * Holds the exception from the last failed fetch, and is reset to null when a new fetch
     * starts.
     */
    private Exception mErrorGettingDirections;
    /**
     * True from the start of a request until its reply is parsed or fails; while true,
     * fetchDirections does nothing.
     */
    private boolean mGettingDirections;
    /**
     * Set to null by failedToGetDirections and rebuilt on the next successful reply, so
     * getPolylines can return null.
     */
    private List<String> mPolylines = new ArrayList<>();
    /**
     * For each leg, this holds the start of its first step followed by the end of every step, so a
     * leg with 3 steps adds 4 points.
     */
    private List<LatLng> mSteps = new ArrayList<>();
    private double mDistanceInMeters;
    /**
     * Each leg assigns it, so with several legs it holds the last leg's duration; a duration
     * without a value gives -1.
     */
    private long mTimeInSeconds;
    /**
     * Fare fields are only assigned when the route carries a fare, so a reply without one leaves
     * the values from an earlier reply.
     */
    private double mFareAmount;
    private String mFareString;

    //Fetch Google directions
    public void fetchDirections(Context context, List<Location> steps, List<TripMode> modes) {
        // The WebService is built on the application context rather than on the caller's context.
        final Context cxt = context.getApplicationContext();
        // A call made while a request is pending is dropped without posting any message.
        if (!mGettingDirections) {
            mGettingDirections = true;
            mErrorGettingDirections = null;
            // The web service and its listener are created once and reused for later fetches; the
            // listener writes straight into this object's fields.
            if (mWebService == null) {
                mWebService = new WebService(cxt);
                mWebService.setDownloadListener(new WebService.DownloadListener() {
                    @Override
                    public void onDownloadComplete(String downloadedString) {
                        try {
                            JSONObject jsonObject = new JSONObject(downloadedString);
                            //The polylines are dropped after a failure
                            if (mPolylines == null) {
                                mPolylines = new ArrayList<>();
                            } else {
                                mPolylines.clear();
                            }
                            // Clearing here means each successful reply replaces the previous
                            // results instead of appending to them.
                            mSteps.clear();
                            List<Double> distances = new ArrayList<>();
                            if (jsonObject.has("routes")) {
                                JSONArray array = jsonObject.getJSONArray("routes");
                                // Only the first route is read; any alternative routes are
                                // ignored.
                                if (array != null && array.length() > 0) {
                                    JSONObject obj = array.getJSONObject(0);
                                    if (obj != null) {
                                        if (obj.has("legs")) {
                                            //Get an array of legs
                                            JSONArray legsArrays  = obj.getJSONArray("legs");
                                            if (legsArrays != null && legsArrays.length() > 0) {
                                                //Loop through each element in the "legs" array
                                                for (int lidx = 0; lidx < legsArrays.length(); lidx++) {
                                                    JSONObject legObject = legsArrays.getJSONObject(lidx);
                                                    //Get the distance object from each leg
                                                    if (legObject.has("distance")) {
                                                        JSONObject distObj = legObject.getJSONObject("distance");
                                                        // A missing distance value is stored as 0, which
                                                        // zeroes the total computed after the loop.
                                                        distances.add(distObj.optDouble("value", 0));
                                                    } else {
                                                        distances.add(0.0);
                                                    }
                                                    //Get the duration object from each leg
                                                    if (legObject.has("duration")) {
                                                        JSONObject durationObj = legObject.getJSONObject("duration");
                                                        mTimeInSeconds = durationObj.optLong("value", -1);
                                                    }
                                                    if (legObject.has("steps")) {
                                                        JSONArray stepsArray = legObject.getJSONArray("steps");
                                                        if (stepsArray != null && stepsArray.length() > 0) {
                                                            //Loop through each element in the "steps" array
                                                            for (int sidx = 0; sidx < stepsArray.length(); sidx++) {
                                                                JSONObject stepsObject = stepsArray.getJSONObject(sidx);
                                                                if (stepsObject != null) {
                                                                    // getJSONObject and getString throw when a step has
                                                                    // no polyline, which sends the whole reply to the
                                                                    // failure handler.
                                                                    mPolylines.add(stepsObject.getJSONObject("polyline").getString("points"));
                                                                    //Save the start position of the step along the path. Only save the first step
                                                                    if (sidx == 0) {
                                                                        if (stepsObject.has("start_location")) {
                                                                            LatLng startPosition = latlngFromLocationObject(stepsObject.getJSONObject("start_location"));
                                                                            if (startPosition != null) {
                                                                                mSteps.add(startPosition);
                                                                            }
                                                                        }
                                                                    }
                                                                    //Save the end position of the step along the path
                                                                    if (stepsObject.has("end_location")) {
                                                                        LatLng endPosition = latlngFromLocationObject(stepsObject.getJSONObject("end_location"));
                                                                        if (endPosition != null) {
                                                                            mSteps.add(endPosition);
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (obj.has("fare")) {
                                            JSONObject fareObj = obj.optJSONObject("fare");
                                            // fareObj comes from optJSONObject, and only its
                                            // "text" and "value" keys are read.
                                            if (fareObj.has("text")) {
                                                mFareString = fareObj.optString("text", null);
                                            }
                                            if (fareObj.has("value")) {
                                                mFareAmount = fareObj.optDouble("value", -1);
                                            }
                                        }
                                    }
                                }
                            }
                            //Total the distance of all the legs together. If one fails,
                            // set it to zero. If this was a simple direct route,
                            // there should always be 1 element in the array
                            mDistanceInMeters = 0;
                            // With legs of 1200 and 800 meters the total is 2000; with 1200, 0 and
                            // 800 it is reset to 0 at the second leg; with no legs it stays 0.
                            if (distances.size() > 0) {
                                for (double distance : distances) {
                                    if (distance > 0) {
                                        mDistanceInMeters += distance;
                                    } else {
                                        //Failure getting a distance, abort
                                        mDistanceInMeters = 0;
                                        break;
                                    }
                                }
                            }
                            // The busy flag is cleared before posting, so a subscriber can start
                            // another fetch from its handler.
                            mGettingDirections = false;
                            //Tell others we got it
                            EventBus.getDefault().post(new GotDirectionsMessage());
                        } catch (Exception e) {
                            failedToGetDirections(e);
                        }
                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        failedToGetDirections(e);
                    }
                });
            }
            //Convert trip mode to Google mode. Assume driving (4) by default
            int mode = 4;
            if (modes != null && modes.size() > 0) {
                // When modes is null or empty, the default of 4 stays in place.
                if (steps.size() == 2) {
                    //Single leg trip, use its mode
                    mode = modes.get(0).getMode();
                } else if (steps.size() > 2) {
                    //This is a multi-destination trip. Only one mode at a time is used. If any
                    // trip mode is driving or transit, we use driving
                    boolean isDriving = false;
                    boolean isBicycling = false;
                    boolean isWalking = false;
                    boolean isTransit = false;
                    // One mode is read per leg, for the first steps.size()-1 entries; legs without
                    // a mode entry are skipped, and unlisted codes set no flag.
                    for (int idx = 0; idx < steps.size() - 1; idx++) {
                        if (idx < modes.size()) {
                            int tripMode = modes.get(idx).getMode();
                            switch (tripMode) {
                                case 4:
                                case 5:
                                    isDriving = true;
                                    break;
                                case 6:
                                    isBicycling = true;
                                    break;
                                case 7:
                                    isWalking = true;
                                    break;
                                case 13:
                                    isTransit = true;
                                    break;
                            }
                        }
                    }
                    //If there is any driving or transit mode, default all intermediate steps
                    // to driving
                    if (isDriving || isTransit) {
                        mode = 4;
                    } else if (isBicycling) {
                        mode = 6;
                    } else if (isWalking) {
                        mode = 7;
                    }
                }
            }
            //Map the trip mode to a Google travel mode
            String travelMode = "driving";
            // Every code other than 6, 13 and 7, including 4 and 5, keeps the "driving" default.
            switch (mode) {
                case 6: {
                    travelMode = "bicycling";
                    break;
                }
                case 13: {
                    travelMode = "transit";
                    break;
                }
                case 7: {
                    travelMode = "walking";
                    break;
                }
            }
            HashMap<String, String> postParams = new HashMap<>();
            // Coordinates are sent as "latitude,longitude" using Java's default double formatting.
            String origin = steps.get(0).getLatitude() + "," + steps.get(0).getLongitude();
            String destination = steps.get(steps.size() - 1).getLatitude() + "," + steps.get(steps.size() - 1).getLongitude();
            postParams.put("origin", origin);
            postParams.put("destination", destination);
            postParams.put("mode", travelMode);
            // The API key is read from the app's string resources on each call.
            postParams.put("key", context.getString(R.string.google_api_key));
            //Any steps in between are way points for a given trip
            if (steps.size() > 2) {
                StringBuilder builder = new StringBuilder();
                for (int idx = 1; idx < steps.size() - 1; idx++) {
                    builder.append(steps.get(idx).getLatitude());
                    builder.append(",");
                    builder.append(steps.get(idx).getLongitude());
                    if (steps.size() > 3 && idx < steps.size() - 2) {
                        builder.append("|");
                    }
                }
                postParams.put("waypoints", builder.toString());
            }
            // The parameters go in the third argument, which this GET call uses; the reply arrives
            // through the listener set above.
            mWebService.callWebservice("https://maps.googleapis.com/maps/api/directions/json",
                    "GET",
                    postParams,
                    null,
                    false,
                    null);
        }
    }

    /**
     * Returns null unless both "lat" and "lng" are present; a non-numeric value becomes 0.0
     * through optDouble.
     */
    private LatLng latlngFromLocationObject(JSONObject obj) {
        if (obj != null) {
            if (obj.has("lat") && obj.has("lng")) {
                return new LatLng(
                        obj.optDouble("lat", 0.0),
                        obj.optDouble("lng", 0.0));
            }
        }
        return null;
    }

    /**
     * After a failure, getPolylines returns null and getSteps returns an empty list, while
     * distance, time and fare keep their earlier values.
     */
    private void failedToGetDirections(Exception e) {
        mErrorGettingDirections = e;
        mPolylines = null;
        mSteps.clear();
        mGettingDirections = false;
        EventBus.getDefault().post(new FailedToGetDirectionsMessage());
    }

    public Exception getErrorGettingDirections() {
        return mErrorGettingDirections;
    }

    public boolean isGettingDirections() {
        return mGettingDirections;
    }

    public List<LatLng> getSteps() {
        return mSteps;
    }

    public List<String> getPolylines() {
        return mPolylines;
    }

    public double getDistanceInMeters() {
        return mDistanceInMeters;
    }

    public long getTimeInSeconds() {
        return mTimeInSeconds;
    }

    public double getFareAmount() {
        return mFareAmount;
    }

    public String getFareString() {
        return mFareString;
    }

    //EventMessage(s)
    public static class GotDirectionsMessage {}
    /**
     * The event classes carry no data; subscribers read the outcome from the Directions instance
     * that posted them.
     */
    public static class FailedToGetDirectionsMessage {}
}
