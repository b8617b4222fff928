/*
 * Describes how a reward is delivered: a mode number, a mailing name and Address, and a list of
 * email addresses from which one can be picked. The JSON load merges into the current object, so
 * fields whose keys are absent keep their values. selectEmail and setSelectedMobile record the
 * member's choice, and getSelectedEmail turns the stored index into an address.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Fulfillment implements Serializable {

    // Mode: 0 - U.S. mail, 1 - email with code, 2 - email only, 3 - mobile (Globals.REWARD_FULFILLMENT_*)
    private int mMode;
    private String mName;           // mailing name
    private Address mAddress;       // mailing address
    private List<String> mEmails;
    /**
     * -1 means no email is chosen; getSelectedEmail treats any index outside the list the same
     * way.
     */
    private int mSelectedEmail = -1;
    private boolean mSelectedMobile;

    public Fulfillment() {
        mAddress = new Address();
        mEmails = new ArrayList<>();
    }

    public Fulfillment(JSONObject jsonObject) {
        // Runs the no-argument constructor first so mAddress and mEmails exist before the load
        // writes into them.
        this();
        saveFulfillmentFromJSONObject(jsonObject);
    }

    // fields: mode, name, address1, address2, city, state, zip, emails[] (or a single email)
    public void saveFulfillmentFromJSONObject(JSONObject jsonObject) {
        if (jsonObject != null) {
            if (jsonObject.has("mode"))
                mMode = jsonObject.optInt("mode", 0);
            if (jsonObject.has("name"))
                mName = WebService.optString(jsonObject, "name");

            // The existing Address reads its own keys from this flat object, so the address is
            // updated in place.
            mAddress.saveAddressFromJSONObject(jsonObject);

            // An emails array wins over a single email key; either one replaces the list, and with
            // neither key the list is left as it was.
            JSONArray emails = jsonObject.optJSONArray("emails");
            if (emails != null) {
                mEmails.clear();
                for (int i = 0; i < emails.length(); i++) {
                    String email = emails.optString(i, null);
                    // Null or empty entries are dropped, so ["first", "", "second"] gives a
                    // two-item list in which index 1 means "second".
                    if (email != null && email.length() > 0)
                        mEmails.add(email);
                }
            } else if (jsonObject.has("email")) {
                String email = WebService.optString(jsonObject, "email");
                mEmails.clear();
                if (email != null && email.length() > 0)
                    mEmails.add(email);
            }
        }
    }

    // index into getEmails(), -1 for none (mobile)
    public void selectEmail(int index) {
        // No bounds check here; an index past the end of the list only makes getSelectedEmail
        // return null.
        mSelectedEmail = index;
    }

    // the email the reward is to be sent to, null when none is selected
    public String getSelectedEmail() {
        if (mSelectedEmail >= 0 && mSelectedEmail < mEmails.size())
            return mEmails.get(mSelectedEmail);
        return null;
    }

    public int getMode() {
        return mMode;
    }

    public String getName() {
        return mName;
    }

    public Address getAddress() {
        return mAddress;
    }

    public List<String> getEmails() {
        // Returns the live list, so changes made by callers affect later index lookups.
        return mEmails;
    }

    public boolean isSelectedMobile() {
        return mSelectedMobile;
    }

    public void setSelectedMobile(boolean selectedMobile) {
        mSelectedMobile = selectedMobile;
    }
}
