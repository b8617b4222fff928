package com.peldaria.qummute.model;

import android.content.Context;
import android.text.SpannableString;

import java.io.Serializable;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class SpecialEventLeader implements Serializable {

    //PRIVATE FIELDS
    private int mOrgId;
    private int mLocationId;
    private double mValue;
    private String mValueLabel;

    //PRE-FORMATTED FIELDS
    private String mFormattedName;
    private transient SpannableString mFormattedValue;

    //RACE-DETAILS PROPERTIES
    private boolean mGettingResults;
    private Exception mErrorGettingResults;
    private SpecialEventResults mResults;
    private Date mResultsUpdatedDate;

    /**************************************************************************
     * CONSTRUCTORS
     **************************************************************************/
    public SpecialEventLeader() {
        super();
    }

    public SpecialEventLeader(JSONObject jsonObject) {

        //SAVE JSON OBJECT TO LEADER
        saveSpecialEventLeaderFromJSONObject(jsonObject);
    }

    /**
     * Method will load special event leader properties from JSON object.
     *
     * @param jsonObject Special event leader JSON object
     */
    private void saveSpecialEventLeaderFromJSONObject(JSONObject jsonObject) {

        //SAVE SPECIAL EVENT LEADER PROPERTIES
        if (jsonObject != null) {

            //SAVE SPECIAL EVENT LEADER PROPERTIES
            mOrgId = jsonObject.optInt("org_id", -1);
            mLocationId = jsonObject.optInt("location_id", -1);
            mValue = jsonObject.optDouble("value", -1);
            mValueLabel = WebService.optString(jsonObject, "label");
        }
    }

    /**
     * Method will fetch the results for a special event organization via web service call.
     *
     * @param context Context
     * @param specialEventId Special event ID
     */
    public void fetchResults(final Context context,  int specialEventId) {

        //ENSURE METHOD NOT ALREADY RUNNING
        if (!mGettingResults) {

            //SET AS GETTING RESULTS
            mGettingResults = true;
            mErrorGettingResults = null;

            //DOWNLOAD RESULTS BY CALLING WEB SERVICE
            WebService webService = new WebService(context.getApplicationContext());
            webService.setDownloadListener(new WebService.DownloadListener() {

                /**
                 * Page has been downloaded successfully, so parse results.
                 *
                 * @param response Json response of results
                 */
                @Override
                public void onDownloadComplete(final String response) {

                    try {

                        //GET SPECIAL EVENT RESULTS
                        JSONObject resultsJson = new JSONObject(response);
                        resultsJson = resultsJson.optJSONObject("data");
                        if (resultsJson != null) {
                            mResults = new SpecialEventResults(context, resultsJson);
                        }

                        //SAVE TIME FINISHED
                        mGettingResults = false;
                        mResultsUpdatedDate = new Date();

                        //SEND SUCCESS MESSAGE
                        EventBus.getDefault().post(new GotSpecialEventOrgResultsMessage());

                    } catch (Exception ex) {
                        failedToGetResults(ex);
                    }
                }

                /**
                 * Page failed to download, so post failure message.
                 *
                 * @param ex Exception that caused the failure
                 */
                @Override
                public void onDownloadFailed(final Exception ex) {
                    failedToGetResults(ex);
                }
            });

            //PREPARE MOBILE WEB SERVICE PARAMETERS
            String webServiceName = "/public/special_events/" + specialEventId + "/organizations/" +
                    mOrgId + "/aggregates";
            webService.callQummuteWebservice(webServiceName, "GET", null,
                    null, false, null);
        }
    }

    /**
     * Method will post a message to the UI when the request for results has failed.
     *
     * @param errorGettingResults Exception that caused failure
     */
    private void failedToGetResults(Exception errorGettingResults) {

        //FAILED TO GET RESULTS
        mErrorGettingResults = errorGettingResults;

        //CLEAR STATE
        mGettingResults = false;
        mResultsUpdatedDate = null;

        //SEND FAILED MESSAGE
        EventBus.getDefault().post(new FailedToGetSpecialEventOrgResultsMessage());
    }

    /**************************************************************************
     * GETTERS
     **************************************************************************/

    public int getOrgId() {
        return mOrgId;
    }

    public int getLocationId() {
        return mLocationId;
    }

    public double getValue() {
        return mValue;
    }

    public String getValueLabel() {
        return mValueLabel;
    }

    //PRE-FORMATTED FIELDS
    public String getFormattedName() {
        return mFormattedName;
    }

    public void setFormattedName(String formattedName) {
        mFormattedName = formattedName;
    }

    public SpannableString getFormattedValue() {
        return mFormattedValue;
    }

    public void setFormattedValue(SpannableString formattedValue) {
        mFormattedValue = formattedValue;
    }

    //RACE-DETAILS PROPERTIES
    public Exception getErrorGettingResults() { return mErrorGettingResults; }
    public boolean isGettingResults() { return mGettingResults; }
    public SpecialEventResults getResults() { return mResults; }
    public Date getResultsUpdatedDate() { return mResultsUpdatedDate; }

    /**************************************************************************
     * SETTERS
     **************************************************************************/

    public void setOrgId(int orgId) {
        mOrgId = orgId;
    }

    /**************************************************************************
     * MESSAGES
     **************************************************************************/

    public static class GotSpecialEventOrgResultsMessage { }
    public static class FailedToGetSpecialEventOrgResultsMessage { }
}
