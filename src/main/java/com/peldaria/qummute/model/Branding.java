/*
 * Holds one process-wide set of brand settings and keeps it in sync with the server. The
 * constructor restores server-supplied values from default SharedPreferences. It then picks fixed
 * per-region settings from the last segment of the package name: about-us screen, mode selection,
 * trip planner, time zone, description and map center. fetchBranding asks the web service for this
 * app domain's brand JSON. A parsed response overwrites the fields, is written back under the same
 * preference keys, recomputes the branding flags and posts GotBrandingMessage on the default
 * EventBus. Any failure is stored and announced with FailedToGetBrandingMessage, so readers should
 * wait for one of the two events before trusting refreshed values.
 */
package com.peldaria.qummute.model;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.URL;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Fields fall into two groups. One group is fetched from the server and cached in preferences. The
 * other is fixed in code by package name and is never written to preferences, so a server response
 * cannot change it.
 */
public class Branding {
    private static final String TAG = "QM_Branding";

    // The app name
    private String mAppName;

    // Region id
    private int mOperatingRegionId;

    // Base URL for the app
    private String mAppWebsite;

    // Operating Entity URL
    private String mWebsite;

    // Do we allow for co-branding?
    private boolean mAllowCobrand1;
    private boolean mAllowCobrand2;

    // Do we allow an entertainment fallback?
    private boolean mUseEntertainment;

    // Do we force selection of transportation mode?
    private boolean mForceModeSelection;

    // Do we use the VT trip planner to provide data?
    private boolean mUseVTTripPlanner;

    // Sender email
    private String mSenderEmail;

    // Contact email
    private String mContactEmail;
    private String mContactWebsite;

    // ERH/GRH organization and id
    private String mERHGRHName;
    /**
     * Unlike most server fields, a response that lacks erhgrh_id leaves this value as it was
     * instead of resetting it.
     */
    private int mERHGHRId;

    // App Store
    private String mAppStoreAppId;
    /**
     * Filled from the brand response keys android_app_id and android_app_link, and cached under
     * the App Store preference keys.
     */
    private String mAppStoreWebsite;
    private URL mAppStoreURL;
    private URL mAppStoreReviewURL;

    // Transit Apps
    private List<String> mTransitApps;

    // Days back/forward to allow recording trips
    private int mDaysBackToRecordTrip;
    /**
     * Both default to 30 when nothing is cached. A server response missing either key keeps the
     * current value.
     */
    private int mDaysFwdToRecordTrip;

    // Trip features
    private boolean mBrownBag;
    private boolean mDriveAlone;
    /**
     * Filled from the server key on_the_way.
     */
    private boolean mFindOnTheWay;
    /**
     * Filled from the server key require_trip_time.
     */
    private boolean mRecordTripTime;

    // Print trip calendar page
    private String mPrintCalendarPage;

    // Does the brand have an about us screen
    private boolean mShowAboutUs;

    // Does the brand use time zone for date selection
    private boolean mShowTimeZone;

    // App Description
    private String mRegionDescription;

    // Primary Branding Colors
    private int mPrimaryColor;
    private int mSecondaryColor;
    private String mTintColorHexString;
    private int mTintColor;
    private int mTintLightColor;

    // Table Icon Colors
    private int mTableIconBlueColor;
    private int mTableIconYellowColor;

    // Map Colors
    private int mLocationColor;
    private int mRouteColor;

    // Default map center.
    private double mMapCenterLat;
    private double mMapCenterLng;
    /**
     * Set only by the package-name branches in the constructor, together with the latitude and
     * longitude above.
     */
    private float mMapCenterZoom;

    // Do we have a stored brand, and is it a real operating region?
    private boolean mHaveBranding;
    /**
     * mBranded is stricter than mHaveBranding: it also needs a positive region id. Both are
     * derived in updateBrandSettings and are never read from preferences.
     */
    private boolean mBranded;

    // Singleton instance
    private static Branding sBranding;

    // Web service used to fetch branding
    private transient WebService mWebService;

    // Error getting branding if network or webservice fail
    private Exception mErrorFetchingBranding;

    // Primary convenience accessor
    public static Branding get(Context appContext) {
        // Creates the instance on first use only; the context passed on any later call is not
        // used.
        if (sBranding == null) {
            sBranding = new Branding(appContext);
        }

        return sBranding;
    }

    /**
     * Builds the instance in two steps: cached server values first, then code-fixed regional
     * values. It finishes by deriving the branding flags, which therefore reflect only the cache
     * until a fetch succeeds.
     */
    private  Branding(Context applicationContext) {
        // Keeps only the application context, so the long-lived instance holds no reference to the
        // calling component.
        Context appContext = applicationContext.getApplicationContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // On a fresh install every key is missing. Strings stay null, ids 0, flags false and both
        // day windows 30, so updateBrandSettings reports no branding.
        if (prefs != null) {
            mAppName = prefs.getString("User Default Key Brand App Name", null);
            // Zero here means no cached region, which updateBrandSettings treats as unbranded even
            // if an app name is cached.
            mOperatingRegionId = prefs.getInt("User Default Key Brand Id", 0);
            mAppWebsite = prefs.getString("User Default Key Brand App Website", null);
            mWebsite = prefs.getString("User Default Key Brand Website", null);
            mAllowCobrand1 = prefs.getBoolean("User Default Key Brand Allow Cobrand 1", false);
            mAllowCobrand2 = prefs.getBoolean("User Default Key Brand Allow Cobrand 2", false);
            mUseEntertainment = prefs.getBoolean("User Default Key Brand Use Entertainment", false);
            mSenderEmail = prefs.getString("User Default Key Brand Sender Email", null);
            mContactEmail = prefs.getString("User Default Key Brand Contact Email", null);
            mContactWebsite = prefs.getString("User Default Key Brand Contact Website", null);
            mERHGRHName = prefs.getString("User Default Key Brand ERH/GRH Name", null);
            mERHGHRId = prefs.getInt("User Default Key Brand ERH/GRH Id", 0);
            mAppStoreAppId = prefs.getString("User Default Key Brand App Store App Id", null);
            mAppStoreWebsite = prefs.getString("User Default Key Brand App Store Website", null);

            mDaysBackToRecordTrip = prefs.getInt("User Default Key Brand Days Back Record Trip", 30);
            mDaysFwdToRecordTrip = prefs.getInt("User Default Key Brand Days Forward Record Trip", 30);

            mBrownBag = prefs.getBoolean("User Default Key Brand Brown Bag", false);
            mDriveAlone = prefs.getBoolean("User Default Key Brand Drive Alone", false);
            mFindOnTheWay = prefs.getBoolean("User Default Key Brand Find On The Way", false);

            mRecordTripTime = prefs.getBoolean("User Default Key Brand Record Trip Time", false);

            mPrintCalendarPage = prefs.getString("User Default Key Brand Print Calendar Page", null);
        }

        // The region is chosen from the package name rather than from server data. For example, a
        // package "a.b.gomaine" splits into "a", "b", "gomaine", and the last segment selects a
        // branch below.
        String appName = appContext.getPackageName();
        // The dot is escaped because split takes a regular expression, where an unescaped dot
        // matches every character.
        String[] parts = appName.split("\\.");
        // Lowercasing lets a mixed-case final segment still match the lowercase names compared
        // below.
        appName = parts[parts.length - 1].toLowerCase();

        // Each branch sets the same eight fields, and nothing else assigns them. A new branch
        // should therefore set all eight, or the missing ones keep Java defaults.
        if (appName.equals("alamocommutes")) {
            mShowAboutUs = true;
            // Mode selection is forced in every branch, including the fallback.
            mForceModeSelection = true;
            mUseVTTripPlanner = false;
            // The time-zone option is off in every branch, so isShowTimeZone always returns false
            // for instances built here.
            mShowTimeZone = false;
            mRegionDescription = "Alamo Commutes is available to adults (age 18+) traveling in the greater San Antonio, TX region.";
            mMapCenterLat = 29.4239;
            mMapCenterLng = -98.4935;
            mMapCenterZoom = 9.0F;
        } else if (appName.equals("arrive")) {
            mShowAboutUs = true;
            mForceModeSelection = true;
            mUseVTTripPlanner = false;
            mShowTimeZone = false;
            mRegionDescription = "Arrive Rochester is available to adults (age 18+) traveling in the greater Rochester, MN region.";
            mMapCenterLat = 44.0154;
            mMapCenterLng = -92.4772;
            mMapCenterZoom = 10.0F;
        } else if (appName.equals("baystatecommute")) {
            // This branch, one other named branch and the fallback are the only ones that hide the
            // about-us screen.
            mShowAboutUs = false;
            mForceModeSelection = true;
            mUseVTTripPlanner = false;
            mShowTimeZone = false;
            mRegionDescription = "Bay State Commute is available to adults (age 18+) traveling throughout Massachusetts.";
            mMapCenterLat = 42.3510;
            mMapCenterLng = -71.2050;
            mMapCenterZoom = 9.0F;
        } else if (appName.equals("commuteconnector")) {
            mShowAboutUs = true;
            mForceModeSelection = true;
            mUseVTTripPlanner = false;
            mShowTimeZone = false;
            mRegionDescription = "Commute Connector is available to adults (age 18+) traveling throughout Southwest Florida.";
            mMapCenterLat = 27.17;
            mMapCenterLng = -82.3;
            mMapCenterZoom = 9.0F;
        } else if (appName.equals("commutepa")) {
            mShowAboutUs = true;
            mForceModeSelection = true;
            mUseVTTripPlanner = false;
            mShowTimeZone = false;
            mRegionDescription = "Commuter Services of Pennsylvania is available to adults (age 18+) traveling throughout Adams, Berks, Cumberland, Dauphin, Franklin, Lancaster, Lebanon, Perry, and York counties.";
            mMapCenterLat = 40.25;
            mMapCenterLng = -76.45;
            mMapCenterZoom = 8.4F;
        } else if (appName.equals("commutetb")) {
            mShowAboutUs = true;
            mForceModeSelection = true;
            mUseVTTripPlanner = false;
            mShowTimeZone = false;
            mRegionDescription = "Commute Tampa Bay is available to adults (age 18+) traveling throughout West Central Florida and the greater Tampa Bay FL region.";
            mMapCenterLat = 27.9551;
            mMapCenterLng = -82.4593;
            mMapCenterZoom = 9.0F;
        } else if (appName.equals("ctrides")) {
            mShowAboutUs = true;
            mForceModeSelection = true;
            mUseVTTripPlanner = false;
            mShowTimeZone = false;
            mRegionDescription = "CTrides is available to adults (age 18+) traveling throughout Connecticut.";
            mMapCenterLat = 41.56;
            mMapCenterLng = -72.6768;
            mMapCenterZoom = 8.0F;
        } else if (appName.equals("crri")) {
            mShowAboutUs = true;
            mForceModeSelection = true;
            mUseVTTripPlanner = false;
            mShowTimeZone = false;
            mRegionDescription = "Commuter Resource RI is available to adults (age 18+) traveling throughout Rhode Island.";
            mMapCenterLat = 41.66;
            mMapCenterLng = -71.53;
            mMapCenterZoom = 9.2F;
        } else if (appName.equals("ridesharede")) {
            mShowAboutUs = true;
            mForceModeSelection = true;
            mUseVTTripPlanner = false;
            mShowTimeZone = false;
            mRegionDescription = "Delaware Commute Solutions is available to adults (age 18+) traveling throughout Delaware.";
            mMapCenterLat = 39.14;
            mMapCenterLng = -75.49;
            mMapCenterZoom = 8.25F;
        } else if (appName.equals("gacommuteoptions")) {
            mShowAboutUs = true;
            mForceModeSelection = true;
            mUseVTTripPlanner = false;
            mShowTimeZone = false;
            mRegionDescription = "Georgia Commute Options is available to adults (age 18+) traveling throughout Georgia.";
            mMapCenterLat = 33.7537;
            mMapCenterLng = -84.3863;
            mMapCenterZoom = 9.0F;
        } else if (appName.equals("gomaine")) {
            mShowAboutUs = true;
            mForceModeSelection = true;
            mUseVTTripPlanner = false;
            mShowTimeZone = false;
            mRegionDescription = "GO MAINE is available to adults (age 18+) traveling throughout Maine.";
            mMapCenterLat = 45.00;
            mMapCenterLng = -69.00;
            mMapCenterZoom = 6.7F;
        } else if (appName.equals("govermont")) {
            mShowAboutUs = true;
            mForceModeSelection = true;
            // This is the only branch that turns the VT trip planner on; every other branch,
            // including the fallback, sets it to false.
            mUseVTTripPlanner = true;
            mShowTimeZone = false;
            mRegionDescription = "Go! Vermont is available to adults (age 18+) traveling throughout Vermont.";
            mMapCenterLat = 43.9;
            mMapCenterLng = -72.4635;
            mMapCenterZoom = 7.6F;
        } else if (appName.equals("greentrips")) {
            mShowAboutUs = true;
            mForceModeSelection = true;
            mUseVTTripPlanner = false;
            mShowTimeZone = false;
            mRegionDescription = "GreenTrips is available to adults (age 18+) traveling in the greater Chattanooga TN region, including Hamilton and Catoosa counties and the northern portions of Dade, and Walker counties.";
            mMapCenterLat = 35.0389;
            mMapCenterLng = -85.3010;
            mMapCenterZoom = 11.0F;
        } else if (appName.equals("midpenrideshare")) {
            mShowAboutUs = true;
            mForceModeSelection = true;
            mUseVTTripPlanner = false;
            mShowTimeZone = false;
            mRegionDescription = "MidPenRideShare is available to adults (age 18+) traveling in the Middle Peninsula area of Virginia, which includes Essex County, King William County, King & Queen County, Middlesex County, Mathews County, Gloucester County, and the towns of West Point and Tappahannock.";
            mMapCenterLat = 37.5;
            mMapCenterLng = -76.5;
            mMapCenterZoom = 10.0F;
        } else if (appName.equals("rethink")) {
            mShowAboutUs = true;
            mForceModeSelection = true;
            mUseVTTripPlanner = false;
            mShowTimeZone = false;
            mRegionDescription = "reThink Your Commute is available to adults (age 18+) traveling throughout Central Florida.";
            mMapCenterLat = 28.72;
            mMapCenterLng = -81.1;
            mMapCenterZoom = 9.0F;
        } else if (appName.equals("ridesolutions")) {
            mShowAboutUs = true;
            mForceModeSelection = true;
            mUseVTTripPlanner = false;
            mShowTimeZone = false;
            mRegionDescription = "RIDE Solutions is available to adults (age 18+) traveling throughout the greater New River and Roanoke Valleys and Region 2000 regions of southwestern Virginia.";
            mMapCenterLat = 37.26;
            mMapCenterLng = -80.0;
            mMapCenterZoom = 9.0F;
        } else if (appName.equals("ridefinders")) {
            mShowAboutUs = true;
            mForceModeSelection = true;
            mUseVTTripPlanner = false;
            mShowTimeZone = false;
            mRegionDescription = "RideFinders is available to adults (age 18+) traveling throughout the greater Richmond, VA area.";
            mMapCenterLat = 37.50;
            mMapCenterLng = -77.48;
            mMapCenterZoom = 10.0F;
        } else if (appName.equals("rideshare")) {
            mShowAboutUs = true;
            mForceModeSelection = true;
            mUseVTTripPlanner = false;
            mShowTimeZone = false;
            mRegionDescription = "RideShare is available to adults (age 18+) traveling throughout the greater Charlottesville, VA area.";
            mMapCenterLat = 38.04;
            mMapCenterLng = -78.52;
            mMapCenterZoom = 9.0F;
        } else if (appName.equals("traffix")) {
            mShowAboutUs = true;
            mForceModeSelection = true;
            mUseVTTripPlanner = false;
            mShowTimeZone = false;
            mRegionDescription = "TRAFFIX is available to adults (age 18+) traveling throughout Hampton Roads region of Virginia.";
            mMapCenterLat = 36.91;
            mMapCenterLng = -76.2838;
            mMapCenterZoom = 9.5F;
        } else if (appName.equals("tryparkingit")) {
            mShowAboutUs = false;
            mForceModeSelection = true;
            mUseVTTripPlanner = false;
            mShowTimeZone = false;
            mRegionDescription = "Try Parking It is available to adults (age 18+) traveling throughout North Central Texas.";
            mMapCenterLat = 32.77;
            mMapCenterLng = -97.02;
            mMapCenterZoom = 9.0F;
        } else {
            mShowAboutUs = false;
            mForceModeSelection = true;
            mUseVTTripPlanner = false;
            mShowTimeZone = false;
            mRegionDescription = null;
            mMapCenterLat = 37.062367;
            mMapCenterLng = -95.677014;
            mMapCenterZoom = 3.0F;
        }

        // Must run after the preference reads above, since both flags depend on the cached app
        // name and region id.
        updateBrandSettings();
    }

    /**
     * Derives the two flags from the name and id. Example: name "X" with id 0 gives mHaveBranding
     * true and mBranded false. A null or empty name gives false for both, whatever the id.
     */
    private void updateBrandSettings() {
        mHaveBranding = (mAppName != null && mAppName.length() > 0);
        // Equivalent to mHaveBranding && mOperatingRegionId > 0; a cached or server id of -1 or 0
        // therefore always counts as unbranded.
        mBranded = (!mHaveBranding || (mOperatingRegionId <= 0)) ? false : true;
    }

    /**
     * Starts an asynchronous request for the brand record and returns at once. The outcome is
     * reported only through the listener, which updates this instance and posts one of the two
     * event classes at the end of this file.
     */
    public void fetchBranding(Context applicationContext) {
        final Context appContext = applicationContext.getApplicationContext();

        // The domain comes from the Server singleton, so that must be configured before this call;
        // the value is appended to the query as is.
        String domain = Server.get().getAppDomain();
        final String requestEndpoint = "/public/brand?domain=" + domain;

        // Cleared before each attempt, so getErrorFetchingBranding reflects only the latest fetch.
        mErrorFetchingBranding = null;

        // The web service and its listener are created once and reused by later calls. The
        // listener keeps the application context from the first call.
        if (mWebService == null) {
            mWebService = new WebService(appContext);
            mWebService.setDownloadListener(new WebService.DownloadListener() {
                @Override
                public void onDownloadComplete(String result) {
                    try {
                        // Malformed JSON throws here and goes to failedToGetBranding. A missing or
                        // non-object "data" member makes optJSONObject return null, and
                        // saveBrandingFromJSONObject then changes nothing.
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject jsonBrand = jsonObject.optJSONObject("data");
                        saveBrandingFromJSONObject(appContext, jsonBrand);

                        // Posted only after the fields, preferences and flags are updated, so
                        // subscribers read the new values. It is also posted when "data" was
                        // absent and nothing changed.
                        EventBus.getDefault().post(new GotBrandingMessage());

                    } catch (Exception e) {

                        // Catches both parse errors and anything thrown while saving. Any of these
                        // ends in the failure event instead of the success event.
                        failedToGetBranding(e);
                    }
                }
                @Override
                public void onDownloadFailed(Exception exception) {

                    failedToGetBranding(exception);
                }
            });
        }

        // Only the endpoint and GET method vary here; the response arrives later through the
        // listener installed above.
        mWebService.callQummuteWebservice(requestEndpoint, "GET", null, null, false, null);
    }

    /**
     * Records the cause for getErrorFetchingBranding before posting the event, so subscribers can
     * read it when they handle the message.
     */
    private void failedToGetBranding(Exception exception) {
        mErrorFetchingBranding = exception;

        EventBus.getDefault().post(new FailedToGetBrandingMessage());

    }

    /**
     * Overwrites the server-owned fields from one brand object, then persists and re-derives the
     * flags. A null object is ignored. Missing booleans become false, a missing id becomes -1, and
     * the ERH/GRH id and day windows keep their current values when absent.
     */
    private void saveBrandingFromJSONObject(Context context, JSONObject jsonBrand) throws Exception {
        if (jsonBrand != null) {
            try {
                mAppName = WebService.optString(jsonBrand,"app_name");
                mAppWebsite = WebService.optString(jsonBrand,"base_url");
                mWebsite = WebService.optString(jsonBrand,"website");

                mSenderEmail = WebService.optString(jsonBrand,"sender_email");
                mContactEmail = WebService.optString(jsonBrand,"contact_email");
                mContactWebsite = WebService.optString(jsonBrand,"contact_website");

                mAppStoreAppId = WebService.optString(jsonBrand,"android_app_id");
                mAppStoreWebsite = WebService.optString(jsonBrand,"android_app_link");

                mERHGRHName = WebService.optString(jsonBrand,"erhgrh_name");

                mPrintCalendarPage = WebService.optString(jsonBrand,"print_trip_calendar");

                // A response without an id yields -1. Together with updateBrandSettings, this
                // marks the install unbranded even when an app name is present.
                mOperatingRegionId = jsonBrand.optInt("id", -1);

                // These flags default to false when absent, so a response that omits them turns
                // the feature off instead of keeping the cached value.
                mAllowCobrand1 = jsonBrand.optBoolean ("cobrand_1",false);
                mAllowCobrand2 = jsonBrand.optBoolean ("cobrand_2",false);

                mUseEntertainment = jsonBrand.optBoolean ("use_entertainment",false);

                // The current value serves as the fallback, so an absent key keeps whatever was
                // cached or fetched before.
                mERHGHRId = jsonBrand.optInt("erhgrh_id", mERHGHRId);

                // The same keep-current fallback applies; on a fresh install without these keys
                // the constructor's 30-day default survives.
                mDaysBackToRecordTrip = jsonBrand.optInt("record_trip_days_back", mDaysBackToRecordTrip);
                mDaysFwdToRecordTrip = jsonBrand.optInt("record_trip_days_forward", mDaysFwdToRecordTrip);

                mBrownBag = jsonBrand.optBoolean ("brown_bag",false);

                mDriveAlone = jsonBrand.optBoolean ("drive_alone",false);

                mFindOnTheWay = jsonBrand.optBoolean ("on_the_way",false);

                mRecordTripTime = jsonBrand.optBoolean("require_trip_time", false);

                // Each key read in the constructor is written here with the same name, so the next
                // launch restores exactly this state. A key renamed in one place would silently
                // fall back to its default. apply queues the disk write asynchronously.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                if (prefs != null) {
                    prefs.edit()
                            .putString("User Default Key Brand App Name", mAppName)
                            .putInt("User Default Key Brand Id", mOperatingRegionId)
                            .putString("User Default Key Brand App Store App Id", mAppStoreAppId)
                            .putString("User Default Key Brand App Website", mAppWebsite)
                            .putString("User Default Key Brand Website", mWebsite)
                            .putBoolean("User Default Key Brand Allow Cobrand 1", mAllowCobrand1)
                            .putBoolean("User Default Key Brand Allow Cobrand 2", mAllowCobrand2)
                            .putBoolean("User Default Key Brand Use Entertainment", mUseEntertainment)
                            .putString("User Default Key Brand Sender Email", mSenderEmail)
                            .putString("User Default Key Brand Contact Email", mContactEmail)
                            .putString("User Default Key Brand Contact Website", mContactWebsite)
                            .putString("User Default Key Brand App Store Website", mAppStoreWebsite)
                            .putString("User Default Key Brand ERH/GRH Name", mERHGRHName)
                            .putInt("User Default Key Brand ERH/GRH Id", mERHGHRId)
                            .putInt("User Default Key Brand Days Back Record Trip", mDaysBackToRecordTrip)
                            .putInt("User Default Key Brand Days Forward Record Trip", mDaysFwdToRecordTrip)
                            .putBoolean("User Default Key Brand Brown Bag", mBrownBag)
                            .putBoolean("User Default Key Brand Drive Alone", mDriveAlone)
                            .putBoolean("User Default Key Brand Find On The Way", mFindOnTheWay)
                            .putBoolean("User Default Key Brand Record Trip Time", mRecordTripTime)
                            .putString("User Default Key Brand Print Calendar Page", mPrintCalendarPage)
                            .apply();
                }

                // Recomputed after the new name and id are set, so isHaveBranding and isBranded
                // match the fetched record.
                updateBrandSettings();
            } catch (Exception exception) {
                throw exception;
            }
        }
    }

    /**
     * Builds, but does not show, a dialog telling the user required data could not be loaded. Its
     * single button has an empty handler, so tapping it only dismisses the dialog and no retry is
     * started.
     */
    public Dialog failedToGetBrandingDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("\ud83d\ude15  No Internet?");
        builder.setMessage("We can't access some required information and the app may not work properly.  Please check your Internet connection and try again.");
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing
            }
        });

        return builder.create();
    }

    /**
     * isHaveBranding only means an app name is known; isBranded also needs a positive region id.
     */
    public boolean isHaveBranding() { return mHaveBranding; }
    public boolean isBranded() { return mBranded; }

    public boolean isShowAboutUs() { return mShowAboutUs; }

    public int getOperatingRegionId() { return mOperatingRegionId; }

    public String getAppWebsite() { return mAppWebsite; }

    public boolean isAllowCobrand1 () { return mAllowCobrand1; }
    public boolean isAllowCobrand2 () { return mAllowCobrand2; }
    public boolean isUseEntertainment () { return mUseEntertainment; }

    public boolean isForceModeSelection() {
        return mForceModeSelection;
    }

    public boolean isUseVTTripPlanner() { return mUseVTTripPlanner; }

    public boolean isBrownBag () { return mBrownBag; }
    public boolean isDriveAlone () { return mDriveAlone; }
    public boolean isFindOnTheWay() { return mFindOnTheWay; }
    /**
     * Both come from the server or the cache, defaulting to 30 days each way when neither has
     * supplied a value.
     */
    public int getDaysBackToRecordTrip() { return mDaysBackToRecordTrip; }
    public int getDaysFwdToRecordTrip() {
        return mDaysFwdToRecordTrip;
    }
    public boolean isRecordTripTime() { return mRecordTripTime; }

    public boolean isShowTimeZone() { return mShowTimeZone; }

    public String getPrintCalendarPage() { return mPrintCalendarPage; }

    /**
     * Returns null until fetchBranding has run once, because the web service is created lazily
     * there.
     */
    public WebService getWebService() { return mWebService; }

    public String getAppName() { return mAppName; }
    public String getWebsite() { return mWebsite; }

    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    public int getTintColor() {
        return mTintColor;
    }

    public String getTintColorHexString() {
        return mTintColorHexString;
    }

    public int getTintLightColor() {
        return mTintLightColor;
    }

    public int getSecondaryColor() {
        return mSecondaryColor;
    }

    // Table icon blue color
    public int getTableIconBlueColor() {
        return mTableIconBlueColor;
    }

    // Table icon yellow color
    public int getTableIconYellowColor() {
        return mTableIconYellowColor;
    }

    // Map location color.
    public int getLocationColor() { return mLocationColor; }

    // Map route color.
    public int getRouteColor() { return mRouteColor; }

    public String getSenderEmail() { return mSenderEmail; }
    public String getContactEmail() { return mContactEmail; }
    public String getContactWebsite() { return mContactWebsite; }

    public String getERHGRHName() { return mERHGRHName; }
    public int getERHGHRId() { return mERHGHRId; }

    /**
     * Returns null for builds whose package name matched no branch in the constructor.
     */
    public String getRegionDescription() { return mRegionDescription; }

    public String getAppStoreAppId() { return mAppStoreAppId; }
    public String getAppStoreWebsite() { return mAppStoreWebsite; }
    public URL getAppStoreURL() { return mAppStoreURL; }
    public URL getAppStoreReviewURL() { return mAppStoreReviewURL; }

    public List<String> getTransitApps() { return mTransitApps; }

    private WelcomeRegion mWelcomeRegion;

    /**
     * Searches only when WelcomeRegions has an update date and a non-empty list, and otherwise
     * returns null without caching. The first region whose id matches is cached and returned on
     * later calls. It is not cleared when fetchBranding changes the region id.
     */
    public WelcomeRegion getWelcomeRegion() {

        // Look up the welcome region for this brand once welcome regions are loaded
        if (mWelcomeRegion == null) {
            if (WelcomeRegions.get().getUpdatedDate() != null && WelcomeRegions.get().getRegions().size() > 0) {
                // Unbranded installs look up -1 instead of their stored id. For example, a cached
                // id of 0 searches for a region with id -1.
                int regionId = mOperatingRegionId > 0 ? mOperatingRegionId : -1;

                for (WelcomeRegion region : WelcomeRegions.get().getRegions()) {
                    if (region.getRegionId() == regionId) {
                        mWelcomeRegion = region;

                        break;
                    }
                }
            }
        }

        return mWelcomeRegion;
    }

    /**
     * Returns null after a successful fetch or while a fetch is pending, since fetchBranding
     * clears it first.
     */
    public Exception getErrorFetchingBranding() { return mErrorFetchingBranding; }

    /**
     * The map center and zoom come only from the package-name branch in the constructor; the
     * server record never changes them.
     */
    public double getMapCenterLat() {
        return mMapCenterLat;
    }

    public double getMapCenterLng() {
        return mMapCenterLng;
    }

    public float getMapCenterZoom() {
        return mMapCenterZoom;
    }

    /**
     * Carries no data; subscribers read the refreshed values from the singleton after receiving
     * it.
     */
    public static class GotBrandingMessage {
    }

    /**
     * Also carries no data; the cause is available from getErrorFetchingBranding, which is set
     * before this is posted.
     */
    public static class FailedToGetBrandingMessage {
    }
}
