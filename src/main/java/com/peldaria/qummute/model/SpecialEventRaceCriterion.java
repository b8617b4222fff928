package com.peldaria.qummute.model;

import java.io.Serializable;

import org.json.JSONObject;

public class SpecialEventRaceCriterion implements Serializable {

    //PRIVATE FIELDS
    private int mType;      // metric (e.g. 1116 active members) or organizations size (100, 200, 300, 500 all)
    private String mName;

    /**************************************************************************
     * CONSTRUCTORS
     **************************************************************************/
    public SpecialEventRaceCriterion(JSONObject jsonObject) {

        //SAVE JSON OBJECT TO RACE CRITERION
        saveSpecialEventRaceCriterionFromJSONObject(jsonObject);
    }

    /**
     * Method will load a special event race criterion from JSON object.
     *
     * @param jsonObject Special event race criterion JSON object
     */
    public void saveSpecialEventRaceCriterionFromJSONObject(JSONObject jsonObject) {

        //SAVE SPECIAL EVENT RACE CRITERION PROPERTIES
        if (jsonObject != null) {
            mType = jsonObject.optInt("type", -1);
            mName = WebService.optString(jsonObject, "name");
        }
    }

    /**************************************************************************
     * GETTERS
     **************************************************************************/

    //GETTERS FOR PRIVATE FIELDS
    public int getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }
}
