/*
 * Caches the invite-friends content (page text, SMS, email, Facebook and Twitter share messages
 * and the user's first name) in one shared instance, loaded from the "/member/invite" web service.
 * fetchInvites answers from the cache when it is under 24 hours old by posting
 * GotInviteFriendsMessage; otherwise it starts a request, and mGettingInvites keeps a second one
 * from starting. The download listener parses the JSON into the fields and posts
 * GotInviteFriendsMessage. Any network or parse error goes to failedToGetInvites, which clears the
 * fields and posts FailedToGetInviteFriendsMessage. Callers subscribe on the default EventBus and
 * then read the getters.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.media.Image;

import com.peldaria.qummute.view.HTML;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class InviteFriends
{
    private static InviteFriends sInviteFriends;
    private String mPageContent;
    private String mTextMessage;
    private String mEmailBody;
    private String mEmailSubject;
    private String mTwitterDescription;
    private String mTwitterURL;
    private String mFacebookDescription;
    private String mFacebookURL;
    private String mFacebookName;
    private Image mFacebookPicture;
    private String mFirstName;
    private Exception mErrorGettingInvites;
    /**
     * Time of the last successful parse. Null means there is no cached data, so fetchInvites will
     * make a request.
     */
    private Date mUpdatedDate;
    /**
     * True while a request is in flight, so repeated fetchInvites calls do not start another one.
     */
    private boolean mGettingInvites;
    /**
     * Set by refreshInvites to skip the cache on the next fetch; reset when a request completes or
     * fails.
     */
    private boolean mRefresh;
    
    /**
     * Created on the first request and reused afterwards, so the download listener is attached
     * only once.
     */
    private transient WebService mWebService;
    
    public static InviteFriends get()
    {
        if(sInviteFriends == null)
        {
            sInviteFriends = new InviteFriends();
        }
        return sInviteFriends;
    }

    private
    InviteFriends()
    {
        
    }
    
    public void
    fetchInvites(Context context)
    {
        // The application context is used to build the WebService and to read Branding.
        Context appContext = context.getApplicationContext();
        
        if(mUpdatedDate != null)
        {
            //make sure the invites have been updated in the last 24 hours (86400 seconds)
            long diff = new Date().getTime() - mUpdatedDate.getTime();
            // Milliseconds are turned into seconds. Example: an update 25 hours ago gives diff
            // 90,000,000, so timeInterval is 90000, which is over 86400; clearInvites then nulls
            // mUpdatedDate and the branch below requests fresh data.
            int timeInterval = (int) (diff / 1000);
            if(timeInterval > 86400)
            {
                //clear the invites!
                clearInvites();
            }
        }

        // With fresh cached data and no forced refresh, receivers are told at once and no network
        // call is made.
        if(mUpdatedDate != null && !mRefresh)
        {
            EventBus.getDefault().post(new GotInviteFriendsMessage());
        }
        else if(!mGettingInvites)
        {
            // Reached only when no request is running. If one is already in flight, nothing is
            // posted here and the caller gets the message that request posts.
            mGettingInvites = true;
            // Drops the error from an earlier attempt so getErrorGettingInvites reflects only this
            // request.
            mErrorGettingInvites = null;
            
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
                            JSONObject data = jsonObject.getJSONObject("data");
                            if(data != null)
                            {
                                // Markup is stripped and the text trimmed. If "html" is missing,
                                // mPageContent keeps whatever value it already had.
                                String html = data.optString("html", null);
                                if(html != null)
                                {
                                    mPageContent = HTML.removeHTMLFromString(html).trim();
                                }

                                JSONObject messages = data.optJSONObject("messages");
                                JSONObject user = data.optJSONObject("user");
                                
                                // The message and user fields are filled only when page content,
                                // messages and user are all present. Otherwise the fetch still
                                // counts as a success and those fields keep their previous values.
                                if(mPageContent != null && messages != null && user != null)
                                {
                                    mTextMessage = messages.optString("text");
                                    
                                    // getJSONObject throws JSONException when a key is missing, so
                                    // a response without email, facebook or twitter fails the
                                    // whole fetch through the catch below.
                                    JSONObject email = messages.getJSONObject("email");
                                    JSONObject facebook = messages.getJSONObject("facebook");
                                    JSONObject twitter = messages.getJSONObject("twitter");
                                    
                                    if(email != null)
                                    {
                                        // Email fields default to null when absent, while the
                                        // Facebook, Twitter and text fields use optString's
                                        // empty-string default.
                                        mEmailBody = email.optString("body", null);
                                        mEmailSubject = email.optString("subject", null);
                                    }

                                    if(facebook != null)
                                    {
                                        mFacebookDescription = facebook.optString("description");
                                        mFacebookName = facebook.optString("name");
                                        mFacebookURL = facebook.optString("link");
                                    }

                                    if(twitter != null)
                                    {
                                        mTwitterDescription = twitter.optString("description");
                                        mTwitterURL = twitter.optString("link");
                                    }
                                
                                    mFirstName = user.optString("firstname");
                                }
                            }
                            
                            // Reached even when parts of the data were missing, so the timestamp
                            // marks the cache as fresh for the next 24 hours.
                            mGettingInvites = false;
                            mRefresh = false;
                            
                            mUpdatedDate = new Date();
                            
                            EventBus.getDefault().post(new GotInviteFriendsMessage());
                        }
                        catch(Exception e)
                        {
                            // Any exception from parsing becomes a failure, the same as a download
                            // error.
                            failedToGetInvites(e);
                        }
                    }

                    @Override
                    public void
                    onDownloadFailed(Exception e)
                    {
                        failedToGetInvites(e);
                    }
                });
            }

            Map<String, String> params = null;
            // A region parameter is sent only for branded builds with a positive operating region
            // id; otherwise params stays null.
            if(Branding.get(appContext).isBranded() && Branding.get(appContext).getOperatingRegionId() > 0)
            {
                params = new HashMap<String, String>();
                params.put("region", String.valueOf(Branding.get(appContext).getOperatingRegionId()));
            }
            
            String serviceName = "/member/invite";
            // The result comes back asynchronously through the listener set above.
            mWebService.callQummuteWebservice(serviceName, "GET", params, null, false, null);
        }
    }
    
    /**
     * Keeps the exception for getErrorGettingInvites and wipes cached content so stale data is not
     * shown. It also resets the in-flight and refresh flags so the next fetchInvites tries again.
     */
    private void
    failedToGetInvites(Exception e)
    {
        mErrorGettingInvites = e;
        
        clearInvites();
        
        mGettingInvites = false;
        
        mUpdatedDate = null;
        
        mRefresh = false;
        
        EventBus.getDefault().post(new FailedToGetInviteFriendsMessage());
    }
    
    public
    void
    refreshInvites(Context context)
    {
        // If a request is already running, fetchInvites starts no new one; the running request's
        // result is used and clears this flag.
        mRefresh = true;
        
        fetchInvites(context);
    }
    
    private
    void
    clearInvites()
    {
        mPageContent = null;
        mEmailSubject = null;
        mEmailBody = null;
        mTextMessage = null;
        mFacebookDescription = null;
        mFacebookURL = null;
        mFacebookName = null;
        mTwitterDescription = null;
        mTwitterURL = null;
        mFirstName = null;
        
        // Nulling the timestamp marks the cache as empty, so the next fetchInvites makes a
        // request.
        mUpdatedDate = null;
    }
    
    //all the get methods
    public static
    InviteFriends getInviteFriends()
    {
        // Unlike get(), this does not create the instance, so it returns null until get() has been
        // called.
        return sInviteFriends;
    }

    public
    String getPageContent()
    {
        return mPageContent;
    }

    public
    String getEmailSubject()
    {
        return mEmailSubject;
    }

    public
    String getEmailBody()
    {
        return mEmailBody;
    }

    public
    String getTextMessage()
    {
        return mTextMessage;
    }

    public
    String getFacebookDescription()
    {
        return mFacebookDescription;
    }

    public
    String getFacebookURL()
    {
        return mFacebookURL;
    }

    public
    String getFacebookName()
    {
        return mFacebookName;
    }

    public
    Image getFacebookPicture()
    {
        return mFacebookPicture;
    }

    public
    String getTwitterDescription()
    {
        return mTwitterDescription;
    }

    public
    String getTwitterURL()
    {
        return mTwitterURL;
    }

    public
    String getFirstName()
    {
        return mFirstName;
    }

    public
    Date getUpdatedDate()
    {
        return mUpdatedDate;
    }

    public
    Exception getErrorGettingInvites()
    {
        return mErrorGettingInvites;
    }

    public
    boolean isGettingInvites()
    {
        return mGettingInvites;
    }

    /**
     * Posted after a successful fetch or a cache hit. It carries no data; receivers read the
     * getters.
     */
    public static class GotInviteFriendsMessage
    {
    }

    /**
     * Posted after a failed fetch; the cause is available from getErrorGettingInvites.
     */
    public static class FailedToGetInviteFriendsMessage
    {
    }

}
