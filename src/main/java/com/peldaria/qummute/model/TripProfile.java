/*
 * Extends Trip with a server-side trip profile: its profile id, an optional recurrence, and calls
 * that fetch it, save it and send the keeprecording and stoprecording requests. Each call hands a
 * request to WebService, and the outcome arrives in a DownloadListener callback. That callback
 * updates this object's fields, then posts one of the nested message types on the default
 * EventBus. Callers subscribe to those messages and read the result through the getters. Only the
 * fetch keeps a reusable WebService and a busy flag; the other calls build a fresh WebService each
 * time.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class TripProfile extends Trip implements Serializable {

    /**
     * Transient, so it is rebuilt on the first fetch after the profile is deserialized. It is
     * reused across fetches, so its listener is attached only once.
     */
    private transient WebService mFetchTripProfileWebService;

    private int mTripProfileId;
    private TripRecurrence mRecurrence;
    /**
     * True while a fetch is outstanding. fetchTripProfile ignores calls while it is set, and both
     * the success and the failure paths clear it.
     */
    private boolean mGettingProfile;

    /**
     * Set to the time of the last successful fetch and cleared on a failed one. Null therefore
     * means either no successful fetch yet or a failed last fetch.
     */
    private Date mProfileUpdatedDate;
    /**
     * Holds the raw cause of the last failed fetch, or null when the failure had no exception. The
     * other three error fields wrap their cause in BaseException, built either from a server
     * status code or from a caught exception.
     */
    private Exception mErrorGettingProfile;
    private BaseException mErrorPostingTripProfile;
    private BaseException mErrorKeepingRecording;
    private BaseException mErrorStoppingRecording;

    public TripProfile() {
        init();
    }

    public TripProfile(JSONObject data) {
        init();
        saveTripProfileFromJSONObject(data);
    }

    /**
     * Reads the profile keys first, then passes the same object to the inherited
     * saveTripFromJSONObject for the trip fields. The recurrence comes from "recurrence", or from
     * "recurring" when the first is absent or not an object. If neither yields an object, the
     * previous recurrence is kept.
     */
    public void saveTripProfileFromJSONObject(JSONObject data) {
        if (data != null) {

            if (data.has("name"))
                setName(WebService.optString(data, "name"));

            if (data.has("id"))
                mTripProfileId = data.optInt("id", 0);

            JSONObject recurrence = null;

            if (data.has("recurrence"))
                recurrence = data.optJSONObject("recurrence");

            if (recurrence == null && data.has("recurring"))
                recurrence = data.optJSONObject("recurring");

            if (recurrence != null)
                mRecurrence = new TripRecurrence(recurrence);

            saveTripFromJSONObject(data);

            // Runs after the inherited parse, so any trip id that parse stored is replaced with 0.
            // The profile's own id is held only in mTripProfileId.
            setTripId(0);

        }
    }

    /**
     * Does nothing while a fetch is running, so a repeat call posts no message. With a profile id
     * of 0 or less it fails at once and posts FailedToGetTripProfileMessage. Otherwise it requests
     * the profile by id, and context is used only the first time, to build the WebService.
     */
    public void fetchTripProfile(Context context) {
        if (! mGettingProfile) {
            if (mTripProfileId > 0) {

                mGettingProfile = true;
                mErrorGettingProfile = null;

                if (mFetchTripProfileWebService == null) {
                    mFetchTripProfileWebService = new WebService(context.getApplicationContext());
                    mFetchTripProfileWebService.setDownloadListener(new WebService.DownloadListener() {
                        @Override
                        public void onDownloadComplete(String contents) {
                            try {
                                // The profile is read from the top-level "data" object. A missing
                                // object or an unparsable body goes to the failure path.
                                JSONObject data = new JSONObject(contents).optJSONObject("data");
                                if (data != null) {
                                    saveTripProfileFromJSONObject(data);
                                    // Re-checked after parsing: a reply whose "id" is 0 or not a
                                    // number sets mTripProfileId to 0, and the fetch then counts
                                    // as a failure.
                                    if (mTripProfileId > 0) {
                                        mGettingProfile = false;
                                        mProfileUpdatedDate = new Date();
                                        EventBus.getDefault().post(new GotTripProfileMessage());
                                    } else
                                        failedToGetTripProfile(null);
                                } else
                                    failedToGetTripProfile(null);
                            } catch (Exception e) {
                                failedToGetTripProfile(e);
                            }
                        }

                        @Override
                        public void onDownloadFailed(Exception e) {
                            failedToGetTripProfile(e);
                        }
                    });
                }

                mFetchTripProfileWebService.callQummuteWebservice("/member/tripprofiles/" + getTripProfileId(), "GET", null, null, false, null);

            } else
                failedToGetTripProfile(null);
        }
    }

    /**
     * Shared failure path. It records the cause, which is null when the reply lacked data or the
     * id was missing. It clears the busy flag so another fetch can start, and drops the updated
     * date.
     */
    private void failedToGetTripProfile(Exception e) {
        mErrorGettingProfile = e;
        mGettingProfile = false;
        mProfileUpdatedDate = null;
        EventBus.getDefault().post(new FailedToGetTripProfileMessage());
    }

    /**
     * Sends the inherited trip parameters plus the profile id and recurrence as a POST. A profile
     * with an id of 0 or less is sent with id "-1". The reply is checked only for a positive
     * "status" inside "data": status 3, for example, becomes BaseException(3) and a failure
     * message. A missing "data" or "status", or a status of 0, counts as success. Nothing in the
     * reply updates this object's fields.
     */
    public void postTripProfile(Context context) {

        // Cleared up front so that an error left over from an earlier call is not reported again;
        // the listener tests this field for null to choose between the success and failure
        // messages.
        mErrorPostingTripProfile = null;
        WebService postTripProfileWebService = new WebService(context.getApplicationContext());
        postTripProfileWebService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String contents) {
                try {
                    JSONObject data = new JSONObject(contents).optJSONObject("data");
                    if (data != null && data.has("status")) {
                        int status = data.optInt("status", 0);
                        if (status > 0)
                            mErrorPostingTripProfile = new BaseException(status);
                    }
                    if (mErrorPostingTripProfile == null)
                        EventBus.getDefault().post(new PostedTripProfileMessage());
                    else
                        EventBus.getDefault().post(new FailedToPostTripProfileMessage());
                } catch (Exception e) {
                    mErrorPostingTripProfile = new BaseException(e);
                    EventBus.getDefault().post(new FailedToPostTripProfileMessage());
                }
            }

            @Override
            public void onDownloadFailed(Exception e) {
                mErrorPostingTripProfile = new BaseException(e);
                EventBus.getDefault().post(new FailedToPostTripProfileMessage());
            }
        });

        Map<String, Object> params = postTripParametersMap();
        params.put("id", mTripProfileId > 0 ? String.valueOf(mTripProfileId) : "-1");

        // Recurrence is sent only when it has a start date. Start and end go as epoch milliseconds
        // in decimal strings. Days and drivers are passed as lists, and only when they are
        // non-empty.
        if (mRecurrence != null && mRecurrence.getStartDate() != null) {

            params.put("recurring[start]", String.valueOf(mRecurrence.getStartDate().getTime()));

            if (mRecurrence.getEndDate() != null)
                params.put("recurring[end]", String.valueOf(mRecurrence.getEndDate().getTime()));

            if (mRecurrence.getDays() != null && mRecurrence.getDays().size() > 0)
                params.put("recurring[days][]", mRecurrence.getDays());

            if (mRecurrence.getDrivers() != null && mRecurrence.getDrivers().size() > 0)
                params.put("recurring[drivers][]", mRecurrence.getDrivers());

        }

        postTripProfileWebService.callQummuteWebservice("/member/v2/tripprofiles/put", "POST", null, params, false, null);

    }

    /**
     * Sends a GET to this profile's keeprecording path. The reply is judged the same way as in
     * postTripProfile, and the result is reported through the KeepRecording messages. The id is
     * sent as it stands, without the positive check that fetchTripProfile makes.
     */
    public void keepRecording(Context context) {
        mErrorKeepingRecording = null;
        WebService keepRecordingWebService = new WebService(context.getApplicationContext());
        keepRecordingWebService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String contents) {
                try {
                    JSONObject data = new JSONObject(contents).optJSONObject("data");
                    if (data != null && data.has("status")) {
                        int status = data.optInt("status", 0);
                        if (status > 0)
                            mErrorKeepingRecording = new BaseException(status);
                    }
                    if (mErrorKeepingRecording == null)
                        EventBus.getDefault().post(new KeepRecordingTripProfileMessage());
                    else
                        EventBus.getDefault().post(new FailedToKeepRecordingTripProfileMessage());
                } catch (Exception e) {
                    mErrorKeepingRecording = new BaseException(e);
                    EventBus.getDefault().post(new FailedToKeepRecordingTripProfileMessage());
                }
            }

            @Override
            public void onDownloadFailed(Exception e) {
                mErrorKeepingRecording = new BaseException(e);
                EventBus.getDefault().post(new FailedToKeepRecordingTripProfileMessage());
            }
        });
        keepRecordingWebService.callQummuteWebservice("/member/tripprofiles/" + mTripProfileId + "/keeprecording", "GET", null, null, false, null);
    }

    /**
     * Same flow as keepRecording, but against the stoprecording path, reporting through the
     * StopRecording messages and mErrorStoppingRecording.
     */
    public void stopRecording(Context context) {
        mErrorStoppingRecording = null;
        WebService stopRecordingWebService = new WebService(context.getApplicationContext());
        stopRecordingWebService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String contents) {
                try {
                    JSONObject data = new JSONObject(contents).optJSONObject("data");
                    if (data != null && data.has("status")) {
                        int status = data.optInt("status", 0);
                        if (status > 0)
                            mErrorStoppingRecording = new BaseException(status);
                    }
                    if (mErrorStoppingRecording == null)
                        EventBus.getDefault().post(new StoppedRecordingTripProfileMessage());
                    else
                        EventBus.getDefault().post(new FailedToStopRecordingTripProfileMessage());
                } catch (Exception e) {
                    mErrorStoppingRecording = new BaseException(e);
                    EventBus.getDefault().post(new FailedToStopRecordingTripProfileMessage());
                }
            }

            @Override
            public void onDownloadFailed(Exception e) {
                mErrorStoppingRecording = new BaseException(e);
                EventBus.getDefault().post(new FailedToStopRecordingTripProfileMessage());
            }
        });
        stopRecordingWebService.callQummuteWebservice("/member/tripprofiles/" + mTripProfileId + "/stoprecording", "GET", null, null, false, null);
    }

    public int getTripProfileId() {
        return mTripProfileId;
    }

    public TripRecurrence getRecurrence() {
        return mRecurrence;
    }

    public Date getProfileUpdatedDate() {
        return mProfileUpdatedDate;
    }

    public Exception getErrorGettingProfile() {
        return mErrorGettingProfile;
    }

    public BaseException getErrorPostingTripProfile() {
        return mErrorPostingTripProfile;
    }

    public BaseException getErrorKeepingRecording() {
        return mErrorKeepingRecording;
    }

    public BaseException getErrorStoppingRecording() {
        return mErrorStoppingRecording;
    }

    public boolean isGettingProfile() {
        return mGettingProfile;
    }

    public void setTripProfileId(int tripProfileId) {
        mTripProfileId = tripProfileId;
    }

    public void setRecurrence(TripRecurrence recurrence) {
        mRecurrence = recurrence;
    }

    private void init() {}

    /**
     * These event types carry no data. Subscribers read the outcome, such as
     * getErrorGettingProfile or getProfileUpdatedDate, from the profile that posted them.
     */
    public static class GotTripProfileMessage {}

    public static class FailedToGetTripProfileMessage {}

    public static class PostedTripProfileMessage {}

    public static class FailedToPostTripProfileMessage {}

    public static class KeepRecordingTripProfileMessage {}

    public static class FailedToKeepRecordingTripProfileMessage {}

    public static class StoppedRecordingTripProfileMessage {}

    public static class FailedToStopRecordingTripProfileMessage {}

}
