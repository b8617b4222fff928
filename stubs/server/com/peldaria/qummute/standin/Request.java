// Part of the stand-in for the Qummute server: one request, parsed (query string, form, JSON or multipart
// body, cookies, session), as the handlers read it.
package com.peldaria.qummute.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;

public class Request {
    /** A file sent in a multipart body. */
    public static class Upload {
        private final String mFileName;
        private final String mContentType;
        private final byte[] mBytes;

        Upload(String fileName, String contentType, byte[] bytes) {
            mFileName = fileName;
            mContentType = contentType;
            mBytes = bytes;
        }

        public String getFileName() { return mFileName; }
        public String getContentType() { return mContentType; }
        public byte[] getBytes() { return mBytes; }
    }

    private final String mMethod;
    private final String mPath;
    private final String mHost;
    private final Map<String, List<String>> mHeaders;
    // Query string and body fields (form or multipart), keys as sent (e.g. "modes[]", "locations[0][lat]").
    private final Map<String, List<String>> mQuery = new LinkedHashMap<>();
    private final Map<String, List<String>> mFields = new LinkedHashMap<>();
    private final Map<String, Upload> mUploads = new LinkedHashMap<>();
    private final byte[] mBody;
    private JsonElement mJson;
    private Matcher mMatch;
    private final Map<String, List<String>> mReplyHeaders = new LinkedHashMap<>();

    Request(HttpExchange exchange) throws IOException {
        mMethod = exchange.getRequestMethod();
        mPath = exchange.getRequestURI().getRawPath();
        mHeaders = exchange.getRequestHeaders();
        String host = exchange.getRequestHeaders().getFirst("Host");
        mHost = host == null ? "" : host.replaceFirst(":\\d+$", "");
        parsePairs(exchange.getRequestURI().getRawQuery(), mQuery);

        try (InputStream in = exchange.getRequestBody()) {
            mBody = in.readAllBytes();
        }
        String contentType = header("Content-Type");
        contentType = contentType == null ? "" : contentType.toLowerCase();
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            parsePairs(new String(mBody, StandardCharsets.UTF_8), mFields);
        } else if (contentType.startsWith("application/json") && mBody.length > 0) {
            mJson = JsonParser.parseString(new String(mBody, StandardCharsets.UTF_8));
        } else if (contentType.startsWith("multipart/form-data")) {
            String boundary = header("Content-Type").replaceFirst("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
            parseMultipart(boundary);
        }
    }

    public String getMethod() { return mMethod; }

    /** The path, e.g. /nuride-api/api/member/trips/12. */
    public String getPath() { return mPath; }

    /** The host name asked for (without port). */
    public String getHost() { return mHost; }

    public String header(String name) {
        List<String> values = mHeaders.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** A group of the route's regular expression. */
    public String group(int index) {
        return mMatch.group(index);
    }

    public int intGroup(int index) {
        return Integer.parseInt(group(index));
    }

    /** The first value of a body field, else of a query parameter; null if neither was sent. */
    public String param(String name) {
        List<String> values = params(name);
        return values.isEmpty() ? null : values.get(0);
    }

    /** Every value of a body field (else of a query parameter), in the order sent. */
    public List<String> params(String name) {
        List<String> values = mFields.get(name);
        if (values == null) {
            values = mQuery.get(name);
        }
        return values == null ? Collections.emptyList() : values;
    }

    public boolean has(String name) {
        return mFields.containsKey(name) || mQuery.containsKey(name);
    }

    public int intParam(String name, int otherwise) {
        String value = param(name);
        try {
            return value == null || value.isEmpty() ? otherwise : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new StandInServer.Failure(400, name + " is not a number: " + value);
        }
    }

    public double doubleParam(String name, double otherwise) {
        String value = param(name);
        try {
            return value == null || value.isEmpty() ? otherwise : Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new StandInServer.Failure(400, name + " is not a number: " + value);
        }
    }

    /** "true"/"1" as true, "false"/"0" as false; otherwise when not sent. */
    public boolean boolParam(String name, boolean otherwise) {
        String value = param(name);
        if (value == null || value.isEmpty()) {
            return otherwise;
        }
        return value.equalsIgnoreCase("true") || value.equals("1");
    }

    /** A field that must be there (400 otherwise). */
    public String required(String name) {
        String value = param(name);
        if (value == null) {
            throw new StandInServer.Failure(400, "Missing " + name);
        }
        return value;
    }

    /** Every query and body key, in the order sent. */
    public List<String> keys() {
        List<String> keys = new ArrayList<>(mQuery.keySet());
        for (String key : mFields.keySet()) {
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** The JSON body, or null. */
    public JsonElement json() { return mJson; }

    public byte[] body() { return mBody; }

    /** A file of a multipart body, or null. */
    public Upload upload(String name) { return mUploads.get(name); }

    // Sessions

    /** The signed-in member, or null. */
    public Member memberOrNull() {
        String token = cookie(StandInServer.SESSION_COOKIE);
        return token == null ? null : Members.forSession(token);
    }

    /** The signed-in member; 401 if there is no session. */
    public Member member() {
        Member member = memberOrNull();
        if (member == null) {
            throw new StandInServer.Failure(401, "Not signed in");
        }
        return member;
    }

    /** Starts a session for the member: the reply sets its cookie. */
    public void signIn(Member member) {
        String token = UUID.randomUUID().toString();
        Members.startSession(token, member);
        replyHeader("Set-Cookie", StandInServer.SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly; Secure");
    }

    /** Ends this request's session: the reply clears its cookie. */
    public void signOut() {
        String token = cookie(StandInServer.SESSION_COOKIE);
        if (token != null) {
            Members.endSession(token);
        }
        replyHeader("Set-Cookie", StandInServer.SESSION_COOKIE + "=; Path=/; Max-Age=0; HttpOnly; Secure");
    }

    public String cookie(String name) {
        List<String> headers = mHeaders.get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String pair : header.split(";")) {
                    String[] parts = pair.trim().split("=", 2);
                    if (parts.length == 2 && parts[0].equals(name)) {
                        return parts[1].replace("\"", "");
                    }
                }
            }
        }
        return null;
    }

    public void replyHeader(String name, String value) {
        mReplyHeaders.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
    }

    Map<String, List<String>> getReplyHeaders() { return mReplyHeaders; }

    void setMatch(Matcher match) { mMatch = match; }

    // Parsing

    private static void parsePairs(String pairs, Map<String, List<String>> into) {
        if (pairs == null || pairs.isEmpty()) {
            return;
        }
        for (String pair : pairs.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] parts = pair.split("=", 2);
            String key = URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
            String value = parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
            into.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    private void parseMultipart(String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(mBody, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 2 <= mBody.length && mBody[partStart] == '-' && mBody[partStart + 1] == '-') {
                break;  // closing delimiter
            }
            partStart += 2;  // CRLF after the delimiter
            int next = indexOf(mBody, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int partEnd = next;
            // the CRLF before a delimiter belongs to the delimiter; the app's client writes one more before the last
            if (partEnd >= 2 && mBody[partEnd - 2] == '\r' && mBody[partEnd - 1] == '\n') {
                partEnd -= 2;
            }
            boolean last = next + delimiter.length + 2 <= mBody.length && mBody[next + delimiter.length] == '-';
            if (last && partEnd - partStart >= 2 && mBody[partEnd - 2] == '\r' && mBody[partEnd - 1] == '\n') {
                partEnd -= 2;
            }
            readPart(partStart, Math.max(partStart, partEnd));
            start = next;
        }
    }

    private void readPart(int from, int to) {
        int headersEnd = indexOf(mBody, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
        if (headersEnd < 0 || headersEnd > to) {
            return;
        }
        String headers = new String(mBody, from, headersEnd - from, StandardCharsets.UTF_8);
        int contentStart = headersEnd + 4;
        byte[] content = new byte[Math.max(0, to - contentStart)];
        System.arraycopy(mBody, contentStart, content, 0, content.length);

        String name = null;
        String fileName = null;
        String contentType = null;
        for (String line : headers.split("\r\n")) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-disposition:")) {
                name = attribute(line, "name");
                fileName = attribute(line, "filename");
            } else if (lower.startsWith("content-type:")) {
                contentType = line.substring("content-type:".length()).trim();
            }
        }
        if (name == null) {
            return;
        }
        if (fileName != null) {
            mUploads.put(name, new Upload(fileName, contentType, content));
        } else {
            mFields.computeIfAbsent(name, k -> new ArrayList<>()).add(new String(content, StandardCharsets.UTF_8));
        }
    }

    private static String attribute(String header, String attribute) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("[; ]" + attribute + "=\"([^\"]*)\"").matcher(header);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
