package com.peldaria.qummute.model;

import org.json.JSONObject;

public class BaseException extends Exception {

    private int mErrorCode;                     // status returned by the server, 0 when the call itself failed
    private transient JSONObject mJSONObject;   // the server's data object holding details of the error (e.g. "limit")

    public BaseException(int status) {
        super("Error " + status);
        mErrorCode = status;
    }

    public BaseException(int status, JSONObject jsonObject) {
        this(status);
        mJSONObject = jsonObject;
    }

    public BaseException(Exception exception) {
        super(exception != null ? exception.getMessage() : null, exception);
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }
}
