/*
 * Keeps one shared, in-memory cache of the member's trip-sync connections, one TripSyncSetting per
 * source, and runs the web calls that read, connect, disconnect and update those sources. Every
 * result goes back to the UI as an EventBus message, and callers then read the state through the
 * getters. fetchSettings fills the cache from the server and serves it for ten minutes.
 * oAuthCompletedWithSource hands a returned token to saveAuthorization, and a success there forces
 * a refetch; a failure builds a readable message in mOAuthErrorMessage. Each source has its own
 * integer code, and the same code is used for the setting, the update request and the connect or
 * disconnect request.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class TripSyncSettings {
    /**
     * The single shared instance, created on the first get() call, so every caller sees the same
     * cache and in-progress flags.
     */
    private static TripSyncSettings sTripSyncSettings;
    /**
     * Set to force the next fetch to go to the network even when a cached copy exists; cleared
     * when a fetch finishes or fails.
     */
    private boolean mRefresh;
    /**
     * Time of the last successful fetch. Null means there is no usable cache, and fetchSettings
     * then always starts a request.
     */
    private Date mUpdatedDate;
    /**
     * True while a settings request is in flight; fetchSettings starts nothing new while it is
     * set.
     */
    private boolean mGettingTripSyncSettings;
    /**
     * The WebService objects are marked transient so that serializers honoring the modifier skip
     * them. Each one is created on first use and reused, along with the listener attached at that
     * time.
     */
    private transient WebService mWebService;
    /**
     * Last fetch failure. It is reset to null when a new fetch starts.
     */
    private Exception mErrorFetchingTripSyncSettings;
    /**
     * Source code parsed from the OAuth callback, or -1 if it could not be parsed.
     * saveAuthorization sends it and errorAuthorizingSource uses it to pick the name shown to the
     * user.
     */
    private int mServiceBeingAuthorized;
    /**
     * Blocks a second authorization request while one is pending; it is cleared on every outcome
     * of that request.
     */
    private boolean mAuthorizingTripSyncSource;
    private transient WebService mSaveAuthorizationWebService;
    /**
     * Text for the last failed connection attempt. It stays set until clearOAuthErrorMessage is
     * called.
     */
    private String mOAuthErrorMessage;
    /**
     * Each *TripsSynced count is reset to 0 when its update starts and set from the response's
     * trip_count.
     */
    private int mLyftTripsSynced;
    private transient WebService mUpdateLyftTripsWebService;
    private int mUberTripsSynced;
    private transient WebService mUpdateUberTripsWebService;
    private int mHytchTripsSynced;
    private transient WebService mUpdateHytchTripsWebService;
    private int mScoopTripsSynced;
    private transient WebService mUpdateScoopTripsWebService;
    private int mLoveToRideTripsSynced;
    private transient WebService mUpdateLoveToRideTripsWebService;
    private int mStravaTripsSynced;
    private transient WebService mUpdateStravaTripsWebService;
    private int mUnderArmourTripsSynced;
    private transient WebService mUpdateUnderArmourTripsWebService;
    /**
     * Cached per-source settings, rebuilt from the fetch response. A field stays null until the
     * response has a key for that source.
     */
    private TripSyncSetting mLyft;
    private TripSyncSetting mUber;
    private TripSyncSetting mHytch;
    private TripSyncSetting mScoop;
    private TripSyncSetting mLoveToRide;
    private TripSyncSetting mStrava;
    private TripSyncSetting mUnderArmour;

    /**
     * Lazily creates the instance on the first call, then returns that same object every time.
     */
    public static TripSyncSettings get() {
        if (sTripSyncSettings == null) {
            sTripSyncSettings = new TripSyncSettings();
        }

        return sTripSyncSettings;
    }

    /**
     * Private, so instances come only through get().
     */
    private TripSyncSettings() {
    }

    /**
     * Serves settings from cache or the network, and the answer always arrives as a
     * GotTripSyncSettingsMessage or a FailedToGetTripSyncSettingsMessage. It has three outcomes: a
     * fresh cache posts at once, no cache or a forced refresh starts a request, and a request
     * already in flight means nothing new happens because the caller gets that request's message.
     */
    public void fetchSettings(Context context) {
        // The application context goes to the long-lived WebService held by the singleton, so it
        // does not keep the caller's context alive.
        Context appContext = context.getApplicationContext();

        // Cached settings older than ten minutes are refetched.
        if (mUpdatedDate != null) {
            // Age in whole seconds. For example, an update 601 seconds ago gives 601 > 600 and
            // forces a refetch, while exactly 600 seconds still serves the cache.
            int secondsSinceUpdate = (int) ((new Date().getTime() - mUpdatedDate.getTime()) / 1000L);
            if (secondsSinceUpdate > 60 * 10) {
                mRefresh = true;
            }
        }

        // Cache hit: the success message is posted without any network work, so subscribers use
        // the same handling for both paths.
        if (mUpdatedDate != null && mRefresh == false) {
            EventBus.getDefault()
                    .post(new GotTripSyncSettingsMessage());
        } else if (!mGettingTripSyncSettings) {
            mGettingTripSyncSettings = true;
            // Clears the old error so getErrorFetchingTripSyncSettings does not report a failure
            // from an earlier attempt while this one runs.
            mErrorFetchingTripSyncSettings = null;

            // The listener is attached only once, and later fetches reuse it with the same
            // WebService.
            if (mWebService == null) {
                mWebService = new WebService(appContext);
                mWebService.setDownloadListener(new WebService.DownloadListener() {
                    @Override
                    public void onDownloadComplete(String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            // getJSONObject throws if "data" is missing or is not an object, which
                            // sends control to the catch and the failure path.
                            JSONObject settingsJson = json.getJSONObject("data");

                            if (settingsJson != null) {
                                // Each key that is present replaces its field with a new
                                // TripSyncSetting built from the source's code, here 5. A key that
                                // is absent leaves the earlier object for that source in place.
                                if (settingsJson.has("lyft")) {
                                    JSONObject lyftJson = settingsJson.optJSONObject("lyft");
                                    mLyft = new TripSyncSetting(5);
                                    mLyft.saveTripSyncSettingFromJSONObject(lyftJson);
                                }

                                if (settingsJson.has("uber")) {
                                    JSONObject uberJson = settingsJson.optJSONObject("uber");
                                    // Code 4 is the same value that updateUberTrips and
                                    // disconnectFromUber send.
                                    mUber = new TripSyncSetting(4);
                                    mUber.saveTripSyncSettingFromJSONObject(uberJson);
                                }

                                if (settingsJson.has("hytch")) {
                                    JSONObject hytchJson = settingsJson.optJSONObject("hytch");
                                    // Code 6 matches updateHytchTrips and disconnectFromHytch.
                                    mHytch = new TripSyncSetting(6);
                                    mHytch.saveTripSyncSettingFromJSONObject(hytchJson);
                                }

                                if (settingsJson.has("scoop")) {
                                    JSONObject scoopJson = settingsJson.optJSONObject("scoop");
                                    // Code 7 matches updateScoopTrips and disconnectFromScoop.
                                    mScoop = new TripSyncSetting(7);
                                    mScoop.saveTripSyncSettingFromJSONObject(scoopJson);
                                }

                                if (settingsJson.has("love_to_ride")) {
                                    JSONObject loveToRideJson = settingsJson.optJSONObject("love_to_ride");
                                    // Code 8 matches the LoveToRide update and disconnect
                                    // requests.
                                    mLoveToRide = new TripSyncSetting(8);
                                    mLoveToRide.saveTripSyncSettingFromJSONObject(loveToRideJson);
                                }

                                if (settingsJson.has("strava")) {
                                    JSONObject stravaJson = settingsJson.optJSONObject("strava");
                                    // Code 2 matches updateStravaTrips and disconnectFromStrava.
                                    mStrava = new TripSyncSetting(2);
                                    mStrava.saveTripSyncSettingFromJSONObject(stravaJson);
                                }

                                if (settingsJson.has("under_armour")) {
                                    JSONObject underArmourJson = settingsJson.optJSONObject("under_armour");
                                    // Code 3 matches updateUnderArmourTrips and
                                    // disconnectFromUnderArmour.
                                    mUnderArmour = new TripSyncSetting(3);
                                    mUnderArmour.saveTripSyncSettingFromJSONObject(underArmourJson);
                                }
                            }

                            // These flags are reset only after every source has been parsed.
                            // Setting mUpdatedDate here starts the ten-minute cache window.
                            mGettingTripSyncSettings = false;
                            mRefresh = false;
                            mUpdatedDate = new Date();

                            EventBus.getDefault()
                                    .post(new GotTripSyncSettingsMessage());
                        } catch (Exception excp) {
                            // Any exception raised while parsing, including one from
                            // saveTripSyncSettingFromJSONObject, is treated the same as a network
                            // failure.
                            failedToGetSettings(excp);
                        }
                    }

                    @Override
                    public void onDownloadFailed(Exception error) {
                        failedToGetSettings(error);
                    }
                });
            }

            String url = "/member/tripsyncing";
            // A GET request with no query or post parameters. The reply reaches the listener
            // above.
            mWebService.callQummuteWebservice(url, "GET", null, null, false, null);
        }
    }

    /**
     * Shared failure path. It records the error and drops the cache so the next fetchSettings goes
     * to the network. It also clears the in-flight and refresh flags so a retry can start.
     */
    private void failedToGetSettings(Exception error) {
        mErrorFetchingTripSyncSettings = error;
        clearSettings();
        mGettingTripSyncSettings = false;
        mUpdatedDate = null;
        // Clearing mRefresh here does not hide the failure, because mUpdatedDate is already null
        // and that alone forces the next request.
        mRefresh = false;

        // Subscribers can read the cause through getErrorFetchingTripSyncSettings after this
        // message.
        EventBus.getDefault()
                .post(new FailedToGetTripSyncSettingsMessage());
    }

    /**
     * Forces a network fetch even when the cache is fresh. If a fetch is already running, no
     * second one starts, and the running fetch resets mRefresh when it finishes.
     */
    public void refreshSettings(Context context) {
        mRefresh = true;
        fetchSettings(context);
    }

    /**
     * Nulls the source fields listed here and mUpdatedDate, so the next fetchSettings call goes to
     * the network.
     */
    public void clearSettings() {
        mLyft = null;
        mStrava = null;
        mUnderArmour = null;
        mHytch = null;
        mScoop = null;
        mLoveToRide = null;
        mUpdatedDate = null;
    }

    /**
     * Entry point after an OAuth round trip. queryParams carries the source code as text. A
     * non-empty error reports a failure, a non-empty token is saved, and when neither is present
     * nothing happens and no message is posted.
     */
    public void oAuthCompletedWithSource(Context context, String queryParams, String token,
                                         String error) {
        if (queryParams != null && queryParams.length() > 0) {
            try {
                // Integer.valueOf throws on text that is not a number. For example, "abc" gives
                // -1, which falls into the default branch and is ignored.
                mServiceBeingAuthorized = Integer.valueOf(queryParams);
            } catch (Exception excp) {
                mServiceBeingAuthorized = -1;
            }

            // Only the seven known source codes go on. Any other value is still stored in
            // mServiceBeingAuthorized but causes no request or message.
            switch (mServiceBeingAuthorized) {
                case 5:
                case 4:
                case 2:
                case 3:
                case 6:
                case 7:
                case 8:
                    // An error wins over a token when both are present. Status 0 produces the
                    // generic ending in the message.
                    if (error != null && error.length() > 0) {
                        errorAuthorizingSource(0);
                    } else if (token != null && token.length() > 0) {
                        saveAuthorization(context, token);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sends the token and the stored source code to the server. A 200 status refreshes the
     * settings so the newly connected source appears, and any other result builds an error
     * message.
     */
    private void saveAuthorization(Context context, String token) {
        // A call made while another authorization is pending is dropped along with its token, and
        // no message is posted for it.
        if (!mAuthorizingTripSyncSource) {
            mAuthorizingTripSyncSource = true;

            // The listener is created once and captures this appContext, so later calls reuse the
            // context from the first call when they refresh.
            final Context appContext = context.getApplicationContext();
            if (mSaveAuthorizationWebService == null) {
                mSaveAuthorizationWebService = new WebService(appContext);
                mSaveAuthorizationWebService.setDownloadListener(new WebService.DownloadListener() {
                    @Override
                    public void onDownloadComplete(String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            // Throws if "data" is missing, which goes to the catch and reports
                            // status 0.
                            JSONObject data = json.getJSONObject("data");

                            // The flag is cleared before branching so the refresh or error
                            // handling below runs with no authorization marked as pending.
                            mAuthorizingTripSyncSource = false;
                            // A response without a status counts as success. For example,
                            // {"data":{}} refreshes the settings, while {"data":{"status":502}}
                            // reports the authentication failure text.
                            int status = 200;

                            if (data != null && data.has("status")) {
                                status = data.optInt("status", status);
                            }

                            if (status != 200) {
                                errorAuthorizingSource(status);
                            } else {
                                refreshSettings(appContext);
                            }
                        } catch (Exception excp) {
                            mAuthorizingTripSyncSource = false;
                            errorAuthorizingSource(0);
                        }
                    }

                    @Override
                    public void onDownloadFailed(Exception error) {
                        mAuthorizingTripSyncSource = false;
                        errorAuthorizingSource(0);
                    }
                });
            }

            String url = "/member/v2/tripsyncing/authorize";
            Map<String, String> postParams = new HashMap<>();
            // Sends the code parsed in oAuthCompletedWithSource, so that method must run before
            // this one.
            postParams.put("type", String.valueOf(mServiceBeingAuthorized));
            postParams.put("token", token);

            mSaveAuthorizationWebService.callQummuteWebservice(url, "POST", null, postParams, false, null);
        }
    }

    /**
     * Builds the user-facing text in mOAuthErrorMessage from the source being authorized and the
     * status, then posts TripSyncSettingsAuthorizationFailedMessage. For example, source 2 with
     * mStrava null and status 501 gives "Sorry, we couldn't connect to your trip sync account
     * because another user is connected to this account."
     */
    private void errorAuthorizingSource(int errorStatus) {
        StringBuilder builder = new StringBuilder();

        builder.append("Sorry, we couldn't connect to your ");

        // There is no default branch, so an unknown code appends no name and the text reads "your
        // account".
        switch (mServiceBeingAuthorized) {
            case 5:
                builder.append(sourceName(getLyft()));
                break;
            case 4:
                builder.append(sourceName(getUber()));
                break;
            case 6:
                builder.append(sourceName(getHytch()));
                break;
            case 7:
                builder.append(sourceName(getScoop()));
                break;
            case 8:
                builder.append(sourceName(getLoveToRide()));
                break;
            case 2:
                builder.append(sourceName(getStrava()));
                break;
            case 3:
                builder.append(sourceName(getUnderArmour()));
                break;
        }

        builder.append(" account");

        // Only 500, 501 and 502 get an explanation. Every other value, including the 0 used for
        // parse and network failures, just ends the sentence with a period.
        switch (errorStatus) {
            case 501:
                builder.append(" because another user is connected to this account.");
                break;
            case 500:
                builder.append(" due to a system error.");
                break;
            case 502:
                builder.append(" because we could not authenticate your account.");
                break;
            default:
                builder.append(".");
                break;
        }

        // This is stored rather than passed in the message, so subscribers read it through
        // getOAuthErrorMessage.
        mOAuthErrorMessage = builder.toString();

        EventBus.getDefault()
                .post(new TripSyncSettingsAuthorizationFailedMessage());
    }

    /**
     * Uses the cached setting's own getSourceName(). It falls back to "trip sync" when that source
     * has not been fetched.
     */
    private String sourceName(TripSyncSetting setting) {
        return setting != null ? setting.getSourceName() : "trip sync";
    }

    /**
     * Callers clear the message once it has been shown, so the same message is not shown again.
     */
    public void clearOAuthErrorMessage() {
        mOAuthErrorMessage = null;
    }

    /**
     * Asks the server to pull new trips for source code 5. It posts AddedSyncedTripsMessage when
     * trip_count is above zero, then always posts UpdatedLyftTripsMessage, or
     * FailedToUpdateLyftTripsMessage on a parse or network failure. The other update methods
     * follow this same pattern with their own code, counter and messages.
     */
    public void updateLyftTrips(Context context) {
        if (mUpdateLyftTripsWebService == null) {
            mUpdateLyftTripsWebService = new WebService(context.getApplicationContext());
            mUpdateLyftTripsWebService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // optJSONObject returns null rather than throwing, so a reply without
                        // "data" still counts as an update with 0 trips.
                        JSONObject data = json.optJSONObject("data");

                        if (data != null && data.has("trip_count")) {
                            mLyftTripsSynced = data.optInt("trip_count", 0);

                            if (mLyftTripsSynced > 0) {
                                // Posted before the per-source message, so a subscriber to both
                                // sees the "trips added" signal first.
                                EventBus.getDefault().post(new AddedSyncedTripsMessage());
                            }
                        }

                        EventBus.getDefault().post(new UpdatedLyftTripsMessage());
                    } catch (Exception excp) {
                        EventBus.getDefault().post(new FailedToUpdateLyftTripsMessage());
                    }
                }

                @Override
                public void onDownloadFailed(Exception error) {
                    EventBus.getDefault().post(new FailedToUpdateLyftTripsMessage());
                }
            });
        }

        // Reset before the request, so getLyftTripsSynced reads 0 while it is pending and stays 0
        // if the reply has no trip_count.
        mLyftTripsSynced = 0;
        String url = "/member/tripsyncing/update";
        Map<String, String> queryParams = new HashMap<>();
        // The source code goes as the "source" query parameter of a GET request.
        queryParams.put("source", String.valueOf(5));
        mUpdateLyftTripsWebService.callQummuteWebservice(url, "GET", queryParams, null, false, null);
    }

    /**
     * Same flow as updateLyftTrips, with code 4, mUberTripsSynced and the Uber update messages.
     */
    public void updateUberTrips(Context context) {
        if (mUpdateUberTripsWebService == null) {
            mUpdateUberTripsWebService = new WebService(context.getApplicationContext());
            mUpdateUberTripsWebService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        JSONObject data = json.optJSONObject("data");

                        if (data != null && data.has("trip_count")) {
                            mUberTripsSynced = data.optInt("trip_count", 0);

                            if (mUberTripsSynced > 0) {
                                EventBus.getDefault().post(new AddedSyncedTripsMessage());
                            }
                        }

                        EventBus.getDefault().post(new UpdatedUberTripsMessage());
                    } catch (Exception excp) {
                        EventBus.getDefault().post(new FailedToUpdateUberTripsMessage());
                    }
                }

                @Override
                public void onDownloadFailed(Exception error) {
                    EventBus.getDefault().post(new FailedToUpdateUberTripsMessage());
                }
            });
        }

        // Reset so the count left from an earlier update is not shown while this one runs.
        mUberTripsSynced = 0;
        String url = "/member/tripsyncing/update";
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("source", String.valueOf(4));
        mUpdateUberTripsWebService.callQummuteWebservice(url, "GET", queryParams, null, false, null);
    }

    /**
     * Same flow with code 6, mHytchTripsSynced and the Hytch update messages.
     */
    public void updateHytchTrips(Context context) {
        if (mUpdateHytchTripsWebService == null) {
            mUpdateHytchTripsWebService = new WebService(context.getApplicationContext());
            mUpdateHytchTripsWebService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        JSONObject data = json.optJSONObject("data");

                        if (data != null && data.has("trip_count")) {
                            mHytchTripsSynced = data.optInt("trip_count", 0);

                            if (mHytchTripsSynced > 0) {
                                EventBus.getDefault().post(new AddedSyncedTripsMessage());
                            }
                        }

                        EventBus.getDefault().post(new UpdatedHytchTripsMessage());
                    } catch (Exception excp) {
                        EventBus.getDefault().post(new FailedToUpdateHytchTripsMessage());
                    }
                }

                @Override
                public void onDownloadFailed(Exception error) {
                    EventBus.getDefault().post(new FailedToUpdateHytchTripsMessage());
                }
            });
        }

        // Reset so the count left from an earlier update is not shown while this one runs.
        mHytchTripsSynced = 0;
        String url = "/member/tripsyncing/update";
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("source", String.valueOf(6));
        mUpdateHytchTripsWebService.callQummuteWebservice(url, "GET", queryParams, null, false, null);
    }

    /**
     * Same flow with code 7, mScoopTripsSynced and the Scoop update messages.
     */
    public void updateScoopTrips(Context context) {
        if (mUpdateScoopTripsWebService == null) {
            mUpdateScoopTripsWebService = new WebService(context.getApplicationContext());
            mUpdateScoopTripsWebService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        JSONObject data = json.optJSONObject("data");

                        if (data != null && data.has("trip_count")) {
                            mScoopTripsSynced = data.optInt("trip_count", 0);

                            if (mScoopTripsSynced > 0) {
                                EventBus.getDefault().post(new AddedSyncedTripsMessage());
                            }
                        }

                        EventBus.getDefault().post(new UpdatedScoopTripsMessage());
                    } catch (Exception excp) {
                        EventBus.getDefault().post(new FailedToUpdateScoopTripsMessage());
                    }
                }

                @Override
                public void onDownloadFailed(Exception error) {
                    EventBus.getDefault().post(new FailedToUpdateScoopTripsMessage());
                }
            });
        }

        // Reset so the count left from an earlier update is not shown while this one runs.
        mScoopTripsSynced = 0;
        String url = "/member/tripsyncing/update";
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("source", String.valueOf(7));
        mUpdateScoopTripsWebService.callQummuteWebservice(url, "GET", queryParams, null, false, null);
    }

    /**
     * Same flow with code 8, mLoveToRideTripsSynced and the LoveToRide update messages.
     */
    public void updateLoveToRideTrips(Context context) {
        if (mUpdateLoveToRideTripsWebService == null) {
            mUpdateLoveToRideTripsWebService = new WebService(context.getApplicationContext());
            mUpdateLoveToRideTripsWebService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        JSONObject data = json.optJSONObject("data");

                        if (data != null && data.has("trip_count")) {
                            mLoveToRideTripsSynced = data.optInt("trip_count", 0);

                            if (mLoveToRideTripsSynced > 0) {
                                EventBus.getDefault().post(new AddedSyncedTripsMessage());
                            }
                        }

                        EventBus.getDefault().post(new UpdatedLoveToRideTripsMessage());
                    } catch (Exception excp) {
                        EventBus.getDefault().post(new FailedToUpdateLoveToRideTripsMessage());
                    }
                }

                @Override
                public void onDownloadFailed(Exception error) {
                    EventBus.getDefault().post(new FailedToUpdateLoveToRideTripsMessage());
                }
            });
        }

        // Reset so the count left from an earlier update is not shown while this one runs.
        mLoveToRideTripsSynced = 0;
        String url = "/member/tripsyncing/update";
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("source", String.valueOf(8));
        mUpdateLoveToRideTripsWebService.callQummuteWebservice(url, "GET", queryParams, null, false, null);
    }

    /**
     * Same flow with code 2, mStravaTripsSynced and the Strava update messages.
     */
    public void updateStravaTrips(Context context) {
        if (mUpdateStravaTripsWebService == null) {
            mUpdateStravaTripsWebService = new WebService(context.getApplicationContext());
            mUpdateStravaTripsWebService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        JSONObject data = json.optJSONObject("data");

                        if (data != null && data.has("trip_count")) {
                            mStravaTripsSynced = data.optInt("trip_count", 0);

                            if (mStravaTripsSynced > 0) {
                                EventBus.getDefault().post(new AddedSyncedTripsMessage());
                            }
                        }

                        EventBus.getDefault().post(new UpdatedStravaTripsMessage());
                    } catch (Exception excp) {
                        EventBus.getDefault().post(new FailedToUpdateStravaTripsMessage());
                    }
                }

                @Override
                public void onDownloadFailed(Exception error) {
                    EventBus.getDefault().post(new FailedToUpdateStravaTripsMessage());
                }
            });
        }

        // Reset so the count left from an earlier update is not shown while this one runs.
        mStravaTripsSynced = 0;
        String url = "/member/tripsyncing/update";
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("source", String.valueOf(2));
        mUpdateStravaTripsWebService.callQummuteWebservice(url, "GET", queryParams, null, false, null);
    }

    /**
     * Same flow with code 3, mUnderArmourTripsSynced and the UnderArmour update messages.
     */
    public void updateUnderArmourTrips(Context context) {
        if (mUpdateUnderArmourTripsWebService == null) {
            mUpdateUnderArmourTripsWebService = new WebService(context.getApplicationContext());
            mUpdateUnderArmourTripsWebService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        JSONObject data = json.optJSONObject("data");

                        if (data != null && data.has("trip_count")) {
                            mUnderArmourTripsSynced = data.optInt("trip_count", 0);

                            if (mUnderArmourTripsSynced > 0) {
                                EventBus.getDefault().post(new AddedSyncedTripsMessage());
                            }
                        }

                        EventBus.getDefault().post(new UpdatedUnderArmourTripsMessage());
                    } catch (Exception excp) {
                        EventBus.getDefault().post(new FailedToUpdateUnderArmourTripsMessage());
                    }
                }

                @Override
                public void onDownloadFailed(Exception error) {
                    EventBus.getDefault().post(new FailedToUpdateUnderArmourTripsMessage());
                }
            });
        }

        // Reset so the count left from an earlier update is not shown while this one runs.
        mUnderArmourTripsSynced = 0;
        String url = "/member/tripsyncing/update";
        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("source", String.valueOf(3));
        mUpdateUnderArmourTripsWebService.callQummuteWebservice(url, "GET", queryParams, null, false, null);
    }

    /**
     * Posts code 5 with a blank token to the same endpoint saveAuthorization uses. Unlike the
     * other requests, it builds a new WebService and listener on every call. The cached mLyft is
     * left as it is, so callers that want the new state must fetch again.
     */
    public void disconnectFromLyft(Context context) {
        WebService service = new WebService(context.getApplicationContext());
        service.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                // Any completed download counts as success, because the response body is not read.
                EventBus.getDefault().post(new DisconnectedFromLyftMessage());
            }

            @Override
            public void onDownloadFailed(Exception error) {
                EventBus.getDefault().post(new FailedToDisconnectFromLyftMessage());
            }
        });

        String url = "/member/v2/tripsyncing/authorize";
        Map<String, String> postParams = new HashMap<>();
        postParams.put("type", String.valueOf(5));
        postParams.put("token", "");

        service.callQummuteWebservice(url, "POST", null, postParams, false, null);

    }

    /**
     * Same request as disconnectFromLyft with code 4, reporting through the Uber disconnect
     * messages.
     */
    public void disconnectFromUber(Context context) {
        WebService service = new WebService(context.getApplicationContext());
        service.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                // Any completed download counts as success, because the response body is not read.
                EventBus.getDefault().post(new DisconnectedFromUberMessage());
            }

            @Override
            public void onDownloadFailed(Exception error) {
                EventBus.getDefault().post(new FailedToDisconnectFromUberMessage());
            }
        });

        String url = "/member/v2/tripsyncing/authorize";
        Map<String, String> postParams = new HashMap<>();
        postParams.put("type", String.valueOf(4));
        postParams.put("token", "");

        service.callQummuteWebservice(url, "POST", null, postParams, false, null);

    }

    /**
     * Same request with code 6, reporting through the Hytch disconnect messages.
     */
    public void disconnectFromHytch(Context context) {
        WebService service = new WebService(context.getApplicationContext());
        service.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                EventBus.getDefault().post(new DisconnectedFromHytchMessage());
            }

            @Override
            public void onDownloadFailed(Exception error) {
                EventBus.getDefault().post(new FailedToDisconnectFromHytchMessage());
            }
        });

        String url = "/member/v2/tripsyncing/authorize";
        Map<String, String> postParams = new HashMap<>();
        postParams.put("type", String.valueOf(6));
        postParams.put("token", "");

        service.callQummuteWebservice(url, "POST", null, postParams, false, null);
    }

    /**
     * Same request with code 7, reporting through the Scoop disconnect messages.
     */
    public void disconnectFromScoop(Context context) {
        WebService service = new WebService(context.getApplicationContext());
        service.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                EventBus.getDefault().post(new DisconnectedFromScoopMessage());
            }

            @Override
            public void onDownloadFailed(Exception error) {
                EventBus.getDefault().post(new FailedToDisconnectFromScoopMessage());
            }
        });

        String url = "/member/v2/tripsyncing/authorize";
        Map<String, String> postParams = new HashMap<>();
        postParams.put("type", String.valueOf(7));
        postParams.put("token", "");

        service.callQummuteWebservice(url, "POST", null, postParams, false, null);
    }

    /**
     * Same request with code 8, reporting through the LoveToRide disconnect messages.
     */
    public void disconnectFromLoveToRide(Context context) {
        WebService service = new WebService(context.getApplicationContext());
        service.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                EventBus.getDefault().post(new DisconnectedFromLoveToRideMessage());
            }

            @Override
            public void onDownloadFailed(Exception error) {
                EventBus.getDefault().post(new FailedToDisconnectFromLoveToRideMessage());
            }
        });

        String url = "/member/v2/tripsyncing/authorize";
        Map<String, String> postParams = new HashMap<>();
        postParams.put("type", String.valueOf(8));
        postParams.put("token", "");

        service.callQummuteWebservice(url, "POST", null, postParams, false, null);
    }

    /**
     * Same request with code 2, reporting through the Strava disconnect messages.
     */
    public void disconnectFromStrava(Context context) {
        WebService service = new WebService(context.getApplicationContext());
        service.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                EventBus.getDefault().post(new DisconnectedFromStravaMessage());
            }

            @Override
            public void onDownloadFailed(Exception error) {
                EventBus.getDefault().post(new FailedToDisconnectFromStravaMessage());
            }
        });

        String url = "/member/v2/tripsyncing/authorize";
        Map<String, String> postParams = new HashMap<>();
        postParams.put("type", String.valueOf(2));
        postParams.put("token", "");

        service.callQummuteWebservice(url, "POST", null, postParams, false, null);
    }

    /**
     * Same request with code 3, reporting through the UnderArmour disconnect messages.
     */
    public void disconnectFromUnderArmour(Context context) {
        WebService service = new WebService(context.getApplicationContext());
        service.setDownloadListener(new WebService.DownloadListener() {
            @Override
            public void onDownloadComplete(String result) {
                EventBus.getDefault().post(new DisconnectedFromUnderArmourMessage());
            }

            @Override
            public void onDownloadFailed(Exception error) {
                EventBus.getDefault().post(new FailedToDisconnectFromUnderArmourMessage());
            }
        });

        String url = "/member/v2/tripsyncing/authorize";
        Map<String, String> postParams = new HashMap<>();
        postParams.put("type", String.valueOf(3));
        postParams.put("token", "");

        service.callQummuteWebservice(url, "POST", null, postParams, false, null);
    }

    /**
     * The source getters return null until a fetch response includes that source, and after a
     * failed fetch clears the cache.
     */
    public TripSyncSetting getLyft() {
        return mLyft;
    }

    public TripSyncSetting getUber() {
        return mUber;
    }

    public TripSyncSetting getHytch() {
        return mHytch;
    }

    public TripSyncSetting getScoop() {
        return mScoop;
    }

    public TripSyncSetting getLoveToRide() {
        return mLoveToRide;
    }

    public TripSyncSetting getStrava() {
        return mStrava;
    }

    public TripSyncSetting getUnderArmour() {
        return mUnderArmour;
    }

    /**
     * Null before the first successful fetch and after any failure or clearSettings call.
     */
    public Date getUpdatedDate() {
        return mUpdatedDate;
    }

    /**
     * Non-null only after a failed fetch, until the next fetch starts.
     */
    public Exception getErrorFetchingTripSyncSettings() {
        return mErrorFetchingTripSyncSettings;
    }

    public boolean isGettingTripSyncSettings() {
        return mGettingTripSyncSettings;
    }

    /**
     * Lets the UI show progress between the token hand-off and the authorization reply.
     */
    public boolean isAuthorizingTripSyncSource() {
        return mAuthorizingTripSyncSource;
    }

    /**
     * Set by errorAuthorizingSource and read after TripSyncSettingsAuthorizationFailedMessage.
     */
    public String getOAuthErrorMessage() {
        return mOAuthErrorMessage;
    }

    /**
     * The count getters are meaningful once the matching Updated message arrives; they read 0
     * while the update is pending.
     */
    public int getLyftTripsSynced() {
        return mLyftTripsSynced;
    }

    public int getUberTripsSynced() {
        return mUberTripsSynced;
    }

    public int getHytchTripsSynced() {
        return mHytchTripsSynced;
    }

    public int getScoopTripsSynced() {
        return mScoopTripsSynced;
    }

    public int getLoveToRideTripsSynced() {
        return mLoveToRideTripsSynced;
    }

    public int getStravaTripsSynced() {
        return mStravaTripsSynced;
    }

    public int getUnderArmourTripsSynced() {
        return mUnderArmourTripsSynced;
    }

    /**
     * These are empty marker classes: EventBus sends each event to subscribers by its class, so
     * the type alone is the signal. This one is posted when the disconnect request for code 3
     * completes.
     */
    public static class DisconnectedFromUnderArmourMessage {
    }

    public static class FailedToDisconnectFromUnderArmourMessage {
    }

    public static class DisconnectedFromStravaMessage {
    }

    public static class FailedToDisconnectFromStravaMessage {
    }

    public static class DisconnectedFromLoveToRideMessage {
    }

    public static class FailedToDisconnectFromLoveToRideMessage {
    }

    public static class DisconnectedFromScoopMessage {
    }

    public static class FailedToDisconnectFromScoopMessage {
    }

    public static class DisconnectedFromHytchMessage {
    }

    public static class FailedToDisconnectFromHytchMessage {
    }

    public static class DisconnectedFromUberMessage {
    }

    public static class FailedToDisconnectFromUberMessage {
    }

    public static class DisconnectedFromLyftMessage {
    }

    public static class FailedToDisconnectFromLyftMessage {
    }

    /**
     * Posted after a code 3 update reply is parsed, whether or not trips were added.
     */
    public static class UpdatedUnderArmourTripsMessage {
    }

    public static class FailedToUpdateUnderArmourTripsMessage {
    }

    public static class UpdatedStravaTripsMessage {
    }

    public static class FailedToUpdateStravaTripsMessage {
    }

    public static class UpdatedLoveToRideTripsMessage {
    }

    public static class FailedToUpdateLoveToRideTripsMessage {
    }

    public static class UpdatedScoopTripsMessage {
    }

    public static class FailedToUpdateScoopTripsMessage {
    }

    public static class UpdatedHytchTripsMessage {
    }

    public static class FailedToUpdateHytchTripsMessage {
    }

    public static class UpdatedUberTripsMessage {
    }

    public static class FailedToUpdateUberTripsMessage {
    }

    public static class UpdatedLyftTripsMessage {
    }

    public static class FailedToUpdateLyftTripsMessage {
    }

    /**
     * Posted by any source's update when its trip_count is above zero, so a subscriber can reload
     * trips no matter which source added them.
     */
    public static class AddedSyncedTripsMessage {
    }

    /**
     * Posted after mOAuthErrorMessage is set, so the subscriber can read the text through
     * getOAuthErrorMessage.
     */
    public static class TripSyncSettingsAuthorizationFailedMessage {
    }

    /**
     * Posted both for a cache hit and after a successful network fetch.
     */
    public static class GotTripSyncSettingsMessage {
    }

    /**
     * Posted after the cache is cleared and the error is stored for
     * getErrorFetchingTripSyncSettings.
     */
    public static class FailedToGetTripSyncSettingsMessage {
    }
}
