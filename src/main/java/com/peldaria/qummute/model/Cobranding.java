/*
 * Keeps the current member's cobrands (up to two ids, with names and logo URLs) and each cobrand's
 * page CSS and HTML, loads them from the web service, and lets callers read them through getters.
 * One shared instance, made on first use, registers itself on the EventBus; location or profile
 * change messages wipe both caches. fetchCobranding reuses loaded data for up to a day unless
 * refreshCobranding asked for a reload. fetchCobrandPage only requests an id that matches one of
 * the loaded ids, so it needs fetchCobranding to succeed first. Each kind of fetch has a busy flag
 * that blocks overlapping requests, and each reports its result by posting a Got or Failed
 * message, after which callers read the fields.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class Cobranding {
    private static final String TAG = "QM_Cobranding";
    private static Cobranding sCobranding;
    private int mCobrandId1;
    private int mCobrandId2;
    private String mName1;
    private String mName2;
    private String mLogoURL1;
    private String mLogoURL2;
    private String mCSS1;
    private String mCSS2;
    private String mHTML1;
    private String mHTML2;
    private boolean mCobranding;
    private int mCobrandings;
    private Date mUpdatedDate;
    private Exception mErrorGettingCobranding;
    private Exception mErrorGettingCobrandPage;
    private boolean mGettingCobranding;
    private boolean mGettingCobrandPage;
    private boolean mRefresh;

    /**
     * Returns the shared instance, making it on the first call; making it also registers it on the
     * bus.
     */
    public static Cobranding get()
    {
        if (sCobranding == null) {
            sCobranding = new Cobranding();
        }
        return sCobranding;
    }

    /**
     * Registration is what lets the three subscriber methods below receive location and profile
     * change messages.
     */
    private Cobranding() {
        EventBus.getDefault().register(this);
    }

    /**
     * MAIN thread mode delivers these messages on the main thread, so the cache reset runs there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHomeLocationChangedMessage(Location.HomeLocationChangedMessage event) {
        regionChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOrganizationLocationChangedMessage(Location.OrganizationLocationChangedMessage event) {
        regionChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangedProfileMessage(User.ChangedProfileMessage event) {
        regionChanged();
    }

    /**
     * Wipes the cobrands and pages but leaves busy flags alone, so a response still in flight can
     * fill the fields again after this.
     */
    private void regionChanged() {
        clearCobranding();
        clearCobrandPage();
    }

    public void fetchCobranding(final Context context) {
        if (mUpdatedDate != null) {
            Date now = new Date();
            // Age of the cached data in seconds. For example, data loaded 25 hours ago gives
            // 90000, which is more than 86400, so the cache is cleared.
            int age = (int) ((now.getTime() - mUpdatedDate.getTime()) / 1000);    // seconds
            if (age > 60 * 60 * 24) {  // 1 day
                // clearCobranding also sets mUpdatedDate to null, which makes the check below send
                // a new request.
                clearCobranding();
            }
        }
        if (mUpdatedDate == null || mRefresh) {
            // While a request is pending, this call sends nothing and posts nothing; the caller
            // gets the message posted by the pending request.
            if (!mGettingCobranding) {
                mGettingCobranding = true;
                mErrorGettingCobranding = null;
                // The service and its listener are made once and reused by every later cobranding
                // fetch.
                if (mCobrandingWebService == null) {
                    mCobrandingWebService = new WebService(context.getApplicationContext());
                    mCobrandingWebService.setDownloadListener(new WebService.DownloadListener() {
                        @Override
                        public void onDownloadComplete(String response) {
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                // getJSONObject throws when "data" is missing, and the catch below
                                // turns that into a failure message.
                                JSONObject jsonObj = jsonResponse.getJSONObject("data");
                                if (jsonObj != null) {
                                    mCobrandId1 = jsonObj.optInt("id1", 0);
                                    mCobrandId2 = jsonObj.optInt("id2", 0);
                                    mName1 = WebService.optString(jsonObj, "name1");
                                    mName2 = WebService.optString(jsonObj, "name2");
                                    mLogoURL1 = WebService.optString(jsonObj, "logo_retina1");
                                    mLogoURL2 = WebService.optString(jsonObj, "logo_retina2");
                                    // Counts the ids above zero; for example id1 = 12 and id2 = 0
                                    // gives 1, so mCobranding becomes true.
                                    mCobrandings = (mCobrandId1 > 0 ? 1 : 0) + (mCobrandId2 > 0 ? 1 : 0);
                                    mCobranding = mCobrandings > 0;
                                    mGettingCobranding = false;
                                    mRefresh = false;
                                    // The load time set here is what the one-day age check above
                                    // measures against.
                                    mUpdatedDate = new Date();
                                    EventBus.getDefault().post(new GotCobrandingMessage());
                                }
                            }
                            catch (Exception e) {
                                failedToGetCobranding(e);
                            }
                        }

                        @Override
                        public void onDownloadFailed(Exception exception) {
                            failedToGetCobranding(exception);
                        }
                    });
                }
                // Nothing comes back here; the result arrives through the listener set above.
                mCobrandingWebService.callQummuteWebservice("/member/cobrand", "GET", null, null, false,null);
            }
        }
        else {
            // The cache is still fresh, so subscribers get the success message without a network
            // call.
            EventBus.getDefault().post(new GotCobrandingMessage());
        }
    }

    private transient WebService mCobrandingWebService;
    /**
     * Clears the busy flag, the load time and the refresh flag so the next fetchCobranding sends a
     * new request; the error stays readable through getErrorGettingCobranding.
     */
    private void failedToGetCobranding(Exception e) {
        mErrorGettingCobranding = e;
        clearCobranding();
        mGettingCobranding = false;
        mUpdatedDate = null;
        mRefresh = false;
        EventBus.getDefault().post(new FailedToGetCobrandingMessage());
    }

    public static class FailedToGetCobrandingMessage {
    }

    public static class GotCobrandingMessage {
    }

    /**
     * mRefresh makes fetchCobranding reload even when the cache is under a day old. Pages are
     * cleared because they belong to the cobrands being reloaded.
     */
    public void refreshCobranding(final Context context) {
        mRefresh = true;
        clearCobrandPage();
        fetchCobranding(context.getApplicationContext());
    }

    /**
     * Leaves the error and busy fields alone; only the loaded values and their load time are
     * reset.
     */
    public void clearCobranding() {
        mCobrandId1 = 0;
        mCobrandId2 = 0;
        mName1 = null;
        mName2 = null;
        mLogoURL1 = null;
        mLogoURL2 = null;
        mCobranding = false;
        mCobrandings = 0;
        mUpdatedDate = null;
    }

    private void clearCobrandPage() {
        mCSS1 = null;
        mCSS2 = null;
        mHTML1 = null;
        mHTML2 = null;
    }

    /**
     * An id that matches neither loaded id posts a failure with a null error. While a page request
     * is pending, another call does nothing.
     */
    public void fetchCobrandPage(final Context context, final int cobrandId) {
        if (cobrandId == mCobrandId1 || cobrandId == mCobrandId2) {
            if (!mGettingCobrandPage) {
                mGettingCobrandPage = true;
                mErrorGettingCobrandPage = null;
                // A new service is made for each page request, whereas the cobranding fetch reuses
                // a single one.
                final WebService cobrandPageWebService = new WebService(context.getApplicationContext());
                cobrandPageWebService.setDownloadListener(new WebService.DownloadListener() {
                    @Override
                    public void onDownloadComplete(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            JSONObject jsonObj = jsonResponse.getJSONObject("data");
                            if (jsonObj != null) {
                                String css = WebService.optString(jsonObj, "css");
                                String html = WebService.optString(jsonObj, "html");
                                // The slot is chosen by comparing with mCobrandId1 when the
                                // response arrives; any other id goes into slot 2.
                                if (cobrandId == mCobrandId1) {
                                    mCSS1 = css;
                                    mHTML1 = html;
                                } else {
                                    mCSS2 = css;
                                    mHTML2 = html;
                                }
                                mGettingCobrandPage = false;
                                EventBus.getDefault().post(new GotCobrandPageMessage());
                            }
                        } catch (Exception e) {
                            failedToGetCobrandPage(e, cobrandId);
                        }
                    }

                    @Override
                    public void onDownloadFailed(Exception exception) {
                        failedToGetCobrandPage(exception, cobrandId);
                    }
                });
                // The cobrand id goes into the request path itself, for example
                // "/public/cobrand/12".
                cobrandPageWebService.callQummuteWebservice("/public/cobrand/" + cobrandId, "GET", null, null, false,null);
            }
        }
        else
            failedToGetCobrandPage(null, cobrandId);
    }

    /**
     * Picks the slot the same way as a successful response. The error is null when the id matched
     * neither loaded cobrand.
     */
    private void failedToGetCobrandPage(Exception e, int cobrandId) {
        mErrorGettingCobrandPage = e;
        if (cobrandId == mCobrandId1) {
            mCSS1 = null;
            mHTML1 = null;
        }
        else {
            mCSS2 = null;
            mHTML2 = null;
        }
        mGettingCobrandPage = false;
        EventBus.getDefault().post(new FailedToGetCobrandPageMessage());
    }

    public static class FailedToGetCobrandPageMessage {
    }

    public static class GotCobrandPageMessage {
    }

    /**
     * mCobrandId1 is checked before mCobrandId2; an id that matches neither gives null. The css,
     * html and logo lookups below use the same order.
     */
    public String nameForCobrand(int cobrandId) {
        if (cobrandId == mCobrandId1)
            return mName1;
        if (cobrandId == mCobrandId2)
            return mName2;
        return null;
    }

    public String cssForCobrand(int cobrandId) {
        if (cobrandId == mCobrandId1)
            return mCSS1;
        if (cobrandId == mCobrandId2)
            return mCSS2;
        return null;
    }

    public String htmlForCobrand(int cobrandId) {
        if (cobrandId == mCobrandId1)
            return mHTML1;
        if (cobrandId == mCobrandId2)
            return mHTML2;
        return  null;
    }

    public String logoForCobrand(int cobrandId) {
        if (cobrandId == mCobrandId1)
            return mLogoURL1;
        if (cobrandId == mCobrandId2)
            return mLogoURL2;
        return  null;
    }

    public int getCobrandId1() {
        return mCobrandId1;
    }

    public int getCobrandId2() {
        return mCobrandId2;
    }

    public String getName1() {
        return mName1;
    }

    public String getName2() {
        return mName2;
    }

    public String getCSS1() {
        return mCSS1;
    }

    public String getCSS2() {
        return mCSS2;
    }

    public String getHTML1() {
        return mHTML1;
    }

    public String getHTML2() {
        return mHTML2;
    }

    public String getLogoURL1() {
        return mLogoURL1;
    }

    public String getLogoURL2() {
        return mLogoURL2;
    }

    /**
     * True only when at least one loaded id is above zero.
     */
    public boolean isCobranding() {
        return mCobranding;
    }

    public int getCobrandings() {
        return mCobrandings;
    }

    public Exception getErrorGettingCobranding() {
        return mErrorGettingCobranding;
    }

    public Exception getErrorGettingCobrandPage() {
        return mErrorGettingCobrandPage;
    }

    /**
     * Stays true from the start of a request until its response or failure is handled.
     */
    public boolean isGettingCobranding() {
        return mGettingCobranding;
    }

    public boolean isGettingCobrandPage() {
        return mGettingCobrandPage;
    }
}
