// Part of the stand-in for the Qummute server: one member as the server keeps it (account, profile, contact
// info, supervisor, photo, points, and what other areas keep per member).
package com.peldaria.qummute.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Member {
    // Email verification states (the app's Globals.EMAIL_STATUS_*)
    static final int EMAIL_VERIFY_NOT_REQUIRED = 1;
    static final int EMAIL_VERIFY_REQUIRED = 2;
    static final int EMAIL_VERIFYING = 3;
    static final int EMAIL_VERIFIED = 4;

    // Location modes (the app's Globals.LOCATION_TYPE_*)
    public static final int LOCATION_HOME = 1;
    public static final int LOCATION_ORGANIZATION = 2;

    // Account
    private final int mId;
    String mEmail;
    String mPassword;
    int mRegion;
    long mJoinDate;
    int mFailedSignIns;
    boolean mLocked;
    boolean mPasswordExpired;
    boolean mProfileExpired;
    boolean mProfileModeSelectRequired;
    boolean mAccountSetup;

    // Profile (as the app's Profile reads it)
    String mUserName;
    String mFirstName;
    String mLastName;
    String mGender;              // M, F, NB, X or null
    String mSmoker;              // N, Y or null
    String mAboutMe;
    boolean mBaseline;
    int mBaselineDays;
    int mBaselineMode;
    int mTimeZone;
    List<String> mLanguages = new ArrayList<>();
    List<Integer> mCommuteDays = new ArrayList<>();
    JsonObject mDepart;          // {hour, minute, ampm} as returned
    JsonObject mReturn;
    JsonObject mCriteria;        // {gender, smoke, rideshare, bike, walk, transit, carpooling_role, carpooling_vehicle}
    JsonObject mOrganization;    // {orgId, orgName, orgUrl, subgroupId, affiliationId} or null
    long mProfileUpdatedDate;

    // Saved locations, in the shape of GET /member/locations; the home is the one of mode LOCATION_HOME,
    // the organization's work location the one of mode LOCATION_ORGANIZATION.
    public final List<JsonObject> mLocations = new ArrayList<>();

    // Contact info; an email's verify state is about its organization (an affiliation verified by an email at one
    // of its domains), mVerifyEmail about the account (its primary email must be verified)
    String mSecondaryEmail;
    int mPrimaryEmailVerify = EMAIL_VERIFY_NOT_REQUIRED;
    int mSecondaryEmailVerify = EMAIL_VERIFY_NOT_REQUIRED;
    boolean mVerifyEmail;
    final Map<String, String> mVerifyCodes = new HashMap<>();   // code sent -> email it verifies
    String mPhone;
    String mPhone2;
    boolean mPhoneCall;
    boolean mPhoneText;
    boolean mPhoneOnly;
    final Set<String> mTextVerifiedPhones = new HashSet<>();
    String mTextedPhone;         // phone a verification code was texted to, and the code
    String mTextedCode;
    String mMailingName;
    String mAddress1;
    String mAddress2;
    String mCity;
    String mState;
    String mZip;

    // Supervisor
    String mSupervisorFirstName;
    String mSupervisorLastName;
    String mSupervisorEmail;
    String mSupervisorPhone;
    String mSupervisorExtension;

    // Photo (JPEG); its URL changes with each upload
    byte[] mPhoto;
    int mPhotoVersion;

    // Other members
    public boolean mAcceptsMessages = true;
    public final Map<Integer, Integer> mPreferences = new HashMap<>();   // member id -> 1 buddy, -1 do not contact
    public boolean mFlagRed;     // flagged by another member
    public long mFlagDate;
    public int mFlagWho;
    final List<Long> mMessagesSent = new ArrayList<>();               // when each message to a member was sent

    // Message center: {id, subject, from, body, date, expire, read, reply_to_email}
    public final List<JsonObject> mMessages = new ArrayList<>();

    // Points: actions {id, date, points, notes}, trips (each with "points"), redemptions
    // {id, offer_id, redeem_date, delivery_date, delivery, status, company, reward, points, value, ...}
    public final List<JsonObject> mActions = new ArrayList<>();
    public final List<JsonObject> mTrips = new ArrayList<>();
    public final List<JsonObject> mTripProfiles = new ArrayList<>();
    public final List<JsonObject> mRedemptions = new ArrayList<>();

    // What other areas keep per member, by their own class
    private final Map<Class<?>, Object> mAreaState = new HashMap<>();

    Member(int id, String email, String password) {
        mId = id;
        mEmail = email;
        mPassword = password;
    }

    public int getId() { return mId; }
    public String getEmail() { return mEmail; }
    public String getUserName() { return mUserName; }
    public String getFirstName() { return mFirstName; }
    public String getLastName() { return mLastName; }
    public String getGender() { return mGender; }
    public int getTimeZone() { return mTimeZone; }
    public long getJoinDate() { return mJoinDate; }
    public JsonObject getOrganization() { return mOrganization; }

    /** As the server's staff may ask: the member must renew the password and/or check the profile. */
    public void expire(boolean password, boolean profile) {
        mPasswordExpired = password;
        mProfileExpired = profile;
    }

    /** The verification code last texted to the member's phone (what the phone received), or null. */
    public String textedCode() {
        return mTextedCode;
    }

    /** The state an area keeps for this member, made (with its no-argument constructor) on first use. */
    public synchronized <T> T state(Class<T> type) {
        Object state = mAreaState.get(type);
        if (state == null) {
            try {
                state = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            mAreaState.put(type, state);
        }
        return type.cast(state);
    }

    public boolean usesEmail(String email) {
        return email != null && (email.trim().equalsIgnoreCase(mEmail) || email.trim().equalsIgnoreCase(mSecondaryEmail));
    }

    /** The saved location of a mode (home, organization), or null. */
    public JsonObject locationOfMode(int mode) {
        for (JsonObject location : mLocations) {
            if (location.has("mode") && location.get("mode").getAsInt() == mode) {
                return location;
            }
        }
        return null;
    }

    public JsonObject getHome() {
        return locationOfMode(LOCATION_HOME);
    }

    public int pointsAwarded() {
        return sumOfPoints(mActions) + sumOfPoints(mTrips);
    }

    public int pointsRedeemed() {
        return sumOfPoints(mRedemptions);
    }

    public int pointsBalance() {
        return pointsAwarded() - pointsRedeemed();
    }

    /** The URL that serves the member's photo, or null without one. */
    public String photoUrl(String host) {
        if (mPhoto == null) {
            return null;
        }
        return StandInServer.origin(host) + "/photos/" + mId + "/" + mPhotoVersion + ".jpg";
    }

    private static int sumOfPoints(List<JsonObject> items) {
        int sum = 0;
        for (JsonObject item : items) {
            JsonElement points = item.get("points");
            if (points != null && !points.isJsonNull()) {
                sum += points.getAsInt();
            }
        }
        return sum;
    }
}
