/*
 * Keeps one app-wide cached list of top help topics, fetched from the web service and shared
 * through get(). When the cache is under a day old and no refresh was requested, fetchTopics posts
 * GotTopHelpTopicsMessage at once. Otherwise it starts one download. Its listener either sorts the
 * topics and posts success, or calls failedToGetTopics to reset the state and post failure.
 * refreshTopics forces the download path, and mGettingTopics keeps overlapping calls from sending
 * a second request.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class TopHelpTopics {

    private static TopHelpTopics sTopHelpTopics;

	private List<HelpTopic> mTopics = new ArrayList<HelpTopic>();
	private Date mUpdatedDate;
    /**
     * True from the start of a request until its success or failure handler runs. While it is
     * true, fetchTopics posts nothing, and callers get the running request's result.
     */
    private boolean mGettingTopics;
    private Exception mErrorGettingTopics;

    private transient WebService mWebService;
    /**
     * Set by refreshTopics and cleared only when a request finishes, so a refresh asked for during
     * a running fetch is satisfied by that fetch.
     */
    private boolean mRefresh;

    private static final String TAG = "QM_TopHelpTopics";

    public static TopHelpTopics get() {
        if (sTopHelpTopics == null) {
            sTopHelpTopics = new TopHelpTopics();
        }
        return sTopHelpTopics;
    }

    private TopHelpTopics() {

    }

    public void fetchTopics(Context context) {

        if (mUpdatedDate != null) {
            Date now = new Date();
            long diffInMs = now.getTime() - mUpdatedDate.getTime();
            int diffInSec = (int) TimeUnit.MILLISECONDS.toSeconds(diffInMs);
            // 86400 seconds is one day; older data is dropped so that the branch below downloads
            // again.
            if (diffInSec > (60 * 60 * 24)) {
                clearTopics();
            }
        }

        if (mUpdatedDate != null && !mRefresh) {
            EventBus.getDefault().post(new GotTopHelpTopicsMessage());
        }
        else {
            if (!mGettingTopics) {
                mGettingTopics = true;
                mErrorGettingTopics = null;

                if (mWebService == null) {
                    // The service lives in the singleton, so it is given the application context
                    // instead of the caller's.
                    mWebService = new WebService(context.getApplicationContext());
                    mWebService.setDownloadListener(new WebService.DownloadListener() {

                        @Override
                        public void onDownloadComplete(String contents) {

                            try {
                                JSONObject responseJSONObject = new JSONObject(contents);
                                JSONObject responseBodyJSONObject = responseJSONObject.optJSONObject("data");
                                // A response without a "data" object makes this line throw, and
                                // the catch sends it to failedToGetTopics.
                                JSONArray topicsJSONArray = responseBodyJSONObject.optJSONArray("top10");

                                List<HelpTopic> topics = new ArrayList<HelpTopic>();

                                if (topicsJSONArray != null && topicsJSONArray.length() > 0) {

                                    for (int i = 0; i < topicsJSONArray.length(); i++) {

                                        JSONObject topicJSONObject = topicsJSONArray.getJSONObject(i);
                                        HelpTopic helpTopic = new HelpTopic(topicJSONObject);
                                        topics.add(helpTopic);
                                    }
                                    Collections.sort(topics, Comparators.HelpTopicOrderComparator);
                                }

                                // The list is replaced, not filled in place, so lists obtained
                                // earlier from getTopics keep the old topics. An empty or missing
                                // array still counts as success, with no topics.
                                mTopics = topics;
                                mGettingTopics = false;
                                mRefresh = false;
                                mUpdatedDate = new Date();
                                EventBus.getDefault().post(new GotTopHelpTopicsMessage());

                            } catch (Exception e) {
                                failedToGetTopics(e);
                            }
                        }

                        @Override
                        public void onDownloadFailed(Exception exception) {
                            failedToGetTopics(exception);
                        }
                    });
                }
                mWebService.callQummuteWebservice("/public/faqtop10", "GET", null, null, false, null);
            }
        }
    }

    private void failedToGetTopics(Exception exception) {

        mErrorGettingTopics = exception;
        // Unlike success, failure clears the current list in place, so a list already obtained
        // from getTopics becomes empty too.
        clearTopics();
        mGettingTopics = false;
        mUpdatedDate = null;
        mRefresh = false;
        EventBus.getDefault().post(new FailedToGetTopHelpTopicsMessage());
    }

    public void refreshTopics(Context context) {

        mRefresh = true;
        fetchTopics(context);
    }

    private void clearTopics() {

        mTopics.clear();
        mUpdatedDate = null;
    }

    /*
     * Public Properties
     */
    public List<HelpTopic> getTopics() {
        return mTopics;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorGettingTopics() {
        return mErrorGettingTopics;
    }

    public boolean isGettingTopics() {
        return mGettingTopics;
    }

    /*
     * Message Classes
     */
    public static class GotTopHelpTopicsMessage { }
    public static class FailedToGetTopHelpTopicsMessage { }

}
