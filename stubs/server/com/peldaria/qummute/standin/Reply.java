// Part of the stand-in for the Qummute server: an answer (status, content type, body, headers). Handlers
// return one when the answer is not the usual {"data": ...}.
package com.peldaria.qummute.standin;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Reply {
    private int mStatus = 200;
    private final String mContentType;
    private final byte[] mBody;
    private final Map<String, List<String>> mHeaders = new LinkedHashMap<>();

    private Reply(String contentType, byte[] body) {
        mContentType = contentType;
        mBody = body;
    }

    /** {"data": value} */
    public static Reply data(Object value) {
        JsonObject wrapper = new JsonObject();
        wrapper.add("data", StandInServer.GSON.toJsonTree(value));
        return json(wrapper);
    }

    /** The value itself as JSON, without the data wrapper. */
    public static Reply json(Object value) {
        return text("application/json; charset=UTF-8", StandInServer.GSON.toJson(value));
    }

    public static Reply text(String contentType, String body) {
        return new Reply(contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    public static Reply bytes(String contentType, byte[] body) {
        return new Reply(contentType, body);
    }

    public Reply status(int status) {
        mStatus = status;
        return this;
    }

    public Reply header(String name, String value) {
        mHeaders.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
        return this;
    }

    void addHeaders(Map<String, List<String>> headers) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            for (String value : header.getValue()) {
                header(header.getKey(), value);
            }
        }
    }

    int getStatus() { return mStatus; }
    String getContentType() { return mContentType; }
    byte[] getBody() { return mBody; }
    Map<String, List<String>> getHeaders() { return mHeaders; }
}
