/*
 * Holds a member's contact details: two emails, two phones, three phone-preference flags, a
 * mailing name and a mailing Address. It is filled through the setters or from a flat JSON object
 * by saveContactInfoFromJSONObject, which the JSON constructor calls and which can be called again
 * later to overwrite the fields. The no-argument constructor and every non-null JSON load leave
 * the mailing address as an Address with setDontImputeAddresses(true) called on it.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ContactInfo implements Serializable {

    private String mPrimaryEmail;
    private String mSecondaryEmail;
    private String mPhone;
    private String mPhone2;
    private boolean mPhoneCall;
    private boolean mPhoneText;
    private boolean mPhoneOnly;
    private String mMailingName;
    private Address mMailingAddress;

    public ContactInfo() {
        // A fresh empty Address, so getMailingAddress does not return null on a newly made object.
        mMailingAddress = new Address();
        mMailingAddress.setDontImputeAddresses(true);
    }

    public ContactInfo(JSONObject jsonObject) {
        // This Address stays in place, without setDontImputeAddresses being called, only when
        // jsonObject is null; otherwise the load below replaces it.
        mMailingAddress = new Address();

        saveContactInfoFromJSONObject(jsonObject);
    }

    // fields: primary_email, secondary_email, phone, phone2, phone_call, phone_text, phone_only, mailing_name,
    // and the mailing address as user_address1, user_address2, user_city, user_state, user_zipcode
    public void saveContactInfoFromJSONObject(JSONObject jsonObject) {
        // A null object changes nothing, so every field keeps its current value.
        if (jsonObject != null) {
            mPrimaryEmail = WebService.optString(jsonObject, "primary_email");
            mSecondaryEmail = WebService.optString(jsonObject, "secondary_email");
            mPhone = WebService.optString(jsonObject, "phone");
            mPhone2 = WebService.optString(jsonObject, "phone2");
            // The three flags fall back to false when the key is missing or can't be read as a
            // boolean.
            mPhoneCall = jsonObject.optBoolean("phone_call", false);
            mPhoneText = jsonObject.optBoolean("phone_text", false);
            mPhoneOnly = jsonObject.optBoolean("phone_only", false);
            mMailingName = WebService.optString(jsonObject, "mailing_name");
            // The address is built from the same flat object, so an Address set earlier is
            // discarded rather than merged.
            mMailingAddress = new Address(jsonObject);
            mMailingAddress.setDontImputeAddresses(true);
        }
    }

    public String getPrimaryEmail() {
        return mPrimaryEmail;
    }

    public void setPrimaryEmail(String primaryEmail) {
        mPrimaryEmail = primaryEmail;
    }

    public String getSecondaryEmail() {
        return mSecondaryEmail;
    }

    public void setSecondaryEmail(String secondaryEmail) {
        mSecondaryEmail = secondaryEmail;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public String getPhone2() {
        return mPhone2;
    }

    public void setPhone2(String phone2) {
        mPhone2 = phone2;
    }

    public boolean isPhoneCall() {
        return mPhoneCall;
    }

    public void setPhoneCall(boolean phoneCall) {
        mPhoneCall = phoneCall;
    }

    public boolean isPhoneText() {
        return mPhoneText;
    }

    public void setPhoneText(boolean phoneText) {
        mPhoneText = phoneText;
    }

    public boolean isPhoneOnly() {
        return mPhoneOnly;
    }

    public void setPhoneOnly(boolean phoneOnly) {
        mPhoneOnly = phoneOnly;
    }

    public String getMailingName() {
        return mMailingName;
    }

    public void setMailingName(String mailingName) {
        mMailingName = mailingName;
    }

    public Address getMailingAddress() {
        return mMailingAddress;
    }

    public void setMailingAddress(Address mailingAddress) {
        // Stores the given Address as is; setDontImputeAddresses is not called on it here.
        mMailingAddress = mailingAddress;
    }
}
