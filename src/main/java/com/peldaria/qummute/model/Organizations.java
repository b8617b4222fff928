package com.peldaria.qummute.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class Organizations implements Serializable {
    private transient WebService   mWebService;
    private Context                mContext;
    private List<Organization>     mOrganizations;
    private boolean                mGettingOrganizations;
    private Date                   mUpdatedDate;
    private Exception              mErrorGettingOrganizations;

    // Nested Constructors
    public Organizations(Context referenceContext) {
        // Setting up the context
        mContext = referenceContext.getApplicationContext();

        mOrganizations = new ArrayList<>();
    }

    // Methods

    public void searchForOrganizationsByName(String name) {
        // Let the helper method that calls the web service know that it needs to call the organizations by name web service
        searchForOrganizations(name, "/public/organizations");
    }

    public void searchForOrganizationsByURL(String url) {
        // Before we compare the URL we need to remove the HTTP scheme
        url = FormCheck.removeHTTPFromUrlString(url);

        // Let the helper method that calls the web service know that it needs to call the organizations by URL web service
        searchForOrganizations(url, "/public/organizationsbyurl");
    }

    public void clearOrganizations() {
        // Clear out any organizations and downloading date that we are currently holding in memory. Basically reset the
        // Organizations object back to it's default, empty state
        mUpdatedDate = null;
        mOrganizations.clear();
    }

    private void searchForOrganizations(String input, String webService)
    {
        // Setting up the initial variable use to track that we are downloading the Organization's from the web service
        mGettingOrganizations = true;
        mErrorGettingOrganizations = null;

        // Starting up our web service object if it has not been started yet
        if (mWebService == null) {
            // Starting up our WebService object
            mWebService = new WebService(mContext);
            mWebService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String data) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);

                        // Building up the new organization's list that we will be returning to the caller
                        List<Organization> newOrganizations = new ArrayList<>();

                        // Is there actually any data to parse? We might get zero results
                        if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                            // Parse the data section
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject organizationJSONObject = jsonArray.getJSONObject(i);

                                    if (organizationJSONObject != null) {
                                        // Getting the different data elements we will need to create an organization for the search result
                                        int orgId = 0;
                                        if (organizationJSONObject.has("id")) {
                                            orgId = organizationJSONObject.optInt("id", 0);
                                            if (orgId == 0) {
                                                // Fall back to reading the id as a string and converting it to an integer
                                                String orgIdString = organizationJSONObject.optString("id", null);
                                                if (orgIdString != null) {
                                                    orgId = Integer.parseInt(orgIdString);
                                                }
                                            }
                                        }

                                        String orgName = null;
                                        if (organizationJSONObject.has("label")) {
                                            orgName = organizationJSONObject.optString("label", null);
                                        }
                                        if (orgName == null) {
                                            if (organizationJSONObject.has("name")) {
                                               orgName = organizationJSONObject.optString("name", null);
                                            }
                                        }

                                        String orgUrl = null;
                                        if (organizationJSONObject.has("url")) {
                                            orgUrl = organizationJSONObject.optString("url", null);
                                        }

                                        // As long as we have values for the organization's orgId and orgName then we consider
                                        // this a valid search result
                                        if (orgId > 0 && orgName != null && orgName.length() > 0) {
                                            Organization org = new Organization();

                                            org.setName(orgName);
                                            org.setOrganizationId(orgId);
                                            org.setWebsite(orgUrl);

                                            newOrganizations.add(org);
                                        }
                                    }
                                }
                            }
                        }

                        // Setting up the results that we will send back for the organizations; the list may be empty
                        // if no organizations were returned
                        mOrganizations = newOrganizations;
                        mGettingOrganizations = false;
                        mUpdatedDate = new Date();

                        // Letting caller know we are done pulling the organizations down
                        EventBus.getDefault().post(new GotOrganizationsMessage());
                    } catch (Exception ex) {
                        // Something went wrong so let the caller know that we failed to get the organizations
                        failedToGetOrganizations(ex);
                    }
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    // Letting the caller know we failed to get any organizations
                    failedToGetOrganizations(e);
                }
            });
        }

        // Lastly we need to build up our request parameters so we search only for the input name
        Map <String, String> requestParameters = new HashMap<>();
        requestParameters.put("srch", input);

        // Calling the web service now that we have all the data ready to send to the web service
        mWebService.callQummuteWebservice(webService, "GET", requestParameters, null, false, null);
    }

    private void failedToGetOrganizations(Exception ex) {
        // Whenever something goes wrong we clear out any data that is potentially in our member variables so we don't
        // leave the Organizations object in an unexpected state
        mErrorGettingOrganizations = ex;

        clearOrganizations();

        // And we make sure we don't leave this method in the middle of a download state
        mGettingOrganizations = false;
        mUpdatedDate = null;

        // Letting the caller know we failed to get any organizations
        EventBus.getDefault().post(new FailedToGetOrganizationsMessage());
    }

    // Getters & Setters
    public List<Organization> getOrganizations() {
        return mOrganizations;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorGettingOrganizations() {
        return mErrorGettingOrganizations;
    }

    public boolean isGettingOrganizations() {
        return mGettingOrganizations;
    }

    // EventBus messages
    public static class GotOrganizationsMessage {
    }

    public static class FailedToGetOrganizationsMessage {
    }
}
