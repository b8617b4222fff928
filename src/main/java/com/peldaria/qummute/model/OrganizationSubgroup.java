/*
 * Holds one subgroup's id and name, set from JSON, from explicit values, or by copying another
 * instance. Parsing changes a field only when its key is present, so repeated parses merge into
 * the current values.
 */
package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

public class OrganizationSubgroup implements Serializable {

    private int                 mSubgroupId;
    private String              mName;

    // Nested Constructors
    public OrganizationSubgroup() {
    }

    /**
     * A null object leaves the id at 0 and the name null.
     */
    public OrganizationSubgroup(JSONObject subgroup) {
        saveSubgroupFromJSONObject(subgroup);
    }

    public OrganizationSubgroup(String name, int subgroupId) {
        mName = name;
        mSubgroupId = subgroupId;
    }


    /**
     * A null source leaves the id at 0 and the name null. Since both fields are an int and a
     * String, this copy is independent of the source.
     */
    public OrganizationSubgroup(OrganizationSubgroup copyCat) {
        if (copyCat != null) {
            mSubgroupId         = copyCat.getSubgroupId();
            mName               = copyCat.getName();
        }
    }

    // Methods
    public void saveSubgroupFromJSONObject(JSONObject subgroupDetails) {
        if (subgroupDetails != null) {
            if (subgroupDetails.has("id")) {
                // A non-numeric "id" gives 0.
                mSubgroupId = subgroupDetails.optInt("id", 0);
            }

            if (subgroupDetails.has("name")) {
                mName = WebService.optString(subgroupDetails, "name");
            }

        }
    }

    // Getters & Setters
    public int getSubgroupId() {
        return mSubgroupId;
    }

    public void setSubgroupId(int subgroupId) {
        mSubgroupId = subgroupId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

}
