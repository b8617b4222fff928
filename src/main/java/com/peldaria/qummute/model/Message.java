/*
 * Holds one message-center entry parsed from a JSON summary, and can fetch its full body from the
 * server. fetchMessage replaces the body with the server's content after converting it with
 * WebViewRequest, then posts GotMessageMessage or FailedToGetMessageMessage on the default
 * EventBus, with the error kept for getError.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class Message implements Serializable {

    /**
     * -1 when the JSON has no id; 0 for a message built with the empty constructor and no
     * setMessageId call.
     */
    private int mMessageId;
    private String mSubject;
    private String mSender;
    private String mReplyEmail;
    private boolean mRead;
    private String mBody;
    private Date mSentDate;
    private Date mExpirationDate;

    private Exception mError;

    public static class GotMessageMessage { }
    public static class FailedToGetMessageMessage { }

    public Message() {

    }

    public Message(JSONObject json) {
        saveMessageFromJSONObject(json);
    }

    /**
     * A null object leaves every field unchanged, and so do absent or non-positive date values,
     * which keep any earlier value.
     */
    public void saveMessageFromJSONObject(JSONObject json) {
        if (json != null) {
            mMessageId = json.optInt("id", -1);
            mSubject = json.optString("subject", null);
            // Read through WebService.optString, unlike the neighbouring fields, which use the
            // JSONObject default of null.
            mReplyEmail = WebService.optString(json, "reply_to_email");
            mSender = json.optString("from", null);
            mBody = json.optString("body", null);

            if (mBody != null) {
                // The body stored is always the converted content, never the raw text from the
                // server.
                mBody = WebViewRequest.convertNRFunctionsToNativeLinksInContent(mBody);
            }

            // Dates arrive as epoch milliseconds; zero or a negative value leaves the date unset.
            if (json.has("date")) {
                long dateInMillis = json.optLong("date",0);

                if (dateInMillis > 0) {
                    mSentDate = new Date(dateInMillis);
                }
            }

            if (json.has("expire")) {
                long expirationDateInMillis = json.optLong("expire",0);

                if (expirationDateInMillis > 0) {
                    mExpirationDate = new Date(expirationDateInMillis);
                }
            }

            mRead = json.optBoolean("read", false);
        }
    }

    /**
     * Each call builds its own WebService and listener, and clears mError first so a stale error
     * from an earlier fetch is not reported.
     */
    public void fetchMessage(Context context) {
        mError = null;

        WebService webService = new WebService(context.getApplicationContext());
        webService.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String data) {
                // A response without a "data" string sets the body to null but still posts
                // GotMessageMessage; only unparseable JSON reaches the catch.
                try {
                    // create json object
                    JSONObject jsonObject = new JSONObject(data);

                    // get data
                    mBody = jsonObject.optString("data", null);

                    // convert NR functions in the content to native links
                    if (mBody != null) {
                        mBody = WebViewRequest.convertNRFunctionsToNativeLinksInContent(mBody);
                    }

                    // let everyone know we got a message
                    EventBus.getDefault().post(new GotMessageMessage());

                } catch (Exception ex) {
                    mError = ex;
                    EventBus.getDefault().post(new FailedToGetMessageMessage());
                }
            }

            @Override
            public void onDownloadFailed(Exception ex) {
                mError = ex;
                EventBus.getDefault().post(new FailedToGetMessageMessage());
            }
        });

        // The message id must be set first, since it forms the last path segment of the request.
        webService.callQummuteWebservice("/member/messagecenter/" + getMessageId(), "GET", null, null, false, null);
    }

    public int getMessageId() {
        return mMessageId;
    }

    public void setMessageId(int messageId) {
        mMessageId = messageId;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getSender() {
        return mSender;
    }

    public String getReplyEmail() {
        return mReplyEmail;
    }

    public String getBody() {
        return mBody;
    }

    public Date getSentDate() {
        return mSentDate;
    }

    public Date getExpirationDate() {
        return mExpirationDate;
    }

    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean read) {
        mRead = read;
    }

    public Exception getError() {
        return mError;
    }
}
