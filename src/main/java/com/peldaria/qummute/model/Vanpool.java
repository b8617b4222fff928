/*
 * Holds one vanpool's listing details and keeps them in step with a web service. JSON from the
 * server is merged into the fields by saveVanpoolFromJSONObject, either in the constructor or when
 * a fetchVanpool response arrives. fetchVanpool reports its outcome only through payload-free
 * EventBus messages, so callers subscribe and then read the getters. The mGettingVanpool flag,
 * shared by fetchVanpool and its listener, allows one fetch at a time. logPhoneInquiry and
 * logEmailInquiry send fire-and-forget event requests through a second, separate web service.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class Vanpool implements Serializable {
    private final static String TAG = "QM_Vanpool";

    private int mVanpoolId;
    private String mVanpoolName;
    private String mVanpoolDescription;
    private String mOperatorName;
    private String mOperatorWebsite;
    private String mContactFirstName;
    private String mContactLastName;
    private String mContactPhoneNumber;
    private String mContactPhoneExtension;
    private String mContactEmail;
    /**
     * Comma-separated day letters built from the JSON "days" array, such as "M, W, F"; it stays
     * null until a parseable array arrives.
     */
    private String mDays;
    private boolean mFee;
    private boolean mRoundTrip;
    private int mRiderType;
    private int mOpenSeats;
    private int mTotalSeats;
    /**
     * Taken as-is from the server's totalStops value; it is stored separately and never recomputed
     * from mStops.
     */
    private int mTotalStops;
    private List<VanpoolStop> mStops;
    private Date mUpdatedDate;
    /**
     * Transient, so after deserialization both services are null; fetchVanpool and logInquiry
     * rebuild them on first use.
     */
    private transient WebService mWebService;
    private transient WebService mLogInquiryWebService;
    /**
     * True while a fetch is in flight; it is not transient, so it is serialized with the rest of
     * the object.
     */
    private boolean mGettingVanpool;

    /**
     * Neither message carries data; subscribers read the refreshed fields back from the Vanpool
     * itself.
     */
    public static class GotVanpoolMessage {
    }

    public static class FailedToGetVanpoolMessage {
    }

    public Vanpool() {

    }

    public Vanpool(JSONObject jsonObject) {
        saveVanpoolFromJSONObject(jsonObject);
    }

    /**
     * Merges rather than replaces: each field changes only when its key is present, so a partial
     * JSON object keeps the earlier values of absent keys, and a null argument changes nothing.
     */
    public void saveVanpoolFromJSONObject(JSONObject jsonObject) {
        if (jsonObject != null) {
            if (jsonObject.has("vanId"))
                mVanpoolName = WebService.optString(jsonObject, "vanId");
            if (jsonObject.has("description"))
                mVanpoolDescription = WebService.optString(jsonObject, "description");
            if (jsonObject.has("operatorName"))
                mOperatorName = WebService.optString(jsonObject, "operatorName");
            if (jsonObject.has("operatorWebsite"))
                mOperatorWebsite = WebService.optString(jsonObject, "operatorWebsite");
            if (jsonObject.has("contactFirstName"))
                mContactFirstName = WebService.optString(jsonObject, "contactFirstName");
            if (jsonObject.has("contactLastName"))
                mContactLastName = WebService.optString(jsonObject, "contactLastName");
            if (jsonObject.has("phoneNumber"))
                mContactPhoneNumber = WebService.optString(jsonObject, "phoneNumber");
            if (jsonObject.has("phoneExtention"))
                mContactPhoneExtension = WebService.optString(jsonObject, "phoneExtention");
            if (jsonObject.has("email"))
                mContactEmail = WebService.optString(jsonObject, "email");

            // optInt falls back to 0 only when the key exists but its value cannot be read as a
            // number.
            if (jsonObject.has("id"))
                mVanpoolId = jsonObject.optInt("id", 0);
            if (jsonObject.has("riderType"))
                mRiderType = jsonObject.optInt("riderType", 0);
            if (jsonObject.has("openSeats"))
                mOpenSeats = jsonObject.optInt("openSeats", 0);
            if (jsonObject.has("totalSeats"))
                mTotalSeats = jsonObject.optInt("totalSeats", 0);
            if (jsonObject.has("totalStops"))
                mTotalStops = jsonObject.optInt("totalStops", 0);
            if (jsonObject.has("fee"))
                mFee = jsonObject.optBoolean("fee", false);
            if (jsonObject.has("roundTrip"))
                mRoundTrip = jsonObject.optBoolean("roundTrip", false);

            // Save the days
            if (jsonObject.has("days")) {
                // Get the array
                JSONArray daysArray = jsonObject.optJSONArray("days");
                // A missing or empty array leaves mDays unchanged.
                if (daysArray != null && daysArray.length() > 0) {
                    List<String> days = null;
                    // Array index i maps to dayLetters[i], starting with Monday, so the server
                    // must send the days in Monday-first order.
                    List<String> dayLetters = Arrays.asList("M", "Tu", "W", "Th", "F", "Sa", "Su");
                    try {
                        for (int i = 0; i < daysArray.length(); i++) {
                            if (days == null)
                                days = new ArrayList<String>();
                            // The cast throws for a non-Boolean entry, and index 7 or above throws
                            // from dayLetters.get; either case lands in the catch. Example:
                            // [true,false,true,false,true,false,false] collects M, W and F.
                            boolean on = (Boolean)daysArray.get(i);
                            if (on)
                                days.add(dayLetters.get(i));
                        }
                    } catch (Exception e) {
                        // One bad entry discards the whole day list, so mDays keeps its previous
                        // value instead of holding a partial one.
                        days = null;
                    }

                    // An all-false array still gives a non-null list and so replaces mDays with
                    // text naming no days.
                    if (days != null) {
                        mDays = TextUtils.join(", ", days);
                    }
                }
            }

            // Save the stops
            if (jsonObject.has("stops")) {
                JSONArray stopsJsonArray = jsonObject.optJSONArray("stops");
                if (stopsJsonArray != null && stopsJsonArray.length() > 0) {
                    List<VanpoolStop> stops = null;
                    try {
                        for (int i = 0; i < stopsJsonArray.length(); i++) {
                            if (stops == null)
                                stops = new ArrayList<VanpoolStop>();
                            // An element that is not a JSON object makes this cast throw, which
                            // discards every stop parsed so far.
                            JSONObject jsonObj = (JSONObject) stopsJsonArray.get(i);
                            stops.add(new VanpoolStop(jsonObj));
                        }
                    } catch (Exception e) {
                        stops = null;
                    }

                    // On any failure the earlier mStops is kept; on success the new list replaces
                    // it entirely.
                    if (stops != null) {
                        mStops = stops;
                    }
                }
            }
        }
    }

    /**
     * Asynchronously reloads this vanpool by id and posts GotVanpoolMessage or
     * FailedToGetVanpoolMessage on EventBus; results are merged into this object.
     */
    public void fetchVanpool(Context context) {
        if (mVanpoolId > 0) {
            // A call made while a fetch is pending is dropped silently and posts no message; only
            // the running request reports.
            if (!mGettingVanpool) {
                mGettingVanpool = true;
                // The service and its listener are created once and reused; the application
                // context is used, so the service does not hold the caller's context.
                if (mWebService == null) {
                    mWebService = new WebService(context.getApplicationContext());
                    mWebService.setDownloadListener(new WebService.DownloadListener() {
                        @Override
                        public void onDownloadFailed(Exception e) {
                            // Every listener branch must clear mGettingVanpool, or all later
                            // fetchVanpool calls would be ignored.
                            mGettingVanpool = false;
                            EventBus.getDefault().post(new FailedToGetVanpoolMessage());
                        }

                        @Override
                        public void onDownloadComplete(String results) {
                            try {
                                // save results to json object
                                JSONObject jsonObject = new JSONObject(results);

                                // getJSONObject throws when "data" is absent or not an object, so
                                // that case ends in the catch and posts failure.
                                JSONObject jsonObj = jsonObject.getJSONObject("data");
                                if (jsonObj != null) {
                                    saveVanpoolFromJSONObject(jsonObj);
                                }
                                mGettingVanpool = false;
                                // The fields are merged and the timestamp set before the success
                                // message, so subscribers see fresh data when it arrives.
                                mUpdatedDate = new Date();
                                EventBus.getDefault().post(new GotVanpoolMessage());
                            } catch (Exception e) {
                                mGettingVanpool = false;
                                EventBus.getDefault().post(new FailedToGetVanpoolMessage());
                            }
                        }
                    });
                }

                // For id 42 this requests "/public/vanpools/42" with GET.
                mWebService.callQummuteWebservice("/public/vanpools/" + mVanpoolId, "GET", null, null, false, null);
            }
        } else {
            // With no id (0 or negative) no request is made and failure is posted at once, without
            // touching mGettingVanpool.
            EventBus.getDefault().post(new FailedToGetVanpoolMessage());
        }
    }

    public void logPhoneInquiry(Context context) {
        logInquiry(context, "phone");
    }

    public void logEmailInquiry(Context context) {
        logInquiry(context, "email");
    }

    /**
     * Fire-and-forget: both listener callbacks ignore the outcome, nothing is posted, and an id of
     * 0 or less sends nothing.
     */
    private void logInquiry(Context context, String inquiryType) {
        if (mVanpoolId > 0) {
            if (mLogInquiryWebService == null) {
                mLogInquiryWebService = new WebService(context.getApplicationContext());
                mLogInquiryWebService.setDownloadListener(new WebService.DownloadListener() {
                    @Override
                    public void onDownloadFailed(Exception e) {
                        // Do nothing
                    }

                    @Override
                    public void onDownloadComplete(String results) {
                        // Do nothing
                    }
                });
            }

            // For id 42 and a phone inquiry the path is "/public/vanpools/42/event/phone";
            // repeated calls are not de-duplicated.
            mLogInquiryWebService.callQummuteWebservice("/public/vanpools/" + mVanpoolId + "/event/" + inquiryType, "GET", null, null, false, null);
        }
    }

    public int getVanpoolId() {
        return mVanpoolId;
    }

    public void setVanpoolId(int vanpoolId) {
        mVanpoolId = vanpoolId;
    }

    public String getVanpoolName() {
        return mVanpoolName;
    }

    public void setVanpoolName(String vanpoolName) {
        mVanpoolName = vanpoolName;
    }

    public String getVanpoolDescription() {
        return mVanpoolDescription;
    }

    public void setVanpoolDescription(String vanpoolDescription) {
        mVanpoolDescription = vanpoolDescription;
    }

    public String getOperatorName() {
        return mOperatorName;
    }

    public void setOperatorName(String operatorName) {
        mOperatorName = operatorName;
    }

    public String getOperatorWebsite() {
        return mOperatorWebsite;
    }

    public void setOperatorWebsite(String operatorWebsite) {
        mOperatorWebsite = operatorWebsite;
    }

    public String getContactFirstName() {
        return mContactFirstName;
    }

    public void setContactFirstName(String contactFirstName) {
        mContactFirstName = contactFirstName;
    }

    public String getContactLastName() {
        return mContactLastName;
    }

    public void setContactLastName(String contactLastName) {
        mContactLastName = contactLastName;
    }

    public String getContactPhoneNumber() {
        return mContactPhoneNumber;
    }

    public void setContactPhoneNumber(String contactPhoneNumber) {
        mContactPhoneNumber = contactPhoneNumber;
    }

    public String getContactPhoneExtension() {
        return mContactPhoneExtension;
    }

    public void setContactPhoneExtension(String contactPhoneExtension) {
        mContactPhoneExtension = contactPhoneExtension;
    }

    public String getContactEmail() {
        return mContactEmail;
    }

    public void setContactEmail(String contactEmail) {
        mContactEmail = contactEmail;
    }

    public String getDays() {
        return mDays;
    }

    public void setDays(String days) {
        mDays = days;
    }

    public boolean isFee() {
        return mFee;
    }

    public void setFee(boolean fee) {
        mFee = fee;
    }

    public boolean isRoundTrip() {
        return mRoundTrip;
    }

    public void setRoundTrip(boolean roundTrip) {
        mRoundTrip = roundTrip;
    }

    public int getRiderType() {
        return mRiderType;
    }

    public void setRiderType(int riderType) {
        mRiderType = riderType;
    }

    public int getOpenSeats() {
        return mOpenSeats;
    }

    public void setOpenSeats(int openSeats) {
        mOpenSeats = openSeats;
    }

    public int getTotalSeats() {
        return mTotalSeats;
    }

    public void setTotalSeats(int totalSeats) {
        mTotalSeats = totalSeats;
    }

    public int getTotalStops() {
        return mTotalStops;
    }

    public void setTotalStops(int totalStops) {
        mTotalStops = totalStops;
    }

    public List<VanpoolStop> getStops() {
        return mStops;
    }

    public void setStops(List<VanpoolStop> stops) {
        mStops = stops;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        mUpdatedDate = updatedDate;
    }
}
