/*
 * A serializable affiliation id and name, built empty, from a name and id, or from a JSON object.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

public class OrganizationAffiliation implements Serializable {

    private int                 mAffiliationId;
    private String              mName;

    // Nested Constructors
    public OrganizationAffiliation() {
    }

    public OrganizationAffiliation(JSONObject affiliation) {
        saveAffiliationFromJSONObject(affiliation);
    }

    public OrganizationAffiliation(String name, int affiliationId) {
        mName = name;
        mAffiliationId = affiliationId;
    }

    // Methods
    public void saveAffiliationFromJSONObject(JSONObject affiliationDetails) {
        // Each key is read only when present, so a partial object updates just that field and a
        // second load merges rather than resets; a present id that isn't a number becomes 0.
        if (affiliationDetails != null) {
            if (affiliationDetails.has("id")) {
                mAffiliationId = affiliationDetails.optInt("id", 0);
            }

            if (affiliationDetails.has("name")) {
                mName = WebService.optString(affiliationDetails, "name");
            }

        }
    }

    // Getters & Setters
    public int getAffiliationId() {
        return mAffiliationId;
    }

    public void setAffiliationId(int affiliationId) {
        mAffiliationId = affiliationId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

}
