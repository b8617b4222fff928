/*
 * Holds one member's profile and fills it from server JSON, either at construction or later
 * through fetchMember, which requests the record for the current member id and parses the reply
 * back into the same object. saveMemberFromJSONObject merges the JSON: most scalar fields change
 * only when their key is present, while commute days and the four nested objects are rebuilt on
 * every call. Fetch results are not returned; they are announced as GotMemberMessage or
 * FailedToGetMemberMessage on the default EventBus. mGettingMember stops a second request from
 * starting while one is pending, and mErrorGettingMember keeps the last failure.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class Member implements Serializable {
    private String mAboutMe;
    private boolean mAcceptsMessages;
    /**
     * Stays -1 until parsed, and a departTime key whose value can't be read as an int also yields
     * -1; mReturnTime instead starts at 0 but falls back to -1 the same way.
     */
    private int mDepartTime = -1;
    private boolean mDisabled;
    private TravelCriteria mTravelCriteria;
    private Flag mFlag;
    private String mFirstName;
    private String mLastName;
    /**
     * Overwritten by Gender.genderValueForString whenever a gender key is present.
     */
    private int mGender = 1;
    private List<String> mLanguages;
    private Date mLastActiveDate;
    private Date mJoinDate;
    /**
     * -1 means no id; fetchMember needs a value above 0, so both -1 and 0 fail at once.
     */
    private int mMemberId = -1;
    private int mMemberPreference;
    private Organization mOrganization;
    private MemberPhoto mMemberPhoto;
    private int mReturnTime;
    /**
     * Encoded from the smokes key: 3 for Y, 2 for N, 1 for anything else or never set.
     */
    private int mSmokes = 1;
    private String mUsername;
    /**
     * Only values 0..6 survive parsing; the list is emptied on every parse.
     */
    private List<Integer> mCommuteDays; // days they commute on, 0 thru 6
    private String mPhone;
    private boolean mPhoneOnly;
    /**
     * Stays null until a fetch succeeds; a successful parse sets it to the time of that parse.
     */
    private Date mUpdatedDate; // when we last fetched member details from server

    /**
     * Left null when a fetch fails only because there is no member id.
     */
    private Exception mErrorGettingMember;
    /**
     * True from the start of a request until its callback finishes, whether it succeeds or fails.
     */
    private boolean mGettingMember;

    /**
     * Both events carry no data; listeners read the result or the error from the Member itself.
     */
    public static class FailedToGetMemberMessage {}
    public static class GotMemberMessage {}

    public Member() {
        initMember();
    }

    public Member(JSONObject json) {
        initMember();
        saveMemberFromJSONObject(json);
    }

    /**
     * Gives every list and nested object a non-null start value, so getters and hasPhoto work
     * before any JSON has been parsed.
     */
    private void initMember() {
        mTravelCriteria = new TravelCriteria();
        mFlag = new Flag();
        mLanguages = new ArrayList<String>();
        mOrganization = new Organization();
        mMemberPhoto = new MemberPhoto();
        mCommuteDays = new ArrayList<Integer>();
    }

    /**
     * A null json changes nothing. For most scalar keys, an absent key keeps the old value, so a
     * partial reply updates only what it contains.
     */
    public void saveMemberFromJSONObject(JSONObject json) {
        if (json != null) {
            if (json.has("aboutMe")) {
                mAboutMe = WebService.optString(json, "aboutMe");
            }
            if (json.has("acceptsMessages")) {
                mAcceptsMessages = json.optBoolean("acceptsMessages", false);
            }
            if (json.has("departTime")) {
                mDepartTime = json.optInt("departTime", -1);
            }
            if (json.has("returnTime")) {
                mReturnTime = json.optInt("returnTime", -1);
            }
            if (json.has("disabled")) {
                mDisabled = json.optBoolean("disabled", false);
            }
            if (json.has("firstname")) {
                mFirstName = WebService.optString(json, "firstname");
            }
            if (json.has("lastname")) {
                mLastName = WebService.optString(json, "lastname");
            }
            if (json.has("gender")) {
                String g = json.optString("gender", null);
                mGender = Gender.genderValueForString(g);
            }
            if (json.has("langs")) {
                // The list is replaced only by a non-empty array, so an empty array keeps the old
                // languages. A non-string element throws ClassCastException, and the catch sets
                // the list to null.
                try {
                    JSONArray languagesJSON = json.getJSONArray("langs");
                    if (languagesJSON != null && languagesJSON.length() > 0) {
                        mLanguages = new ArrayList<String>();
                        for (int i = 0; i < languagesJSON.length(); i++) {
                            String language = (String) languagesJSON.get(i);
                            if (language != null) {
                                mLanguages.add(language);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    mLanguages = null;
                }
            }
            // Both date keys use month/day/four-digit-year with 24-hour time in a US locale and
            // the default time zone. A string that fails to parse clears the earlier date to null.
            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
            if (json.has("lastActive")) {
                String d = json.optString("lastActive", null);
                if (d != null) {
                    try {
                        mLastActiveDate = df.parse(d);
                    }
                    catch (ParseException e) {
                        mLastActiveDate = null;
                    }
                }
            }
            if (json.has("memberSince")) {
                String d = json.optString("memberSince", null);
                if (d != null) {
                    try {
                        mJoinDate = df.parse(d);
                    }
                    catch (ParseException e) {
                        mJoinDate = null;
                    }
                }
            }
            if (json.has("memberId")) {
                mMemberId = json.optInt("memberId", -1);
            }
            if (json.has("memberPreference")) {
                mMemberPreference = json.optInt("memberPreference", 0);
            }
            // Compared without case, so y gives 3 and n gives 2; an explicit null or any other
            // text resets the value to 1.
            if (json.has("smokes")) {
                String s = json.optString("smokes", null);
                if ("Y".equalsIgnoreCase(s)) {
                    mSmokes = 3;
                }
                else if ("N".equalsIgnoreCase(s)) {
                    mSmokes = 2;
                }
                else {
                    mSmokes = 1;
                }
            }
            if (json.has("username")) {
                mUsername = WebService.optString(json, "username");
            }
            // Cleared before the key check, so JSON without commute_days empties the list, unlike
            // the scalar fields.
            mCommuteDays.clear();
            if (json.has("commute_days")) {
                try {
                    JSONArray commuteDaysJSON = json.getJSONArray("commute_days");
                    if (commuteDaysJSON != null && commuteDaysJSON.length() > 0) {
                        for (int i = 0; i < commuteDaysJSON.length(); i++) {
                            // An element that isn't an Integer, such as 2.5 or "2", throws, and
                            // the catch clears the whole list, including days already added. For
                            // [1, 7, 3] the 7 is skipped and the list becomes [1, 3].
                            Integer commuteDay = (Integer) commuteDaysJSON.get(i);
                            if (commuteDay >= 0 && commuteDay <= 6) {
                                mCommuteDays.add(commuteDay);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    mCommuteDays.clear();
                }
            }
            if (json.has("phone")) {
                mPhone = WebService.optString(json, "phone");
            }
            if (json.has("phoneOnly")) {
                mPhoneOnly = json.optBoolean("phoneOnly", false);
            }
            // All four are rebuilt from the same top-level json every time, replacing the earlier
            // objects even when this reply carries no data for them.
            mMemberPhoto = new MemberPhoto(json);
            mFlag = new Flag(json);
            mTravelCriteria = new TravelCriteria(json);
            mOrganization = new Organization(json);
        }
    }


    /**
     * With no id, fails at once and posts FailedToGetMemberMessage. If a request is already
     * pending, returns silently and posts no event; the pending request's event will still arrive.
     */
    public void fetchMember(Context c) {
        if (getMemberId() > 0) {
            // need a member id to fetch it

            if (!mGettingMember) {
                mGettingMember = true;
                mErrorGettingMember = null;

                WebService w = new WebService(c);
                w.setDownloadListener(new WebService.DownloadListener() {
                    @Override
                    public void onDownloadComplete(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // Parsing comes before clearing the flag and posting, so listeners see
                            // the new values. If parsing throws partway through, fields already
                            // assigned keep their new values and the failure path runs.
                            saveMemberFromJSONObject(json);
                            mGettingMember = false;
                            mUpdatedDate = new Date();
                            EventBus.getDefault().post(new GotMemberMessage());
                        }
                        catch (Exception e) {
                            failedToGetMember(e);
                        }
                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        failedToGetMember(e);
                    }
                });
                // The id is appended to the path; for example, id 42 requests
                // /public/member/shared7/42.
                w.callQummuteWebservice("/public/member/shared7/" + getMemberId(), "GET", null, null, false, null);
            }
        }
        else {
            failedToGetMember(null);
        }

    }

    /**
     * Clearing the in-flight flag here lets a later fetchMember call start again after any
     * failure.
     */
    private void failedToGetMember(Exception e) {
        mErrorGettingMember = e;
        mGettingMember = false;
        EventBus.getDefault().post(new FailedToGetMemberMessage());
    }

    /**
     * Calls length() on each URL, so each MemberPhoto getter must return a non-null string. Any
     * one non-empty URL is enough to return true.
     */
    public boolean hasPhoto() {
        if (mMemberPhoto.getLargeURL().length() > 0 || mMemberPhoto.getMediumURL().length() > 0 || mMemberPhoto.getSmallURL().length() > 0) {
            return true;
        }
        return false;
    }

    public String getAboutMe() {
        return mAboutMe;
    }

    public void setAboutMe(String aboutMe) {
        this.mAboutMe = aboutMe;
    }

    public boolean isAcceptsMessages() {
        return mAcceptsMessages;
    }

    public void setAcceptsMessages(boolean acceptsMessages) {
        this.mAcceptsMessages = acceptsMessages;
    }

    public int getDepartTime() {
        return mDepartTime;
    }

    public void setDepartTime(int departTime) {
        this.mDepartTime = departTime;
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    public void setDisabled(boolean disabled) {
        this.mDisabled = disabled;
    }

    public TravelCriteria getTravelCriteria() {
        return mTravelCriteria;
    }

    public void setTravelCriteria(TravelCriteria travelCriteria) {
        this.mTravelCriteria = travelCriteria;
    }

    public Flag getFlag() {
        return mFlag;
    }

    public void setFlag(Flag flag) {
        this.mFlag = flag;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        this.mLastName = lastName;
    }

    /**
     * Plain concatenation, so a null part appears as the text null, and a missing last name still
     * leaves a trailing space.
     */
    public String getFullname() {
        return getFirstName() + " " + getLastName();
    }

    public int getGender() {
        return mGender;
    }

    public void setGender(int gender) {
        this.mGender = gender;
    }

    /**
     * Can be null after a langs array with a non-string element.
     */
    public List<String> getLanguages() {
        return mLanguages;
    }

    public void setLanguages(List<String> languages) {
        this.mLanguages = languages;
    }

    public Date getLastActiveDate() {
        return mLastActiveDate;
    }

    public void setLastActiveDate(Date lastActiveDate) {
        this.mLastActiveDate = lastActiveDate;
    }

    public int getMemberId() {
        return mMemberId;
    }

    public void setMemberId(int memberId) {
        this.mMemberId = memberId;
    }

    public int getMemberPreference() {
        return mMemberPreference;
    }

    public void setMemberPreference(int memberPreference) {
        this.mMemberPreference = memberPreference;
    }

    public Date getJoinDate() {
        return mJoinDate;
    }

    public void setJoinDate(Date joinDate) {
        this.mJoinDate = joinDate;
    }

    public Organization getOrganization() {
        return mOrganization;
    }

    public void setOrganization(Organization organization) {
        this.mOrganization = organization;
    }

    public MemberPhoto getMemberPhoto() {
        return mMemberPhoto;
    }

    public void setMemberPhoto(MemberPhoto memberPhoto) {
        this.mMemberPhoto = memberPhoto;
    }

    public int getReturnTime() {
        return mReturnTime;
    }

    public void setReturnTime(int returnTime) {
        this.mReturnTime = returnTime;
    }

    public int getSmokes() {
        return mSmokes;
    }

    public void setSmokes(int smokes) {
        this.mSmokes = smokes;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    /**
     * Returns the live list, which saveMemberFromJSONObject clears and refills in place, so a
     * caller holding this reference sees each reparse.
     */
    public List<Integer> getCommuteDays() {
        return mCommuteDays;
    }

    public void setCommuteDays(List<Integer> commuteDays) {
        this.mCommuteDays = commuteDays;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        this.mPhone = phone;
    }

    public boolean isPhoneOnly() {
        return mPhoneOnly;
    }

    public void setPhoneOnly(boolean phoneOnly) {
        this.mPhoneOnly = phoneOnly;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.mUpdatedDate = updatedDate;
    }

    /**
     * Null both when no fetch has failed and when the last failure was a missing id, so check this
     * together with the failure event.
     */
    public Exception getErrorGettingMember() {
        return mErrorGettingMember;
    }

    public boolean isGettingMember() {
        return mGettingMember;
    }
}
