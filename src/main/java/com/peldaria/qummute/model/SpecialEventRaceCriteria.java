package com.peldaria.qummute.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpecialEventRaceCriteria implements Serializable {

    //PRIVATE FIELDS
    private List<SpecialEventRaceCriterion> mMetrics;
    private List<SpecialEventRaceCriterion> mOrganizations;

    /**************************************************************************
     * CONSTRUCTORS
     **************************************************************************/
    public SpecialEventRaceCriteria() {
        super();
    }

    public SpecialEventRaceCriteria(JSONObject jsonObject) {

        //SAVE JSON OBJECT TO RACE CRITERIA
        saveSpecialEventRaceCriteriaFromJSONObject(jsonObject);
    }

    /**
     * Method will load special event race criteria from JSON object.
     *
     * @param jsonObject Special event race criteria JSON object
     */
    public void saveSpecialEventRaceCriteriaFromJSONObject(JSONObject jsonObject) {

        //SAVE SPECIAL EVENT RACE CRITERIA PROPERTIES
        if (jsonObject != null) {

            //ADD AVAILABLE METRICS
            JSONArray metricsJSON = jsonObject.optJSONArray("metrics");
            if (metricsJSON != null) {

                //CREATE NEW LIST OF METRICS OR CLEAR EXISTING
                if (mMetrics == null) {
                    mMetrics = new ArrayList<>();
                } else {
                    mMetrics.clear();
                }

                //ADD EACH AVAILABLE METRIC TO LIST
                for (int loop = 0; loop < metricsJSON.length(); loop++) {
                    try {
                        JSONObject metricJSON = (JSONObject)metricsJSON.get(loop);
                        SpecialEventRaceCriterion raceCriterion = new SpecialEventRaceCriterion(metricJSON);
                        mMetrics.add(raceCriterion);
                    } catch (Exception ex) {
                        //IGNORE ANY EXCEPTIONS
                    }
                }
            }

            //ADD AVAILABLE ORGANIZATIONS
            JSONArray organizationsJSON = jsonObject.optJSONArray("organizations");
            if (organizationsJSON != null) {

                //CREATE NEW LIST OF ORGANIZATIONS OR CLEAR EXISTING
                if (mOrganizations == null) {
                    mOrganizations = new ArrayList<>();
                } else {
                    mOrganizations.clear();
                }

                //ADD EACH AVAILABLE ORGANIZATION TO LIST
                for (int loop = 0; loop < organizationsJSON.length(); loop++) {
                    try {
                        JSONObject organizationJSON = (JSONObject)organizationsJSON.get(loop);
                        SpecialEventRaceCriterion raceCriterion = new SpecialEventRaceCriterion(organizationJSON);
                        mOrganizations.add(raceCriterion);
                    } catch (Exception ex) {
                        //IGNORE ANY EXCEPTIONS
                    }
                }
            }
        }
    }

    /**************************************************************************
     * GETTERS
     **************************************************************************/

    //GETTERS FOR PRIVATE FIELDS
    public List<SpecialEventRaceCriterion> getMetrics() {
        return mMetrics;
    }

    public List<SpecialEventRaceCriterion> getOrganizations() {
        return mOrganizations;
    }
}
