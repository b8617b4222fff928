/*
 * Keeps one shared cache of message-center messages and an optional poll, loads them from the
 * Qummute web service and reports changes as EventBus events. fetchMessages either posts
 * GotMessagesMessage straight from the cache or starts a single download. The download listener
 * parses "data.messages" and "data.poll", replaces the list, recounts unread items and posts the
 * result. readMessage and deleteMessage send per-message requests and change local state only when
 * the server answers true. Poll and notification events from the bus drop the poll, trigger a
 * recount or mark the cache stale so the next fetch downloads again.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class Messages {

    // singleton
    private static Messages sMessages;

    /**
     * Replaced by a new list on each successful fetch, so a list obtained earlier from getMessages
     * keeps its old contents; clearMessages empties the current list in place.
     */
    private List<Message> mMessages = new ArrayList<>();
    /**
     * Unread messages plus one for a poll that has not been responded to; written only by
     * countUnreadMessages.
     */
    private int mUnreadMessages;
    /**
     * Survives fetches whose response has no "poll" object; only a later poll in a response or
     * deletePoll replaces it.
     */
    private Poll mPoll;

    /**
     * Forces the next fetchMessages to download even when cached data exists; cleared when a
     * download succeeds or fails.
     */
    private boolean mRefresh;
    /**
     * While true, further fetchMessages calls that need a download return without posting
     * anything; the running download's event answers them.
     */
    private boolean mGettingMessages;
    /**
     * Time of the last successful download; null means there is no usable cache.
     */
    private Date mUpdatedDate;

    private Exception mErrorGettingMessages;
    private Exception mErrorReadingMessage;
    private Exception mErrorDeletingMessage;

    /**
     * Built once and reused, so the download listener is attached only on the first fetch.
     */
    private transient WebService mFetchMessageWebService;

    /**
     * These events carry no data; subscribers read the new state through the getters.
     */
    public static class GotMessagesMessage { }
    public static class FailedToGetMessagesMessage { }
    public static class DeletedMessageMessage { }
    public static class FailedToDeleteMessageMessage { }
    public static class UnreadMessagesChangedMessage { }

    /**
     * Creates the instance on first call; its constructor registers it on the default EventBus, so
     * poll and notification events reach it from then on.
     */
    public static Messages get() {
        if (sMessages == null) {
            sMessages = new Messages();
        }
        return sMessages;
    }

    private Messages() {
        // subscribe to events
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDismissedPollMessage(Poll.DismissedPollMessage message) {
        deletePoll();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFailedToDismissPollMessage(Poll.FailedToDismissPollMessage message) {
        // A poll that could not be dismissed is dropped locally all the same.
        deletePoll();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubmittedPollMessage(Poll.SubmittedPollMessage message) {
        // Recounts so the poll's isResponded state is reflected in the unread total.
        countUnreadMessages();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationReceivedMessage(Notifications.NotificationReceivedMessage message) {
        // Marks the cache stale only; nothing is downloaded until the next fetchMessages.
        mRefresh = true;
    }

    public void fetchMessages(Context context) {

        // clear messages if more than 10 minutes old anyway
        if (mUpdatedDate != null) {
            // A cache updated 700,000 ms ago gives 700 seconds, which is above 600, so it is
            // cleared and mUpdatedDate becomes null, forcing a download below.
            int secondsSinceLastUpdate = (int)((new Date().getTime() - mUpdatedDate.getTime())/1000);

            if (secondsSinceLastUpdate > 600) { // 10 minutes
                clearMessages();
            }
        }

        // make sure we have messages to return
        if (mUpdatedDate != null && !mRefresh) {
            // Cached data is still fresh and no refresh was asked for, so it is reported at once
            // with no network call.
            EventBus.getDefault().post(new GotMessagesMessage());
        } else {
            // make sure we are getting messages
            if (!mGettingMessages) {
                mGettingMessages = true;
                // Clears any earlier error so it is not reported for this new attempt.
                mErrorGettingMessages = null;

                if (mFetchMessageWebService == null) {
                    // Uses the application context, so the long-lived singleton keeps no reference
                    // to the calling Activity.
                    mFetchMessageWebService = new WebService(context.getApplicationContext());
                    mFetchMessageWebService.setDownloadListener(new WebService.DownloadListener() {
                        @Override
                        public void onDownloadComplete(String data) {
                            try {
                                // create a json object
                                JSONObject jsonObject = new JSONObject(data);
                                // getJSONObject throws when "data" is missing, which sends the
                                // response to the failure path.
                                JSONObject dataJsonObject = jsonObject.getJSONObject("data");

                                List<Message> updatedMessages = new ArrayList<>();

                                if (dataJsonObject != null) {

                                    // load messages
                                    JSONArray messagesJsonArray = dataJsonObject.getJSONArray("messages");

                                    if (messagesJsonArray != null && messagesJsonArray.length() > 0) {
                                        for (int i = 0; i < messagesJsonArray.length(); i++) {
                                            JSONObject iJsonObject = messagesJsonArray.getJSONObject(i);
                                            Message iMessage = new Message(iJsonObject);
                                            updatedMessages.add(iMessage);
                                        }
                                    }

                                    // load poll
                                    JSONObject pollJsonObject = dataJsonObject.optJSONObject("poll");
                                    if (pollJsonObject != null) {
                                        mPoll = new Poll(pollJsonObject);
                                    }
                                }

                                // State is updated before the recount and the event, so
                                // subscribers see the new list.
                                mMessages = updatedMessages;
                                mGettingMessages = false;
                                mRefresh = false;
                                mUpdatedDate = new Date();

                                countUnreadMessages();

                                EventBus.getDefault().post(new GotMessagesMessage());

                            } catch (Exception ex) {
                                failedToGetMessages(ex);
                            }

                        }

                        @Override
                        public void onDownloadFailed(Exception ex) {
                            failedToGetMessages(ex);
                        }
                    });
                }

                // setup url based on branding
                String url = "/member/messagecenter";
                // The entertainment branding uses the v2 endpoint.
                if (Branding.get(context).isUseEntertainment()) {
                    url = "/member/v2/messagecenter";
                }

                // The response arrives later through the listener set above.
                mFetchMessageWebService.callQummuteWebservice(url, "GET", null, null, false, null);
            }
        }
    }

    /**
     * Drops the cache and the update date, so the next fetchMessages downloads again. The
     * exception stays available from getErrorGettingMessages.
     */
    private void failedToGetMessages(Exception ex) {
        mErrorGettingMessages = ex;
        clearMessages();
        mGettingMessages = false;
        mRefresh = false;
        mUpdatedDate = null;

        EventBus.getDefault().post(new FailedToGetMessagesMessage());
    }

    public void refreshMessages(Context context) {
        mRefresh = true;
        fetchMessages(context);
    }

    /**
     * Posts UnreadMessagesChangedMessage on every call, even when the count is unchanged. For
     * example, three messages with one read and an unanswered poll give 2 + 1 = 3.
     */
    private void countUnreadMessages() {
        int unreadMessages = 0;

        if (mMessages != null && mMessages.size() > 0) {
            for (Message iMessage : mMessages) {
                if (!iMessage.isRead()) {
                    unreadMessages++;
                }
            }
        }

        if (mPoll != null && !mPoll.isResponded()) {
            unreadMessages++;
        }

        mUnreadMessages = unreadMessages;

        EventBus.getDefault().post(new UnreadMessagesChangedMessage());
    }

    public void clearMessages() {
        mMessages.clear();
        mUnreadMessages = 0;
        mUpdatedDate = null;

        // The recount still includes an unanswered poll, so the total can end at 1 rather than 0.
        countUnreadMessages();
    }

    /**
     * The message is marked read locally only when the server returns "data": true. A failure
     * records the error and recounts, while a false reply changes nothing.
     */
    public void readMessage(Context context, final int messageId) {
        mErrorReadingMessage = null;

        WebService readMessageWebService = new WebService(context.getApplicationContext());
        readMessageWebService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    if (json.optBoolean("data", false)) {
                        for (Message iMessage : mMessages) {
                            if (iMessage.getMessageId() == messageId) {
                                iMessage.setRead(true);
                                break;
                            }
                        }
                        countUnreadMessages();
                    }
                } catch (Exception ex) {
                    mErrorReadingMessage = ex;
                    countUnreadMessages();
                }
            }

            @Override
            public void onDownloadFailed(Exception ex) {
                mErrorReadingMessage = ex;
                countUnreadMessages();
            }
        });
        // The request goes out as a GET, even though the path ends in "put".
        readMessageWebService.callQummuteWebservice("/member/messagecenter/numailviews/" + messageId + "/put", "GET", null, null, false, null);
    }

    /**
     * An id not in the current list posts a failure at once, with no request.
     */
    public void deleteMessage(Context context, final int messageId) {
        // make sure message exists
        if (indexForMessage(messageId) >= 0) {

            mErrorDeletingMessage = null;

            WebService deleteMessageWebService = new WebService(context.getApplicationContext());
            deleteMessageWebService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String data) {
                    try {
                        JSONObject json = new JSONObject(data);

                        if (json.optBoolean("data", false)) {
                            // The message list reads the messages on the main thread: they change there, at once
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // The index is looked up again here, because a fetch can
                                    // replace the list while the delete request runs.
                                    mMessages.remove(indexForMessage(messageId));
                                    countUnreadMessages();
                                    EventBus.getDefault().post(new DeletedMessageMessage());
                                }
                            });
                        }
                    } catch (Exception ex) {
                        mErrorDeletingMessage = ex;
                        EventBus.getDefault().post(new FailedToDeleteMessageMessage());
                    }
                }

                @Override
                public void onDownloadFailed(Exception ex) {
                    mErrorDeletingMessage = ex;
                    EventBus.getDefault().post(new FailedToDeleteMessageMessage());
                }
            });
            deleteMessageWebService.callQummuteWebservice("/member/messagecenter/numails/" + messageId + "/delete", "GET", null, null, false, null);
        } else {
            EventBus.getDefault().post(new FailedToDeleteMessageMessage());
        }
    }

    /**
     * Linear search that returns the first match, or -1 when the id is absent.
     */
    public int indexForMessage(int messageId) {
        int index = -1;
        for (int i = 0; i < mMessages.size(); i++) {
            Message iMessage = mMessages.get(i);
            if (iMessage.getMessageId() == messageId) {
                index = i;
                break;
            }
        }
        return index;
    }

    public void deletePoll() {
        mPoll = null;
        // Recounts so the dropped poll no longer adds to the unread total.
        countUnreadMessages();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Message> getMessages() {
        return mMessages;
    }

    public int getUnreadMessages() {
        return mUnreadMessages;
    }

    public Poll getPoll() {
        return mPoll;
    }

    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    public Exception getErrorGettingMessages() {
        return mErrorGettingMessages;
    }

    public Exception getErrorReadingMessage() {
        return mErrorReadingMessage;
    }

    public Exception getErrorDeletingMessage() {
        return mErrorDeletingMessage;
    }

    public boolean isGettingMessages() {
        return mGettingMessages;
    }
}
