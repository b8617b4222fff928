/*
 * Keeps one shared in-memory copy of the member's email notification settings: a primary and a
 * secondary EmailNotification plus a recurring trip count, reached through get().
 * fetchEmailNotifications loads them with a GET, and changeEmailNotifications posts an edited
 * copy. On success, both requests parse the response's "data" object through
 * saveEmailNotifications. Either way, each announces its outcome by posting one of the four nested
 * message classes on the default EventBus. mUpdatedDate marks the last successful load or change,
 * and the two error fields hold the latest failure for subscribers to read after a failure
 * message.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class EmailNotifications {

    private EmailNotification mPrimary;
    private EmailNotification mSecondary;

    private int mRecurringTripCount;

    private Date mUpdatedDate;

    /**
     * Reset to null at the start of each request, so each field only ever reflects the most recent
     * attempt of its kind.
     */
    private Exception mErrorFetchingEmailNotifications;
    private Exception mErrorChangingEmailNotifications;

    /**
     * True from the moment a fetch is sent until its success or failure handler runs.
     */
    private boolean mGettingEmailNotifications;

    private static EmailNotifications sEmailNotifications;

    /**
     * Built on the first fetch and reused afterwards, so its listener is attached only once. It is
     * transient, so Java serialization skips it.
     */
    private transient WebService mFetchEmailNotificationsWebService;

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static EmailNotifications get() {
        if (sEmailNotifications == null) {
            sEmailNotifications = new EmailNotifications();
        }
        return sEmailNotifications;
    }

    /**
     * Starts with empty entries, so getPrimary and getSecondary return objects rather than null
     * until clearEmailNotifications is called.
     */
    public EmailNotifications() {
        mPrimary = new EmailNotification();
        mSecondary = new EmailNotification();
    }

    /**
     * A call made while a fetch is in flight does nothing. The caller still receives the message
     * posted when the running fetch ends.
     */
    public void fetchEmailNotifications(Context context) {
        if (!mGettingEmailNotifications) {

            mGettingEmailNotifications = true;
            mErrorFetchingEmailNotifications = null;

            if (mFetchEmailNotificationsWebService == null) {

                mFetchEmailNotificationsWebService = new WebService(context.getApplicationContext());
                mFetchEmailNotificationsWebService.setDownloadListener(new WebService.DownloadListener() {
                    @Override
                    public void onDownloadComplete(String result) {

                        try {

                            // The reply must be JSON with a "data" object holding "primary" and
                            // "secondary" objects. Any parse error falls through to the failure
                            // path, which also clears the in-progress flag.
                            JSONObject emailNotificationsObject = new JSONObject(result).getJSONObject("data");
                            saveEmailNotifications(emailNotificationsObject);

                            // The flag is cleared before the message is posted, so a subscriber
                            // that starts another fetch from its handler is not ignored.
                            mGettingEmailNotifications = false;
                            mUpdatedDate = new Date();
                            EventBus.getDefault().post(new GotEmailNotificationsMessage());

                        } catch (Exception e) {
                            failedToGetEmailNotifications(e);
                        }

                    }

                    @Override
                    public void onDownloadFailed(Exception e) {
                        failedToGetEmailNotifications(e);
                    }
                });

            }

            mFetchEmailNotificationsWebService.callQummuteWebservice("/member/notifications", "GET", null, null, false, null);

        }
    }

    /**
     * Only mUpdatedDate is cleared. mPrimary and mSecondary keep whatever they held, including a
     * primary replaced just before a later parse step failed.
     */
    private void failedToGetEmailNotifications(Exception e) {
        mErrorFetchingEmailNotifications = e;
        mGettingEmailNotifications = false;
        mUpdatedDate = null;
        EventBus.getDefault().post(new FailedToGetEmailNotificationsMessage());
    }

    /**
     * The argument is only the source of the values sent. This object changes only when the
     * server's reply is saved. Each call builds its own WebService and has no in-progress guard,
     * so several changes can be in flight at once.
     */
    public void changeEmailNotifications(Context context, EmailNotifications emailNotifications) {

        mErrorChangingEmailNotifications = null;

        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                try {

                    JSONObject emailNotificationsObject = new JSONObject(result).getJSONObject("data");
                    saveEmailNotifications(emailNotificationsObject);

                    // A change does not touch mGettingEmailNotifications, which belongs to fetches
                    // only.
                    mUpdatedDate = new Date();
                    EventBus.getDefault().post(new ChangedEmailNotificationsMessage());

                } catch (Exception e) {
                    failedToChangeEmailNotifications(e);
                }
            }

            @Override
            public void onDownloadFailed(Exception e) {
                failedToChangeEmailNotifications(e);
            }
        });

        // The argument's primary and secondary must be non-null, because each is dereferenced
        // below. Keys are flattened with "primary."/"secondary." prefixes, and flags are sent as
        // the strings "true"/"false". The JSON names rewards and raffle are used, matching what
        // EmailNotification reads back.
        Map<String, String> params = new HashMap<String, String>();

        params.put("primary.email", emailNotifications.getPrimary().getEmail());
        params.put("primary.rewards", emailNotifications.getPrimary().isWhatsNew() ? "true" : "false");
        params.put("primary.features", emailNotifications.getPrimary().isFeatures() ? "true" : "false");
        params.put("primary.special", emailNotifications.getPrimary().isSpecial() ? "true" : "false");
        params.put("primary.raffle", emailNotifications.getPrimary().isDrawing() ? "true" : "false");
        params.put("primary.member", emailNotifications.getPrimary().isMember() ? "true" : "false");
        params.put("primary.record", emailNotifications.getPrimary().isRecord() ? "true" : "false");
        params.put("primary.recurring", emailNotifications.getPrimary().isRecurring() ? "true" : "false");

        params.put("secondary.email", emailNotifications.getSecondary().getEmail());
        params.put("secondary.rewards", emailNotifications.getSecondary().isWhatsNew() ? "true" : "false");
        params.put("secondary.features", emailNotifications.getSecondary().isFeatures() ? "true" : "false");
        params.put("secondary.special", emailNotifications.getSecondary().isSpecial() ? "true" : "false");
        params.put("secondary.raffle", emailNotifications.getSecondary().isDrawing() ? "true" : "false");
        params.put("secondary.member", emailNotifications.getSecondary().isMember() ? "true" : "false");
        params.put("secondary.record", emailNotifications.getSecondary().isRecord() ? "true" : "false");
        params.put("secondary.recurring", emailNotifications.getSecondary().isRecurring() ? "true" : "false");

        // A count of 3, for example, is sent as "3".
        params.put("recurring_trip_count", String.valueOf(emailNotifications.getRecurringTripCount()));

        webService.callQummuteWebservice("/member/v2/notifications/put", "POST", null, params,false,  null);

    }

    /**
     * Unlike a failed fetch, this leaves mUpdatedDate and the stored settings untouched.
     */
    private void failedToChangeEmailNotifications(Exception e) {
        mErrorChangingEmailNotifications = e;
        EventBus.getDefault().post(new FailedToChangeEmailNotificationsMessage());
    }

    /**
     * getJSONObject throws when a key is missing or not an object, which aborts the save. If
     * "secondary" is missing, the primary has already been replaced but the count is not updated.
     * A missing count becomes 0.
     */
    private void saveEmailNotifications(JSONObject emailNotifications) throws Exception {

        JSONObject primaryObject = emailNotifications.getJSONObject("primary");
        if (primaryObject != null) {
            mPrimary = new EmailNotification(primaryObject);
        }

        JSONObject secondaryObject = emailNotifications.getJSONObject("secondary");
        if (secondaryObject != null) {
            mSecondary = new EmailNotification(secondaryObject);
        }

        mRecurringTripCount = emailNotifications.optInt("recurring_trip_count", 0);

    }

    /**
     * After this call, getPrimary and getSecondary return null until the next successful fetch or
     * change. The count and error fields are kept.
     */
    public void clearEmailNotifications() {

        mPrimary = null;
        mSecondary = null;
        mUpdatedDate = null;

    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorFetchingEmailNotifications() {
        return mErrorFetchingEmailNotifications;
    }

    public Exception getErrorChangingEmailNotifications() {
        return mErrorChangingEmailNotifications;
    }

    public boolean isGettingEmailNotifications() {
        return mGettingEmailNotifications;
    }

    public EmailNotification getPrimary() {
        return mPrimary;
    }

    public void setPrimary(EmailNotification primary) {
        mPrimary = primary;
    }

    public EmailNotification getSecondary() {
        return mSecondary;
    }

    public void setSecondary(EmailNotification secondary) {
        mSecondary = secondary;
    }

    public int getRecurringTripCount() {
        return mRecurringTripCount;
    }

    public void setRecurringTripCount(int recurringTripCount) {
        mRecurringTripCount = recurringTripCount;
    }

    /**
     * The message classes carry no data. Subscribers read the outcome from get() and its error
     * getters.
     */
    public static class GotEmailNotificationsMessage {
        public GotEmailNotificationsMessage() {

        }
    }

    public static class FailedToGetEmailNotificationsMessage {
        public FailedToGetEmailNotificationsMessage() {

        }
    }

    public static class ChangedEmailNotificationsMessage {
        public ChangedEmailNotificationsMessage() {

        }
    }

    public static class FailedToChangeEmailNotificationsMessage {
        public FailedToChangeEmailNotificationsMessage() {

        }
    }

}
