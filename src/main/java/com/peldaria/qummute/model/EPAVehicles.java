/*
 * Fetches vehicle menus (years, then makes, models and options) and one vehicle's combined MPG
 * from the fueleconomy.gov REST service, and keeps the results in one process-wide instance. Each
 * fetch method clears its own data, sets its busy flag, records the kind of download in
 * mCurrentDownload and starts a DownloadData task. The task reads the XML off the main thread. In
 * onPostExecute it parses the XML with ParseData, which appends to the shared lists according to
 * mCurrentDownload, and then calls the matching got or failed method. That method resets the flag
 * and posts an EventBus message, after which subscribers read the lists, dates and errors through
 * the getters.
 */
package com.peldaria.qummute.model;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class EPAVehicles {

    private static final String TAG = "QM_EPAVehicles";	// LogCat tag

    // What the AsyncTask is doing - don't change these
    private static final int DOWNLOADING_YEARS = 1;
    private static final int DOWNLOADING_MAKES = 2;
    private static final int DOWNLOADING_MODELS = 3;
    private static final int DOWNLOADING_OPTIONS = 4;
    private static final int DOWNLOADING_DETAILS = 5;

    /**
     * Created lazily by get(). The getters hand out these same list objects, so callers see
     * entries as the parser appends them.
     */
    private static EPAVehicles sEPAVehicles;

    private List<String> mYears = new ArrayList<String>();
    private List<String> mMakes = new ArrayList<String>();
    private List<String> mModels = new ArrayList<String>();
    private List<String> mOptions = new ArrayList<String>();
    /**
     * Filled during an options download from "value" elements, while "text" elements go to
     * mOptions. One of these strings is what fetchDetailsForVehicle expects as its vehicleId.
     */
    private List<String> mVehicleIds = new ArrayList<String>();

    /**
     * Set back to 0.0 by clearDetails and stays there unless a details parse meets a comb08
     * element, so 0 also means no figure was found.
     */
    private float mVehicleMPG;  // In city/highway combined mode (comb08)

    /**
     * Each date is set to the current time on a successful fetch and set to null by the matching
     * clear method (and so by each new fetch of that kind).
     */
    private Date mYearsUpdatedDate;
    private Date mMakesUpdatedDate;
    private Date mModelsUpdatedDate;
    private Date mOptionsUpdatedDate;
    private Date mDetailsUpdatedDate;

    /**
     * Each error is replaced by null only on the next success of the same kind; the clear methods
     * and starting a new fetch leave it as it was.
     */
    private Exception mErrorFetchingYears;
    private Exception mErrorFetchingMakes;
    private Exception mErrorFetchingModels;
    private Exception mErrorFetchingOptions;
    private Exception mErrorFetchingDetails;

    /**
     * While a flag is true, the matching fetch call does nothing, so a second request of the same
     * kind is dropped, not queued.
     */
    private boolean mGettingYears;      // Flags
    private boolean mGettingMakes;
    private boolean mGettingModels;
    private boolean mGettingOptions;
    private boolean mGettingDetails;

    /**
     * One field serves every kind of download. Each DownloadData copies it when constructed,
     * because starting another kind before the first finishes overwrites it.
     */
    private int mCurrentDownload; // What the asynctask is doing

    /**
     * Not synchronized; the first caller creates the instance.
     */
    public static EPAVehicles get() {
        if (sEPAVehicles == null) {
            sEPAVehicles = new EPAVehicles();
        }
        return sEPAVehicles;
    }

    private EPAVehicles() {

    }

    /**
     * The year list is emptied before the request, so it reads as empty until the parse fills it.
     * If execute throws, the failure message is posted at once instead of from the task.
     */
    public void fetchYears() {
        if (!mGettingYears) {
            clearYears();

            mGettingYears = true;
            mCurrentDownload = DOWNLOADING_YEARS;

            String urlString = "https://www.fueleconomy.gov/ws/rest/vehicle" + "/menu/year";

            try {
                new DownloadData().execute(urlString);
            } catch (Exception e) {
                failedToGetYears(e);
            }
        }
    }

    private void gotYears() {
        mGettingYears = false;
        mErrorFetchingYears = null;
        mYearsUpdatedDate = new Date();
        EventBus.getDefault().post(new GotEPAVehicleYearsMessage());
    }

    private void failedToGetYears(Exception exception) {
        mGettingYears = false;
        mErrorFetchingYears = exception;
        EventBus.getDefault().post(new FailedToGetEPAVehicleYearsMessage());
    }

    /**
     * The year goes into the query string through WebService.URLEncode. Makes are cleared here,
     * but the years list is not touched.
     */
    public void fetchMakes(String year) {
        if (!mGettingMakes) {
            clearMakes();

            mGettingMakes = true;
            mCurrentDownload = DOWNLOADING_MAKES;

            String urlString = "https://www.fueleconomy.gov/ws/rest/vehicle/menu/make?year=" + WebService.URLEncode(year);

            try {
                new DownloadData().execute(urlString);
            } catch (Exception e) {
                failedToGetMakes(e);
            }
        }
    }

    private void gotMakes() {
        mGettingMakes = false;
        mErrorFetchingMakes = null;
        mMakesUpdatedDate = new Date();
        EventBus.getDefault().post(new GotEPAVehicleMakesMessage());
    }

    private void failedToGetMakes(Exception exception) {
        mGettingMakes = false;
        mErrorFetchingMakes = exception;
        EventBus.getDefault().post(new FailedToGetEPAVehicleMakesMessage());
    }

    /**
     * Both values are encoded separately and joined as year and make query parameters.
     */
    public void fetchModels(String year, String make) {
        if (!mGettingModels) {
            clearModels();

            mGettingModels = true;
            mCurrentDownload = DOWNLOADING_MODELS;

            String urlString = "https://www.fueleconomy.gov/ws/rest/vehicle/menu/model?year=" + WebService.URLEncode(year) + "&make="
                    + WebService.URLEncode(make);

            try {
                new DownloadData().execute(urlString);
            } catch (Exception e) {
                failedToGetModels(e);
            }
        }
    }

    private void gotModels() {
        mGettingModels = false;
        mErrorFetchingModels = null;
        mModelsUpdatedDate = new Date();
        EventBus.getDefault().post(new GotEPAVehicleModelsMessage());
    }

    private void failedToGetModels(Exception exception) {
        mGettingModels = false;
        mErrorFetchingModels = exception;
        EventBus.getDefault().post(new FailedToGetEPAVehicleModelsMessage());
    }

    /**
     * On success, mOptions and mVehicleIds are filled in the same pass through the XML.
     */
    public void fetchOptions(String year, String make, String model) {
        if (!mGettingOptions) {
            clearOptions();

            mGettingOptions = true;
            mCurrentDownload = DOWNLOADING_OPTIONS;

            String urlString = "https://www.fueleconomy.gov/ws/rest/vehicle/menu/options?year=" + WebService.URLEncode(year) + "&make="
                    + WebService.URLEncode(make) + "&model=" + WebService.URLEncode(model);

            try {
                new DownloadData().execute(urlString);
            } catch (Exception e) {
                failedToGetOptions(e);
            }
        }
    }

    private void gotOptions() {
        mGettingOptions = false;
        mErrorFetchingOptions = null;
        mOptionsUpdatedDate = new Date();
        EventBus.getDefault().post(new GotEPAVehicleOptionsMessage());
    }

    private void failedToGetOptions(Exception exception) {
        mGettingOptions = false;
        mErrorFetchingOptions = exception;
        EventBus.getDefault().post(new FailedToGetEPAVehicleOptionsMessage());
    }

    /**
     * The id is appended to the path as given, with no encoding. The reply is read only for its
     * comb08 element.
     */
    public void fetchDetailsForVehicle(String vehicleId) {
        if (!mGettingDetails) {
            clearDetails();

            mGettingDetails = true;
            mCurrentDownload = DOWNLOADING_DETAILS;

            String urlString = "https://www.fueleconomy.gov/ws/rest/vehicle/" + vehicleId;

            try {
                new DownloadData().execute(urlString);
            } catch (Exception e) {
                failedToGetDetails(e);
            }
        }
    }

    private void gotDetails() {
        mGettingDetails = false;
        mErrorFetchingDetails = null;
        mDetailsUpdatedDate = new Date();
        EventBus.getDefault().post(new GotEPAVehicleDetailsMessage());
    }

    private void failedToGetDetails(Exception exception) {
        mGettingDetails = false;
        mErrorFetchingDetails = exception;
        EventBus.getDefault().post(new FailedToGetEPAVehicleDetailsMessage());
    }

    /**
     * Clearing also drops the busy flag, so fetchYears may start again right away; the stored
     * error is kept.
     */
    public void clearYears() {
        mYears.clear();
        mGettingYears = false;
        mYearsUpdatedDate = null;
    }

    public void clearMakes() {
        mMakes.clear();
        mGettingMakes = false;
        mMakesUpdatedDate = null;
    }

    public void clearModels() {
        mModels.clear();
        mGettingModels = false;
        mModelsUpdatedDate = null;
    }

    /**
     * Options and vehicle ids are cleared together so that their entries stay in step.
     */
    public void clearOptions() {
        mOptions.clear();
        mVehicleIds.clear();
        mGettingOptions = false;
        mOptionsUpdatedDate = null;
    }

    /**
     * Only the MPG, flag and date are reset; mErrorFetchingDetails is kept.
     */
    public void clearDetails() {
        mVehicleMPG = 0.0f;
        mGettingDetails = false;
        mDetailsUpdatedDate = null;
    }

    /**
     * Linear search with equals that returns the first matching index, or -1 for no match or an
     * empty list. For example, years ["2019","2020"] and "2020" give 1, and a null year gives -1.
     * The next three methods work the same way on their own lists.
     */
    public int positionForYear(String year) {
        int position = -1;
        for (int i = 0; i < mYears.size(); i++) {
            if (mYears.get(i).equals(year)) {
                position = i;
                break;
            }
        }
        return position;
    }

    public int positionForMake(String make) {
        int position = -1;
        for (int i = 0; i < mMakes.size(); i++) {
            if (mMakes.get(i).equals(make)) {
                position = i;
                break;
            }
        }
        return position;
    }

    public int positionForModel(String model) {
        int position = -1;
        for (int i = 0; i < mModels.size(); i++) {
            if (mModels.get(i).equals(model)) {
                position = i;
                break;
            }
        }
        return position;
    }

    public int positionForOptions(String option) {
        int position = -1;
        for (int i = 0; i < mOptions.size(); i++) {
            if (mOptions.get(i).equals(option)) {
                position = i;
                break;
            }
        }
        return position;
    }

    public List<String> getYears() {
        return mYears;
    }

    public List<String> getMakes() {
        return mMakes;
    }

    public List<String> getModels() {
        return mModels;
    }

    public List<String> getOptions() {
        return mOptions;
    }

    public List<String> getVehicleIds() {
        return mVehicleIds;
    }

    public float getVehicleMPG() {
        return mVehicleMPG;
    }

    public Date getYearsUpdatedDate() {
        return mYearsUpdatedDate;
    }

    public Date getMakesUpdatedDate() {
        return mMakesUpdatedDate;
    }

    public Date getModelsUpdatedDate() {
        return mModelsUpdatedDate;
    }

    public Date getOptionsUpdatedDate() {
        return mOptionsUpdatedDate;
    }

    public Date getDetailsUpdatedDate() {
        return mDetailsUpdatedDate;
    }

    public Exception getErrorFetchingYears() {
        return mErrorFetchingYears;
    }

    public Exception getErrorFetchingMakes() {
        return mErrorFetchingMakes;
    }

    public Exception getErrorFetchingModels() {
        return mErrorFetchingModels;
    }

    public Exception getErrorFetchingOptions() {
        return mErrorFetchingOptions;
    }

    public Exception getErrorFetchingDetails() {
        return mErrorFetchingDetails;
    }

    public boolean isGettingYears() {
        return mGettingYears;
    }

    public boolean isGettingMakes() {
        return mGettingMakes;
    }

    public boolean isGettingModels() {
        return mGettingModels;
    }

    public boolean isGettingOptions() {
        return mGettingOptions;
    }

    public boolean isGettingDetails() {
        return mGettingDetails;
    }

    /**
     * doInBackground runs on a worker thread, and onPostExecute runs on the main thread, where the
     * shared lists and flags are updated.
     */
    private class DownloadData extends AsyncTask<String, Void, String> {

        private static final String TAG = "EPA_DownloadData";

        /**
         * Captured at construction on the calling thread, right after the fetch method set
         * mCurrentDownload for this request.
         */
        private final int mDownload = mCurrentDownload;    // What this task is downloading

        @Override
        protected String doInBackground(String... url) {
            return downloadXML(url[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // ParseData reads the outer mCurrentDownload, not a parameter, so this restores it
            // first. Otherwise a fetch of another kind started during the download would send
            // these results into the wrong list and the wrong got or failed call.
            mCurrentDownload = mDownload;
            ParseData parseData = new ParseData();
            // When downloadXML returns null, new StringReader throws inside parse, so a network
            // failure reaches the failed method as that parse exception.
            boolean parsed = parseData.parse(result);

            switch (mCurrentDownload) {
                case DOWNLOADING_YEARS:
                    if (parsed) {
                        gotYears();
                    } else {
                        failedToGetYears(parseData.getException());
                    }
                    break;
                case DOWNLOADING_MAKES:
                    if (parsed) {
                        gotMakes();
                    } else {
                        failedToGetMakes(parseData.getException());
                    }
                    break;
                case DOWNLOADING_MODELS:
                    if (parsed) {
                        gotModels();
                    } else {
                        failedToGetModels(parseData.getException());
                    }
                    break;
                case DOWNLOADING_OPTIONS:
                    if (parsed) {
                        gotOptions();
                    } else {
                        failedToGetOptions(parseData.getException());
                    }
                    break;
                case DOWNLOADING_DETAILS:
                    if (parsed) {
                        gotDetails();
                    } else {
                        failedToGetDetails(parseData.getException());
                    }
                    break;
                default:
                    // Unknown download
                    break;
            }

        }

        /**
         * Reads the whole response body as text in chunks of up to 500 chars and returns null on
         * any exception. That includes an HTTP error status, for which getInputStream throws.
         */
        private String downloadXML(String urlString) {
            String result = null;
            StringBuilder xmlResult = new StringBuilder();

            URL url;
            HttpURLConnection urlConnection;
            BufferedReader reader;
            int read;
            char[] buffer = new char[500];

            try {
                url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();

                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                do {
                    read = reader.read(buffer);
                    // A negative count marks the end of the stream; a zero-length read adds
                    // nothing and the loop reads again.
                    if (read < 0) {
                        break;
                    } else if (read > 0) {
                        xmlResult.append(String.copyValueOf(buffer, 0, read));
                    }
                } while (true);

                reader.close();

                result = xmlResult.toString();

            } catch (Exception e) {
                result = null;
            }

            return result;
        }

    }

    /**
     * An inner class, so it appends straight to the outer lists and picks its branch from the
     * outer mCurrentDownload.
     */
    public class ParseData {

        private Exception mException;

        ParseData() {

        }

        public Exception getException() {
            return mException;
        }

        /**
         * Walks the pull events, keeping the latest TEXT as curText and acting only at END_TAG,
         * where the tag name picks the target. For example, in an options reply, <text>Auto
         * 6-spd</text><value>12345</value> adds "Auto 6-spd" to mOptions and "12345" to
         * mVehicleIds. curText is never reset, so an element with no text of its own takes
         * whatever text came before it.
         */
        public boolean parse(String dataString) {
            try {

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                String curText = "";
                String tagName = "";

                xpp.setInput(new StringReader(dataString));
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {

                    // getName is null for TEXT and document events, but tagName is only used at
                    // END_TAG.
                    tagName = xpp.getName();

                    switch (eventType) {
                        case XmlPullParser.TEXT:
                            curText = xpp.getText();
                            break;
                        case XmlPullParser.END_TAG:

                            switch (mCurrentDownload) {
                                case DOWNLOADING_YEARS:
                                    if ("text".equalsIgnoreCase(tagName)) {
                                        mYears.add(curText);
                                    }
                                    break;
                                case DOWNLOADING_MAKES:
                                    if ("text".equalsIgnoreCase(tagName)) {
                                        mMakes.add(curText);
                                    }
                                    break;
                                case DOWNLOADING_MODELS:
                                    if ("text".equalsIgnoreCase(tagName)) {
                                        mModels.add(curText);
                                    }
                                    break;
                                case DOWNLOADING_OPTIONS:
                                    if ("text".equalsIgnoreCase(tagName)) {
                                        mOptions.add(curText);
                                    } else if ("value".equalsIgnoreCase(tagName)) {
                                        mVehicleIds.add(curText);
                                    }
                                    break;
                                case DOWNLOADING_DETAILS:
                                    if ("comb08".equalsIgnoreCase(tagName)) {
                                        // A non-numeric comb08 throws NumberFormatException, which
                                        // ends the parse with false and leads to the details
                                        // failure path.
                                        mVehicleMPG = Float.parseFloat(curText);
                                    }
                                    break;
                                default:
                                    // Unknown download
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    eventType = xpp.next();
                }

            } catch (Exception e) {
                // Entries appended before the exception stay in the lists, so a failed parse can
                // leave partial results in place.
                mException = e;
                return false;
            }

            return true;
        }
    }

    /**
     * The message classes carry no data; subscribers call get() and read the getters after
     * receiving one.
     */
    public static class GotEPAVehicleYearsMessage {
        public GotEPAVehicleYearsMessage() {

        }
    }

    public static class FailedToGetEPAVehicleYearsMessage {
        public FailedToGetEPAVehicleYearsMessage() {

        }
    }

    public static class GotEPAVehicleMakesMessage {
        public GotEPAVehicleMakesMessage() {

        }
    }

    public static class FailedToGetEPAVehicleMakesMessage {
        public FailedToGetEPAVehicleMakesMessage() {

        }
    }

    public static class GotEPAVehicleModelsMessage {
        public GotEPAVehicleModelsMessage() {

        }
    }

    public static class FailedToGetEPAVehicleModelsMessage {
        public FailedToGetEPAVehicleModelsMessage() {

        }
    }

    public static class GotEPAVehicleOptionsMessage {
        public GotEPAVehicleOptionsMessage() {

        }
    }

    public static class FailedToGetEPAVehicleOptionsMessage {
        public FailedToGetEPAVehicleOptionsMessage() {

        }
    }

    public static class GotEPAVehicleDetailsMessage {
        public GotEPAVehicleDetailsMessage() {

        }
    }

    public static class FailedToGetEPAVehicleDetailsMessage {
        public FailedToGetEPAVehicleDetailsMessage() {

        }
    }
}
