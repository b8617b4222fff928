/*
 * Loads extra details for one location from the web service and reports the outcome as an EventBus
 * message instead of a return value. fetchSpecialLocation builds the request path from the
 * inherited location id. The listener it installs reads the first entry of the response's "data"
 * array into the provider, the website and the inherited location fields, then stamps the update
 * time. Callers register for GotSpecialLocationMessage and FailedToGetSpecialLocationMessage to
 * learn when the getters hold fresh values.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SpecialLocation extends Location implements Serializable {

    private String mProvider;
    private String mWebsite;

    private Date mUpdatedDate;

    /**
     * Marked transient, so Java serialization skips it; a deserialized instance starts with null
     * here and builds a new service on its next fetch.
     */
    private transient WebService mWebService;

    public void fetchSpecialLocation(final Context context) {

        if (getLocationId() > 0) {

            // The service and its listener are built once and reused, so the context from the
            // first call is the one given to the service.
            if (mWebService == null) {
                mWebService = new WebService(context);
                mWebService.setDownloadListener(new WebService.DownloadListener() {

                    @Override
                    public void onDownloadComplete(String contents) {

                        try {
                            JSONObject responseContents = new JSONObject(contents);
                            JSONArray locationJSONArray = responseContents.getJSONArray("data");

                            // Only the first array entry is read, and an empty array counts as a
                            // failure.
                            if (locationJSONArray != null && locationJSONArray.length() > 0) {
                                JSONObject locationJSONObject = locationJSONArray.getJSONObject(0);
                                if (locationJSONObject != null) {

                                    // Set instance variables from JSON response
                                    mProvider = WebService.optString(locationJSONObject, "provider");
                                    mWebsite = WebService.optString(locationJSONObject, "website");

                                    saveLocationFromJSONObject(locationJSONObject);

                                    // Set only after the fields above are filled, so a non-null
                                    // date means a fetch has succeeded at least once.
                                    mUpdatedDate = new Date();
                                    EventBus.getDefault().post(new GotSpecialLocationMessage());
                                }
                                else {
                                    EventBus.getDefault().post(new FailedToGetSpecialLocationMessage());
                                }
                            }
                            else {
                                EventBus.getDefault().post(new FailedToGetSpecialLocationMessage());
                            }

                        } catch (Exception e) {
                            // Any parse error, such as contents that are not JSON or lack a "data"
                            // array, ends in the same failure message.
                            EventBus.getDefault().post(new FailedToGetSpecialLocationMessage());
                        }
                    }

                    @Override
                    public void onDownloadFailed(Exception exception) {
                        EventBus.getDefault().post(new FailedToGetSpecialLocationMessage());
                    }
                });
            }
            mWebService.callQummuteWebservice("/public/parkandrides/" + String.valueOf(getLocationId()), "GET", null, null, false, null);

        }
        else {
            // Ids of zero or less never reach the network, and the failure message is posted at
            // once.
            EventBus.getDefault().post(new FailedToGetSpecialLocationMessage());
        }
    }

    /*
     * Public Properties
     */
    public String getProvider() {
        return mProvider;
    }

    public String getWebsite() {
        return mWebsite;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    /*
     * Message Classes
     */
    public static class GotSpecialLocationMessage { }
    public static class FailedToGetSpecialLocationMessage { }
}
