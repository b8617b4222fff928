/*
 * Sends HTTP requests on a background looper thread and passes the response text to a listener on
 * a second background thread. A caller sets a DownloadListener, then calls callWebservice (or
 * callQummuteWebservice, which prefixes the server's API path). The request is kept in mSettings
 * and posted to the request handler once this thread's looper is ready. makeHttpRequest picks a
 * multipart, JSON or form-encoded body, and handleHttpResponse returns the body or throws on an
 * error status. On a failure, handleRequest signs in once with the stored user's first email and
 * password and replays the pending request; a second failure is reported through onDownloadFailed.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.peldaria.qummute.R;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class WebService extends HandlerThread
{
    /**
     * The only message code the request handler acts on; messages with any other what value are
     * ignored.
     */
    private static final int MESSAGE_DOWNLOAD = 0;
    private static final String TAG = "QM_WebService";

    /**
     * Multipart delimiters: each part opens with "--*****" plus CRLF, and the body closes with
     * "--*****--" plus CRLF.
     */
    private static final String HTML_FORM_POST_LINE_FEED = "\r\n";
    private static final String HTML_FORM_POST_CHAR_SET = "UTF-8";
    private static final String HTML_FORM_POST_HYPHENS = "--";
    /**
     * Must match the boundary named in the multipart Content-Type header set in makeHttpRequest,
     * or the server cannot split the parts.
     */
    private static final String HTML_FORM_POST_BOUNDARY = "*****";

    private static final String ALLOWED_URI_CHARS = "!*'\"();:@&=+$,/?%#[] ";
    /**
     * Static, so the most recent instance built with a non-null context sets it for all instances;
     * it is read by the static makeHttpRequest.
     */
    private static String mUserAgent;

    public static final String JSON = "JSON";
    /**
     * The pending request. callWebservice replaces it, and it is cleared when a result or failure
     * is delivered. handleRequest compares it with the finished request to drop stale results.
     */
    private WebServiceSettings mSettings;
    /**
     * Stays null until onLooperPrepared runs on this thread; callWebservice only posts when it is
     * set.
     */
    private Handler mRequestHandler;
    private DownloadListener mDownloadListener;
    private static final String API_TOKEN_HEADER_NAME = "X-CSRF-TOKEN";
    private static final String API_VERSION_HEADER_NAME = "X-API-VERSION";
    private Context mContext;
    /**
     * Bound to the separate QM_WebServiceResponse thread, so success callbacks run there, not on
     * the UI thread.
     */
    private Handler mResponseHandler;
    private static String currentCSRFToken = "";

    /**
     * Falls back to the raw input if encoding throws. For example, "a b&c" becomes "a+b%26c".
     */
    static String URLEncode(String encodeMe) {
        String encodedString = encodeMe;
        try
        {
            encodedString = URLEncoder.encode(encodeMe, "utf-8");
        } catch (Exception ex)
        {
        }

        return encodedString;
    }

    /**
     * Returns null for a null object, a missing key or a JSON null; otherwise returns the value as
     * a string.
     */
    static String optString(JSONObject jSONObject, String key)
    {
        if(jSONObject != null && !jSONObject.isNull(key))
            return jSONObject.optString(key, null);
        return null;
    }

    /**
     * Implemented in handleRequest to replay the pending request after a fresh sign-in.
     */
    public interface SignInListener
    {
        void onSignInComplete();
        void onSignInFailed(Exception ex);
    }

    /**
     * onDownloadComplete runs on the response thread; onDownloadFailed runs on whichever thread
     * detected the failure.
     */
    public interface DownloadListener
    {
        void onDownloadComplete(String jsonResult);
        void onDownloadFailed(Exception ex);
    }

    /**
     * With a null context, neither thread is started and mUserAgent is left as it was, so later
     * requests are stored in mSettings but never posted.
     */
    public WebService(Context context) {
        super("QM_WebService");

        if(context != null) {
            mContext = context.getApplicationContext();
            String appVersion = "";

            String appName = context.getString(R.string.app_name);

            try {
                // If the package lookup fails, the version is empty and the agent reads app name
                // followed by a bare "/".
                appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException ex) {
                appVersion = "";
            }

            // Format: name/version (manufacturer model; Android; ver:SDK rel:release), package
            // name.
            mUserAgent = appName + "/" + appVersion + " (" + Build.MANUFACTURER + " " + Build.MODEL + "; Android; ver:" + Build.VERSION.SDK_INT + " rel:" + Build.VERSION.RELEASE + "), " + mContext.getPackageName();
            HandlerThread responseHandler = new HandlerThread("QM_WebServiceResponse");
            responseHandler.start();
            mResponseHandler = new Handler(responseHandler.getLooper());
            // start() launches this thread's looper, which then calls onLooperPrepared to create
            // mRequestHandler.
            start();
            // Blocks until the looper exists. mRequestHandler may still be null at that point;
            // that case is covered by the synchronized handoff in onLooperPrepared.
            getLooper();
        }
    }

    @Override
    protected synchronized void onLooperPrepared()
    {
        // A Handler created without a looper binds to the current thread's looper, which here is
        // this HandlerThread's.
        mRequestHandler = new Handler() {
            @Override
            public void handleMessage(Message message)
            {
                if(message.what == MESSAGE_DOWNLOAD) {
                    WebServiceSettings settings = (WebServiceSettings)message.obj;
                    handleRequest(settings);
                }
            }
        };

        // Sends a request that callWebservice stored before the handler existed. Both methods are
        // synchronized, so a request is posted by one of them, not both.
        if(mSettings != null) {
            Message download = mRequestHandler.obtainMessage(MESSAGE_DOWNLOAD, mSettings);
            download.sendToTarget();
        }
    }

    public void setDownloadListener(DownloadListener listener) {
        mDownloadListener = listener;
    }

    /**
     * The path is appended directly after "/nuride-api/api", so "/trips" gives server +
     * "/nuride-api/api/trips".
     */
    public void callQummuteWebservice(String webservicePath, String method, Map<String, ?> parameters, Map<String, ?> data, boolean serialize, Map<String, File> files) {
        String url = qummuteWebServiceString(webservicePath);
        callWebservice(url, method, parameters, data, serialize, files);
    }

    /**
     * Replaces any pending request. Messages already queued still run in order, but a result whose
     * settings no longer match mSettings is dropped.
     */
    public synchronized void callWebservice(String url, String method, Map<String, ?> parameters, Map<String, ?> data, boolean serialize, Map<String, File> files) {
        mSettings = new WebServiceSettings(url, method, parameters, data, serialize, files);
        if(mRequestHandler != null) {
            Message download = mRequestHandler.obtainMessage(MESSAGE_DOWNLOAD, mSettings);
            download.sendToTarget();
        }
    }

    private String qummuteWebServiceString(String servicename) {
        return Server.get().getServer() + "/nuride-api/api" + servicename;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void handleRequest(final WebServiceSettings settings) {
        // Runs on the request thread; a message carrying null settings is ignored.
        if(settings == null)
            return;

        try {
            // Blocks this thread until the whole response is read, so queued requests are handled
            // one at a time.
            final String returnStr = getJSONString(settings);
            mResponseHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Delivers only if this request is still the current one or nothing is
                    // pending. Resetting mSettings and mRetrying prepares for the next call.
                    if(mSettings == null || mSettings.equals(settings)) {
                        mSettings = null;
                        mRetrying = false;
                        mDownloadListener.onDownloadComplete(returnStr);
                    }
                }
            });
        }
        catch (Exception ex) {

            // The first stored email, or null when the list is null or empty; with no email or
            // password, the failure is reported directly.
            String value = (User.get(mContext).getEmails() != null && User.get(mContext).getEmails().size() > 0) ? User.get(mContext).getEmails().get(0) : null;
            String password = User.get(mContext).getPassword();

            // Allows one sign-in retry per request. mRetrying is already true when the replay
            // fails, so that second failure goes to downloadFailed.
            if (mRetrying || value == null || value.length() <= 0 || password == null || password.length() <= 0) {
                downloadFailed(ex);
                return;
            }
            WebService.SignInListener signInListener = new WebService.SignInListener() {
                @Override
                public void onSignInComplete() {
                    // start over in handling this request
                    if(mRequestHandler != null && mSettings != null) {
                        // Replays whatever mSettings holds now. If a newer call replaced it, the
                        // newer request is sent; if it was cleared, nothing is sent.
                        Message download = mRequestHandler.obtainMessage(MESSAGE_DOWNLOAD, mSettings);
                        download.sendToTarget();
                    }
                }

                @Override
                public void onSignInFailed(Exception ex1) {
                    downloadFailed(ex1);
                }

            };
            // Set before the sign-in starts, so a failure during the replay is not retried again.
            mRetrying = true;
            User.get(mContext).signInWithEmail(mContext, value, password, signInListener);
        }
    }

    /**
     * Clearing both fields lets the next request start with a retry available.
     */
    private void downloadFailed(Exception ex) {
        mSettings = null;
        mRetrying = false;
        mDownloadListener.onDownloadFailed(ex);
    }

    /**
     * True from the start of a re-sign-in until a result or failure is delivered.
     */
    private boolean mRetrying;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    private String getJSONString(final WebServiceSettings settings) throws IOException {
        return makeHttpRequest(settings);
    }

    /**
     * Holds the arguments as given; the maps are stored, not copied. equals is not overridden, so
     * handleRequest compares requests by identity.
     */
    public static class WebServiceSettings {
        private String url;
        private String method;
        private Map<String, ?> parameters;
        private Map<String, ?> data;
        private Map<String, File> files;
        private boolean serialize = false;

        WebServiceSettings(String url, String method, Map<String, ?> parameters, Map<String, ?> data, boolean serialize, Map<String, File> files) {
            this.url = url;
            this.method = method;
            this.parameters = parameters;
            this.data = data;
            this.serialize = serialize;
            this.files = files;
        }

        public String getUrl() {
            return url;
        }

        public String getMethod() {
            return method;
        }

        public Map<String, ?> getParameters() {
            return parameters;
        }

        public Map<String, ?> getData() {
            return data;
        }

        Map<String, File> getFiles() {
            return files;
        }

        /**
         * An empty file map counts as no files, so the POST falls through to a JSON or form body.
         */
        boolean hasFiles() {
            return files != null && !files.isEmpty();
        }

        /**
         * Chooses a JSON body over form encoding for a POST without files.
         */
        boolean isSerialize() {
            return serialize;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    private static String convertNameValuePairsToString(Map<String, ?> params) {
        // get a list of them all together so we can concatenate them
        List<String> nameValuePairStrs = new ArrayList<>();
        // Keys are not encoded and only String values go through Uri.encode. Integer, Float and
        // Double values use their string form. A List gives one pair per element under the same
        // key, and other types are skipped. For example, {ids:[1,2], q:"a b"} gives
        // "ids=1&ids=2&q=a%20b", in map iteration order.
        for (String key : params.keySet()) {
            Object obj = params.get(key);
            if (obj instanceof String) {
                nameValuePairStrs.add(key + "=" + Uri.encode((String) obj));
            } else if (obj instanceof Integer) {
                nameValuePairStrs.add(key + "=" + ((Integer) obj).intValue());
            } else if (obj instanceof Float) {
                nameValuePairStrs.add(key + "=" + ((Float) obj).floatValue());
            }else if (obj instanceof Double) {
                nameValuePairStrs.add(key + "=" + ((Double) obj).doubleValue());
            } else if (obj instanceof List) {
                for (Object x : (List) obj) {
                    if (x instanceof String)
                        nameValuePairStrs.add(key + "=" + Uri.encode((String) x));
                    else if (x instanceof Integer)
                        nameValuePairStrs.add(key + "=" + Uri.encode(String.valueOf(x)));
                    else if (x instanceof Double)
                        nameValuePairStrs.add(key + "=" + Uri.encode(String.valueOf(x)));
                    else if (x instanceof Float)
                        nameValuePairStrs.add(key + "=" + Uri.encode(String.valueOf(x)));
                }
            }
        }
        // now loop through them and create the final string
        StringBuilder sb = new StringBuilder();
        // Joins the pairs with "&"; an empty map, or one whose values are all skipped, gives "".
        int count = 0;
        for (String s : nameValuePairStrs) {
            if (count > 0) {
                sb.append("&");
            }
            sb.append(s);
            count++;
        }
        return sb.toString();
    }

    private static String makeHttpRequest(WebServiceSettings settings) throws IOException
    {
        String requestUrl = settings.getUrl();

        if(settings.getParameters() != null && settings.getParameters().size() > 0) {
            // Parameters always go into the query string, for POST as well as GET.
            requestUrl += "?" + convertNameValuePairsToString(settings.getParameters());
        }

        URL url = new URL(requestUrl);
        // The cast holds only for https URLs.
        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

        urlConnection.setRequestMethod(settings.getMethod() == null ? "GET" : settings.getMethod());
        // A 30-second limit on connecting; no read timeout is set here.
        urlConnection.setConnectTimeout(30000);

        // Substring match, so any URL containing the server string, even in its query, gets the
        // custom User-Agent.
        if(requestUrl.contains(Server.get().getServer())) {
            urlConnection.setRequestProperty("User-Agent", mUserAgent);
        }

        // Tests the raw method, so a null method is sent as GET and never has output enabled.
        urlConnection.setDoOutput("POST".equals(settings.getMethod()));

        try {
            // Body choice: multipart when files exist, else JSON or form-encoded when data exists.
            // A POST with neither, or any other method, sends no body.
            if("POST".equals(settings.getMethod()) && settings.hasFiles()) {
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + HTML_FORM_POST_BOUNDARY);
                String charset = HTML_FORM_POST_CHAR_SET;

                // this will add a form part to the post method for the different components
                OutputStream output = urlConnection.getOutputStream();
                try {
                    // File bytes go to output directly, so the writer must be flushed before each
                    // raw write; addFormField and addFilePart flush for that reason.
                    PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, charset), true);

                    if(settings.getData() != null) {
                        for (Map.Entry<String, ?> entry : settings.getData().entrySet()) {
                            addFormField(writer, entry.getKey(), entry.getValue());
                        }
                    }

                    if (settings.getFiles() != null)
                        for(String key : settings.getFiles().keySet()) {
                            addFilePart(writer, output, key, settings.getFiles().get(key));
                        }

                    // Writes the closing boundary; it is flushed when the writer is closed below.
                    finishMultipartContent(writer);

                    // Closing the writer flushes and closes output; the finally block still closes
                    // output if a part throws.
                    writer.close();
                }
                finally {
                    output.close();
                }


            } else if("POST".equals(settings.getMethod()) && settings.getData() != null) {
                if(settings.isSerialize()) {
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=" + HTML_FORM_POST_CHAR_SET);
                    urlConnection.setRequestProperty("accept", "application/json");
                    Gson gson = new Gson();
                    // Gson turns the map into a JSON object, for example {"a":1} from a one-entry
                    // map.
                    String json = gson.toJson(settings.getData());
                    if(json != null) {
                        byte[] postData = json.getBytes( StandardCharsets.UTF_8 );
                        urlConnection.connect();
                        OutputStream wr = urlConnection.getOutputStream();
                        try {
                            wr.write( postData );
                        }
                        finally {
                            wr.close();
                        }
                    }
                }
                else {
                    urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + HTML_FORM_POST_CHAR_SET);
                    urlConnection.setRequestProperty("accept", "application/json");
                    // Uses the same encoding as the query string, so only String, number and List
                    // values reach the server.
                    byte[] postData = convertNameValuePairsToString(settings.getData()).getBytes( StandardCharsets.UTF_8 );
                    urlConnection.connect();
                    OutputStream wr = urlConnection.getOutputStream();
                    try {
                        wr.write( postData );
                    }
                    finally {
                        wr.close();
                    }
                }
            }

            // Reading the response is inside this try, so an HTTP error status also turns into the
            // IOException below.
            return handleHttpResponse(urlConnection);
        }
        catch(Exception ex) {
            Log.e(TAG, "makeHttpRequest: exception making call", ex);
            // The cause is logged above but not attached. The message names the method and the URL
            // without its query.
            throw new IOException("Failed to " + settings.getMethod() + " data for URL " + settings.getUrl());
        }
        finally {
            // Runs after the response is read or after a failure.
            urlConnection.disconnect();
        }
    }

    /**
     * Codes 200 to 399 count as success; any other code, or a read failure, throws after the body
     * has been read and logged.
     */
    private static String handleHttpResponse(HttpURLConnection urlConnection) throws Exception
    {
        StringBuilder jsonResults = new StringBuilder();

        // stays an error unless a valid response code was read
        boolean isHttpError = true;
        int responseCode;
        InputStream in = null;
        BufferedReader bufferedInputStreamReader = null;
        try {
            responseCode = urlConnection.getResponseCode();
            // For example, 204 or 302 is a success, while 404 reads the error stream and then
            // throws.
            isHttpError = responseCode < 200 || responseCode >= 400;
            if(!isHttpError) {
                in = urlConnection.getInputStream();
            }
            else {
                Log.d(TAG, "handleHttpResponse: the HTTP response code was  - " + responseCode);
                in = urlConnection.getErrorStream();
            }

            // If getErrorStream returns null, building the reader throws; the catch records the
            // message, and the method still throws.
            bufferedInputStreamReader = new BufferedReader(new InputStreamReader(in));
            String inputStr;
            // readLine drops line breaks, so a multi-line body is joined into one line; JSON
            // parses the same either way.
            while ((inputStr = bufferedInputStreamReader.readLine()) != null)
                jsonResults.append(inputStr);
            bufferedInputStreamReader.close();
        }
        catch (Exception ex) {
            Log.e(TAG, "handleHttpResponse: Failed to get some data from a url = " + (urlConnection == null ? "NULL" : urlConnection.getURL()), ex);
            jsonResults.append("Unknown error - ").append(ex.getMessage());
            isHttpError = true;
        }
        finally {
            if(bufferedInputStreamReader != null) {
                try {
                    bufferedInputStreamReader.close();
                }
                catch (Exception ex1) {
                    Log.e(TAG, "Failed to close the buffered reader, but we will ignore", ex1);
                }
            }
            if(in != null) {
                try {
                    in.close();
                }
                catch (Exception ex1) {
                    Log.e(TAG, "Failed to close the input stream, but we will ignore", ex1);
                }
            }
        }

        // The caller gets only this generic message; the body text is discarded.
        if(isHttpError) {
            throw new Exception("the HTTP called was not valid, see logs for details");
        }

        return jsonResults.toString();
    }

    /**
     * Adds a form field to the request
     *
     * @param name  field name
     * @param value field value
     */
    private static void addFormField(PrintWriter writer, String name, Object value) {
        // Each field part is a boundary line, two header lines, a blank line, then the value.
        writer.append(HTML_FORM_POST_HYPHENS).append(HTML_FORM_POST_BOUNDARY).append(HTML_FORM_POST_LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").
                append(HTML_FORM_POST_LINE_FEED);

        writer.append("Content-Type: text/plain; charset=" + HTML_FORM_POST_CHAR_SET).
                append(HTML_FORM_POST_LINE_FEED);

        writer.append(HTML_FORM_POST_LINE_FEED);
        // A List is joined with commas, so ["a","b"] is sent as "a,b". Any other value is cast to
        // String, so a number throws ClassCastException, which makeHttpRequest wraps in an
        // IOException.
        if(value instanceof List) {
            List<String> al = (List<String>)value;
            for(int i = 0; i < al.size(); i++) {
                if(i > 0)
                    writer.append(",");
                writer.append(al.get(i));
            }
            writer.append(HTML_FORM_POST_LINE_FEED);
        }
        else {
            writer.append((String)value).append(HTML_FORM_POST_LINE_FEED);
        }
        writer.flush();
    }

    /**
     * Adds a upload file section to the request
     *
     * @param fieldName  name attribute in <input type="file" name="..." />
     * @param uploadFile a File to be uploaded
     * @throws IOException
     */
    private static void addFilePart(PrintWriter writer, OutputStream outputStream, String fieldName, File uploadFile) throws IOException {

        // The file's own name becomes the filename attribute, and its extension drives the
        // content-type guess.
        String fileName = uploadFile.getName();
        writer.append(HTML_FORM_POST_HYPHENS).append(HTML_FORM_POST_BOUNDARY).append(HTML_FORM_POST_LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(fileName).append("\"")
                .append(HTML_FORM_POST_LINE_FEED);
        // guessContentTypeFromName returns null for an unknown extension, and append writes that
        // as the text "null".
        writer.append("Content-Type: ").append(URLConnection.guessContentTypeFromName(fileName)).
                append(HTML_FORM_POST_LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(HTML_FORM_POST_LINE_FEED);
        writer.append(HTML_FORM_POST_LINE_FEED);
        // Flushing here puts the part headers on the stream before the raw file bytes.
        writer.flush();

        // Copies the file in 4 KB chunks straight to the connection stream, bypassing the writer's
        // encoding.
        FileInputStream inputStream = new FileInputStream(uploadFile);
        byte[] buffer = new byte[4096];
        int bytesRead = -1;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, bytesRead);
        }
        outputStream.flush();
        inputStream.close();

        // Ends the binary data with CRLF before the next boundary.
        writer.append(HTML_FORM_POST_LINE_FEED);
        writer.flush();
    }

    /**
     * Writes the closing boundary of the multipart body.
     */
    private static void finishMultipartContent(PrintWriter writer) {
        // Writes a CRLF, then "--*****--" and CRLF. The last append is not flushed here; it
        // reaches the stream when makeHttpRequest closes the writer.
        writer.append(HTML_FORM_POST_LINE_FEED).flush();
        writer.append(HTML_FORM_POST_HYPHENS).append(HTML_FORM_POST_BOUNDARY).append(HTML_FORM_POST_HYPHENS).append(HTML_FORM_POST_LINE_FEED);
    }

    /**
     * Builds an equivalent curl command line and logs it at debug level. It adds an optional Basic
     * auth header, the given headers, form fields, file paths, cookies from the default
     * CookieHandler and the body.
     */
    private static void printRequest(String url, String method, Map<String, List<String>> headers, Map<String, ?> formData, String data, Map<String, File> files, String username, String password) {
        StringBuilder sb = new StringBuilder();
        sb.append("If you need to debug the HTTP request, here's the CURL for it");
        sb.append(HTML_FORM_POST_LINE_FEED).append("============================================").append(HTML_FORM_POST_LINE_FEED);

        if(files != null && !files.isEmpty()) {
            sb.append("NOTE:  there are files associated with this HTTP request and you will have to include them ").append(HTML_FORM_POST_LINE_FEED);
        }

        sb.append("curl -X ");
        sb.append(method);
        sb.append(" ").append(" '").append(url).append("' ").append("");

        if(username != null) {
            String userpassword = username + ":" + password;
            // Base64.DEFAULT ends its output with a line break, so that break ends up inside the
            // quoted Authorization value.
            String encodedAuthorization = "Basic " + Base64.encodeToString(userpassword.getBytes(), Base64.DEFAULT);
            sb.append(" -H ").append("\"Authorization: ").append(encodedAuthorization).append("\"").append("");
        }

        if(headers != null && headers.size() > 0) {
            for(String key : headers.keySet()) {
                sb.append(" -H '").append(key).append(": ");
                List<String> headerValue = headers.get(key);
                for(int i = 0; i < headerValue.size(); i++) {
                    if(i > 0) {
                        sb.append(",");
                    }
                    sb.append(headerValue.get(i));
                }
                sb.append("' ").append("");
            }
        }

        if(formData != null && formData.size() > 0) {
            for(String key : formData.keySet()) {
                // Values are added through their toString form without quoting or escaping.
                sb.append(" -F '").append(key).append("=").append(formData.get(key)).append("' ");
            }
            sb.append("");
        }

        if(files != null && !files.isEmpty()) {
            for(String key : files.keySet()) {
                sb.append(" -F '").append(key).append("=@").append(files.get(key).getPath()).append("' ");
            }
            sb.append("");
        }

        // add any cookies the default cookie handler has for this URL
        try {
            Map<String, List<String>> cookieHeaders = null;
            CookieHandler cookieHandle = CookieHandler.getDefault();
            if(cookieHandle != null) {
                URI uri = new URI(url);
                // Asks the default handler which cookies it would send to this URI; each returned
                // header value is added, with ";" after each.
                cookieHeaders = cookieHandle.get(uri, headers);
                if(cookieHeaders != null && !cookieHeaders.isEmpty()) {
                    sb.append("--cookie \"");
                    for (String key : cookieHeaders.keySet()) {
                        List<String> cookies = cookieHeaders.get(key);
                        for(String cookie : cookies) {
                            sb.append(cookie).append(";");
                        }
                    }
                    sb.append("\"");
                    sb.append("");
                }
            }
        } catch (IOException | URISyntaxException ex) {
            Log.e(TAG, "printRequest: Failed to parse the cookies", ex);
        }

        if(data != null) {
            sb.append(" -d '").append(data).append("'").append("");
        }

        sb.append(HTML_FORM_POST_LINE_FEED).append("============================================").append(HTML_FORM_POST_LINE_FEED);
        // The whole command goes out as a single debug log entry.
        Log.d(TAG, sb.toString());
    }
}
