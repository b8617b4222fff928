/*
 * Keeps one process-wide cached list of special events, loaded from the web service and announced
 * through the default EventBus. Callers use fetchEvents, or refreshEvents to force a reload.
 * Either one posts GotSpecialEventsMessage at once when a cached list under a day old exists.
 * Otherwise it starts a single download whose listener replaces the list, or records the error and
 * posts FailedToGetSpecialEventsMessage. Subscribers then read the result through the getters.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class SpecialEvents {

    /**
     * Created on the first call to get() and returned by every later call.
     */
    private static SpecialEvents sSpecialEvents;

    private List<SpecialEvent> mEvents = new ArrayList<SpecialEvent>();
    private Date mUpdatedDate;
    /**
     * True from the moment a request is sent until the listener stores results or fails, which
     * blocks any second request meanwhile.
     */
    private boolean mGettingEvents;
    private Exception mErrorGettingEvents;

    /**
     * Created on the first fetch that needs a download and then reused, with the same listener,
     * for later requests.
     */
    private transient WebService mWebService;
    /**
     * Set by refreshEvents so that fetchEvents ignores a still-fresh cache; cleared on both
     * success and failure.
     */
    private boolean mRefresh;

    public static SpecialEvents get() {
        if (sSpecialEvents == null) {
            sSpecialEvents = new SpecialEvents();
        }
        return sSpecialEvents;
    }

    private SpecialEvents() {

    }

    public void fetchEvents(final Context context) {

        // The application context, not the caller's, is what gets handed to WebService and to each
        // SpecialEvent.
        final Context applicationContext = context.getApplicationContext();

        if (mUpdatedDate != null) {
            Date now = new Date();
            long diffInMs = now.getTime() - mUpdatedDate.getTime();
            int diffInSec = (int) TimeUnit.MILLISECONDS.toSeconds(diffInMs);
            // 86400 seconds is one day. A list stored 25 hours ago gives 90000, which is over
            // 86400, so it is cleared; that nulls mUpdatedDate and forces the download branch
            // below.
            if (diffInSec > (60 * 60 * 24)) {
                clearEvents();
            }
        }

        // On this path no request is made and subscribers get the success message immediately.
        if (mUpdatedDate != null && !mRefresh) {
            EventBus.getDefault().post(new GotSpecialEventsMessage());
        }
        else {
            // While a download is in flight, further calls neither send nor post anything; that
            // download's message serves them.
            if (!mGettingEvents) {
                mGettingEvents = true;
                mErrorGettingEvents = null;

                if (mWebService == null) {
                    mWebService = new WebService(applicationContext);
                    mWebService.setDownloadListener(new WebService.DownloadListener() {

                        @Override
                        public void onDownloadComplete(String contents) {

                            try {
                                JSONObject responseContents = new JSONObject(contents);
                                // getJSONArray throws when "data" is missing, which lands in the
                                // catch and is handled like a failed download.
                                JSONArray eventsJSONArray = responseContents.getJSONArray("data");

                                List<SpecialEvent> events = new ArrayList<SpecialEvent>();

                                // An empty array still counts as success: the cache becomes empty
                                // with a fresh timestamp.
                                if (eventsJSONArray != null && eventsJSONArray.length() > 0) {

                                    for (int i = 0; i < eventsJSONArray.length(); i++) {
                                        JSONObject eventJSONObject = eventsJSONArray.getJSONObject(i);

                                        SpecialEvent event = new SpecialEvent(applicationContext, eventJSONObject);
                                        events.add(event);
                                    }
                                }

                                // All state is updated before posting, so subscribers reading the
                                // getters see the finished result.
                                mEvents = events;
                                mGettingEvents = false;
                                mRefresh = false;
                                mUpdatedDate = new Date();
                                EventBus.getDefault().post(new GotSpecialEventsMessage());

                            } catch (Exception e) {
                                failedToGetEvents(e);
                            }
                        }

                        @Override
                        public void onDownloadFailed(Exception exception) {
                            failedToGetEvents(exception);
                        }
                    });
                }

                Map<String,String> params = new HashMap<String,String>();
                // A logged-in user with a positive member id is queried by member; otherwise the
                // operating region is sent, and never both.
                if (User.get(applicationContext).isLoggedIn() && User.get(applicationContext).getMemberId() > 0) {
                    params.put("member", String.valueOf(User.get(applicationContext).getMemberId()));
                }
                else {
                    params.put("region", String.valueOf(Branding.get(applicationContext).getOperatingRegionId()));
                }
                mWebService.callQummuteWebservice("/public/special_events", "GET", params, null, false, null);
            }
        }
    }

    /**
     * Drops the cached events and timestamp so the next fetchEvents downloads again. The exception
     * stays readable until the next request starts.
     */
    private void failedToGetEvents(Exception exception) {

        mErrorGettingEvents = exception;
        clearEvents();
        mGettingEvents = false;
        mUpdatedDate = null;
        mRefresh = false;
        EventBus.getDefault().post(new FailedToGetSpecialEventsMessage());
    }

    public void refreshEvents(Context context) {

        mRefresh = true;
        fetchEvents(context);
    }

    /**
     * Empties the existing list object in place, so a list already returned by getEvents also
     * becomes empty.
     */
    private void clearEvents() {

        mEvents.clear();
        mUpdatedDate = null;
    }

    /*
     * Public Properties
     */
    public List<SpecialEvent> getEvents() {
        // Returns the live list, not a copy.
        return mEvents;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorGettingEvents() {
        return mErrorGettingEvents;
    }

    public boolean isGettingEvents() {
        return mGettingEvents;
    }

    public static class GotSpecialEventsMessage { }
    public static class FailedToGetSpecialEventsMessage { }
}
