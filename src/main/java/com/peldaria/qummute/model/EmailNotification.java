/*
 * Holds one email address's notification preferences as seven on/off flags, filled either from a
 * server JSON object or through the setters. Two flags are read under different JSON keys than
 * their field names suggest: "rewards" fills mWhatsNew and "raffle" fills mDrawing.
 */
package com.peldaria.qummute.model;

import org.json.JSONObject;

public class EmailNotification {

    private String mEmail;

    private boolean mWhatsNew;
    private boolean mFeatures;
    private boolean mSpecial;
    private boolean mDrawing;
    private boolean mMember;
    private boolean mRecord;
    private boolean mRecurring;

    /**
     * Leaves the email null and every flag false until something sets them.
     */
    public EmailNotification() {

    }

    public EmailNotification(JSONObject emailNotificationObject) {

        saveEmailNotificationFromJSONObject(emailNotificationObject);

    }

    /**
     * A null object leaves every field as it was. Otherwise all eight fields are overwritten, and
     * any key that is absent falls back to its default. For example, {"rewards":true} gives
     * mWhatsNew true, the other six flags false and the email null, whatever they held before.
     */
    public void saveEmailNotificationFromJSONObject(JSONObject emailNotificationObject) {
        if (emailNotificationObject != null) {

            mEmail = emailNotificationObject.optString("email", null);

            mWhatsNew = emailNotificationObject.optBoolean("rewards", false);
            mFeatures = emailNotificationObject.optBoolean("features", false);
            mSpecial = emailNotificationObject.optBoolean("special", false);
            mDrawing = emailNotificationObject.optBoolean("raffle", false);
            mMember = emailNotificationObject.optBoolean("member", false);
            mRecord = emailNotificationObject.optBoolean("record", false);
            mRecurring = emailNotificationObject.optBoolean("recurring", false);

        }
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public boolean isWhatsNew() {
        return mWhatsNew;
    }

    public void setWhatsNew(boolean whatsNew) {
        mWhatsNew = whatsNew;
    }

    public boolean isFeatures() {
        return mFeatures;
    }

    public void setFeatures(boolean features) {
        mFeatures = features;
    }

    public boolean isSpecial() {
        return mSpecial;
    }

    public void setSpecial(boolean special) {
        mSpecial = special;
    }

    public boolean isDrawing() {
        return mDrawing;
    }

    public void setDrawing(boolean drawing) {
        mDrawing = drawing;
    }

    public boolean isMember() {
        return mMember;
    }

    public void setMember(boolean member) {
        mMember = member;
    }

    public boolean isRecord() {
        return mRecord;
    }

    public void setRecord(boolean record) {
        mRecord = record;
    }

    public boolean isRecurring() {
        return mRecurring;
    }

    public void setRecurring(boolean recurring) {
        mRecurring = recurring;
    }
}
