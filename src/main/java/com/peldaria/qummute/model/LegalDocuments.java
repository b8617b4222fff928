/*
 * Keeps one shared cache of legal documents downloaded from the "/public/legal" web service and
 * reports each outcome as an EventBus message. fetchDocuments answers from the cache when it is
 * under 24 hours old and no refresh is pending; otherwise it starts a GET request, unless one is
 * already running. refreshDocuments sets a flag first, so even a fresh cache is downloaded again.
 * On success the listener parses the "data" array, swaps in the new list and stamps the time; any
 * parse or network failure clears the cache and records the exception. Subscribers then read the
 * state through the getters.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class LegalDocuments
{
    /**
     * Created on the first call to get() and reused by every later call.
     */
    private static LegalDocuments sLegalDocuments;
    private List<LegalDocument> mDocuments;
    private Exception mErrorGettingDocuments;
    private Date mUpdatedDate;
    /**
     * True from the start of a request until it succeeds or fails, so repeated fetch calls in
     * between start no second request.
     */
    private boolean mGettingDocuments;
    /**
     * Reset to false on both success and failure.
     */
    private boolean mRefresh;
    
    private transient WebService mWebService;

    public static LegalDocuments get()
    {
        if(sLegalDocuments == null)
        {
            sLegalDocuments = new LegalDocuments();
        }
        return sLegalDocuments;
    }
    
    private
    LegalDocuments()
    {
        mDocuments = new ArrayList<LegalDocument>();
    }
    
    public
    void
    fetchDocuments(Context context)
    {
        // The WebService built below is kept in a field across calls, so it is given the
        // application context rather than the caller's context.
        Context appContext = context.getApplicationContext();
        
        if(mUpdatedDate != null)
        {
            //make sure the legal documents have been updated in the last 24 hours (86400 seconds)
            long diff = new Date().getTime() - mUpdatedDate.getTime();
            // The difference is in milliseconds, so it is divided by 1000 to get seconds; for
            // example, 25 hours gives 90000 seconds, which is over 86400 and clears the cache.
            int timeInterval = (int) (diff / 1000);
            if(timeInterval > 86400)
            {
                //clear the legal documents!
                clearDocuments();
            }
        }

        // A stale cache was cleared above, leaving mUpdatedDate null, so it falls through to a new
        // request here.
        if(mUpdatedDate != null && !mRefresh)
        {
            EventBus.getDefault().post(new GotLegalDocumentsMessage());
        }
        else if(!mGettingDocuments)
        {
            mGettingDocuments = true;
            mErrorGettingDocuments = null;
            
            // The service and its listener are created only once; the listener reads the fields
            // when each download ends, so later requests reuse it.
            if(mWebService == null)
            {
                mWebService = new WebService(appContext);
                mWebService.setDownloadListener(new WebService.DownloadListener()
                {
                    @Override
                    public void
                    onDownloadComplete(String result)
                    {
                        try
                        {
                            JSONObject jsonObject = new JSONObject(result);
                            // A missing or non-array "data" key throws JSONException, which goes
                            // to failedToGetDocuments.
                            JSONArray data = jsonObject.getJSONArray("data");
                            if(data != null)
                            {
                                List<LegalDocument> documents = new ArrayList<LegalDocument>();
                                for(int i=0;i<data.length();i++)
                                {
                                    JSONObject documentObject = data.getJSONObject(i);
                                    LegalDocument document = new LegalDocument(documentObject);
                                    documents.add(document);
                                }
                                
                                // A new list replaces the old one, so a list a caller got earlier
                                // from getDocuments keeps its old entries.
                                mDocuments = documents;
                                
                                mGettingDocuments = false;
                                mRefresh = false;
                                
                                // fetchDocuments measures the cache's age from this time.
                                mUpdatedDate = new Date();
                                
                                EventBus.getDefault().post(new GotLegalDocumentsMessage());
                            }
                        }
                        catch(Exception e)
                        {
                            failedToGetDocuments(e);
                        }
                    }

                    @Override
                    public void
                    onDownloadFailed(Exception e)
                    {
                        failedToGetDocuments(e);
                    }
                });
            }

            Map<String, String> params = null;
            // The region parameter is sent only for a branded build with a positive region id;
            // otherwise params stays null.
            if(Branding.get(appContext).isBranded() && Branding.get(appContext).getOperatingRegionId() > 0)
            {
                params = new HashMap<String, String>();
                params.put("region", String.valueOf(Branding.get(appContext).getOperatingRegionId()));
            }
            
            String serviceName = "/public/legal";
            mWebService.callQummuteWebservice(serviceName, "GET", params, null, false, null);
        }
    }
    
    private void
    failedToGetDocuments(Exception e)
    {
        mErrorGettingDocuments = e;
        
        clearDocuments();
        
        mGettingDocuments = false;
        
        // With no date set, the next fetchDocuments call retries instead of reporting success.
        mUpdatedDate = null;
        
        mRefresh = false;
        
        EventBus.getDefault().post(new FailedToGetLegalDocumentsMessage());
    }
    
    public
    void
    refreshDocuments(Context context)
    {
        mRefresh = true;
        
        fetchDocuments(context);
    }
    
    private
    void
    clearDocuments()
    {
        // Empties the current list in place, so a caller holding it from getDocuments also sees it
        // empty.
        mDocuments.clear();
        
        mUpdatedDate = null;
    }
    
    //get methods
    public
    List<LegalDocument> getDocuments()
    {
        return mDocuments;
    }
    
    public
    Date getUpdatedDate()
    {
        return mUpdatedDate;
    }
    
    public
    Exception getErrorGettingDocuments()
    {
        return mErrorGettingDocuments;
    }
    
    public
    boolean isGettingDocuments()
    {
        return mGettingDocuments;
    }
    
    public
    boolean isRefresh()
    {
        return mRefresh;
    }

    /**
     * Carries no data; subscribers read the results through the getters.
     */
    public static class GotLegalDocumentsMessage
    {
    }

    public static class FailedToGetLegalDocumentsMessage
    {
    }

}
