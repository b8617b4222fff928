/*
 * Holds one app-wide record of the signed-in member and keeps it in step with the member web
 * service. Each public action builds a map of fields and sends it through call() with a
 * DataListener. The answer then updates these fields, and sign-in, join, sign-out, deletion and
 * some fetches persist the session part through saveUserDefaults. Each then posts one of the
 * nested EventBus messages, after which screens read the results and errors through the getters.
 * Fetches keep a "getting" flag so each kind runs once at a time. Info, profile and points also
 * skip the network while fresh unless a refresh flag is set.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

// The member: session (sign in, join, sign out, stored credentials), account info, profile, contact info,
// photo, password, supervisor, points, and the member's actions (messages, flags, preferences, redemptions, deletion)
public class User {

    // EventBus messages

    public static class SignInDoneMessage { }
    /**
     * Failure messages carry no data either; where an action keeps the error, a subscriber reads
     * it back through the matching getError getter after the message arrives.
     */
    public static class FailedToSignInMessage { }
    public static class JoinDoneMessage { }
    public static class FailedToJoinMessage { }
    public static class SignOutDoneMessage { }

    public static class GotUserInfoMessage { }
    public static class FailedToGetUserInfoMessage { }
    public static class GotProfileMessage { }
    public static class FailedToGetProfileMessage { }
    public static class ChangedProfileMessage { }
    public static class FailedToChangeProfileMessage { }
    public static class HomeChangedMessage { }
    public static class OrganizationChangedMessage { }

    public static class GotUserContactInfoMessage { }
    public static class FailedToGetUserContactInfoMessage { }
    public static class ChangedUserContactInfoMessage { }
    public static class FailedToChangeUserContactInfoMessage { }
    /**
     * Posted by changeContactInfo in place of the failure message when the refusal carries
     * STATUS_PHONE_VERIFICATION_CODE_SENT; the caller then repeats the change with the code.
     */
    public static class RequestPhoneVerificationCodeMessage { }
    /**
     * checkIfEmailInUse posts the in-use message only when the answer's data is exactly
     * Boolean.TRUE; any other data, null included, gives the not-in-use message.
     */
    public static class EmailCheckInUseMessage { }
    public static class EmailCheckNotInUseMessage { }
    public static class EmailCheckFailedMessage { }
    public static class ResendVerifyEmailDoneMessage { }
    public static class ResendVerifyEmailFailedMessage { }
    public static class VerifyEmailDoneMessage { }
    public static class VerifyEmailFailedMessage { }

    public static class GotUserContactUsInfoMessage { }
    public static class FailedToGetUserContactUsInfoMessage { }
    public static class GotUserRecordTripInfoMessage { }
    public static class FailedToGetUserRecordTripInfoMessage { }

    public static class GotPhotoInfoMessage { }
    public static class FailedToGetPhotoInfoMessage { }
    public static class UploadedPhotoMessage { }
    public static class FailedToUploadPhotoMessage { }
    public static class DeletedPhotoMessage { }
    public static class FailedToDeletePhotoMessage { }

    public static class ChangePasswordDoneMessage { }
    public static class ChangePasswordFailedMessage { }

    public static class GotUserSupervisorInfoMessage { }
    public static class FailedToGetUserSupervisorInfoMessage { }
    public static class ChangedSupervisorInfoMessage { }
    public static class FailedToChangeSupervisorInfoMessage { }

    public static class GotPointsBalanceMessage { }
    public static class FailedToGetPointsBalanceMessage { }

    public static class SentMemberMessageDoneMessage { }
    public static class FailedToSendMemberMessageMessage { }
    public static class ChangeMemberFlagDoneMessage { }
    public static class FailedToChangeMemberFlagMessage { }
    public static class ChangeMemberPreferenceDoneMessage { }
    public static class ChangeMemberPreferenceFailedMessage { }

    public static class RedeemedRewardMessage { }
    public static class FailedToRedeemRewardMessage { }

    public static class DeleteAccountDoneMessage { }
    public static class DeleteAccountFailedMessage { }

    /**
     * Compared with getErrorCode() of a contact-info refusal to tell a request for a phone code
     * from a real failure.
     */
    private static final int STATUS_PHONE_VERIFICATION_CODE_SENT = 502;

    // Session

    private boolean mLoggedIn;
    /**
     * Zero means no member. signedIn compares it with the id in the answer to decide whether the
     * cached data of another member must be cleared.
     */
    private int mMemberId;
    /**
     * Saved as a JSON array string. It is reassigned with a new list on each update, so a list
     * taken earlier from getEmails keeps its old entries.
     */
    private List<String> mEmails = new ArrayList<>();
    private String mPassword;
    private boolean mAccountSetup;
    private boolean mHomeAddressEntered;
    /**
     * These four flags come only from the info answer and are reset by clearMember; they are not
     * saved, so each new object starts with them false.
     */
    private boolean mPasswordExpired;
    private boolean mProfileExpired;
    private boolean mProfileModeSelectRequired;
    private boolean mVerifyEmail;
    /**
     * Kept in memory only, so it starts false each time the object is created.
     */
    private boolean mWarnedAboutNotificationsTurnedOff;
    private Date mJoinDate;
    /**
     * Stamped by signedIn and fetchInfo; fetchInfo goes to the network again only once it is older
     * than its threshold.
     */
    private Date mInfoUpdatedDate;

    // Profile, contact info, photo, supervisor, points

    private Profile mProfile = new Profile();

    private ContactInfo mContactInfo = new ContactInfo();
    /**
     * These defaults hold until contact info is fetched and again after clearMember.
     */
    private int mPrimaryEmailVerify = Globals.EMAIL_STATUS_VERIFY_NOT_REQUIRED;
    private int mSecondaryEmailVerify = Globals.EMAIL_STATUS_VERIFY_NOT_REQUIRED;
    private boolean mPrimaryEmailValid = true;
    private boolean mSecondaryEmailValid = true;
    /**
     * Non-null once contact info has been read from the server in this process; getSecondaryEmail
     * uses it to choose between contact info and the stored emails.
     */
    private Date mContactInfoUpdatedDate;

    private String mPhotoURL;

    private String mSupervisorFirstName;
    private String mSupervisorLastName;
    private String mSupervisorEmail;
    private String mSupervisorPhone;
    private String mSupervisorExtension;
    private Date mSupervisorUpdatedDate;

    private int mPointsBalance;
    private int mPointsAwarded;
    private int mPointsRedeemed;
    private Date mPointsBalanceUpdatedDate;

    // Loading

    private boolean mGettingInfo;
    /**
     * Each flag is set just before its request and cleared in both branches of its listener, so a
     * second fetch of the same kind returns at once while one is under way.
     */
    private boolean mGettingProfile;
    private boolean mGettingContactInfo;
    private boolean mGettingPhotoInfo;
    private boolean mGettingSupervisor;
    private boolean mGettingPointsBalance;
    private boolean mGettingRecordTripInfo;
    /**
     * A refresh flag makes the next fetch ignore freshness. It is cleared after the attempt
     * whether it succeeded or failed.
     */
    private boolean mRefreshInfo;
    private boolean mRefreshProfile;
    private boolean mRefreshPoints;
    private Date mProfileFetchedDate;

    // Errors

    private BaseException mErrorSigningIn;
    private BaseException mErrorJoining;
    private BaseException mErrorChangingProfile;
    private BaseException mErrorChangingContactInfo;
    private BaseException mErrorChangingPassword;
    private BaseException mErrorChangingSupervisorInfo;
    private BaseException mErrorSendingMessage;
    /**
     * A plain Exception, because redeemReward may replace the BaseException with one holding the
     * server's message.
     */
    private Exception mErrorRedeemingReward;

    /**
     * Reused by call() for the repeating fetches so each kind keeps one WebService. One-shot
     * actions pass null and get a new one each time.
     */
    private transient WebService mInfoWebService;
    private transient WebService mProfileWebService;
    private transient WebService mContactInfoWebService;
    private transient WebService mPhotoInfoWebService;
    private transient WebService mSupervisorWebService;
    private transient WebService mPointsBalanceWebService;
    private transient WebService mRecordTripInfoWebService;

    // the threads of the sign-in calls under way (a failed sign-in call must not sign in again)
    private final Set<Thread> mSignInThreads = Collections.synchronizedSet(new HashSet<Thread>());

    /**
     * The single instance handed out by get().
     */
    private static User sUser;

    /**
     * Created on the first call with the application context, so the instance never holds on to an
     * Activity.
     */
    public static User get(Context context) {
        if (sUser == null) {
            sUser = new User(context.getApplicationContext());
        }
        return sUser;
    }

    /**
     * Restores the saved session fields; everything else starts empty until fetched.
     */
    private User(Context appContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        mLoggedIn = prefs.getBoolean(Globals.USER_DEFAULT_KEY_USER_LOGGED_IN, false);
        mMemberId = prefs.getInt(Globals.USER_DEFAULT_KEY_USER_ID, 0);
        mPassword = prefs.getString(Globals.USER_DEFAULT_KEY_USER_PASSWORD, null);
        mAccountSetup = prefs.getBoolean(Globals.USER_DEFAULT_KEY_USER_ACCOUNT_SETUP, false);
        mHomeAddressEntered = prefs.getBoolean(Globals.USER_DEFAULT_KEY_USER_HOME_ADDRESS_ENTERED, false);
        mProfile.setUserName(prefs.getString(Globals.USER_DEFAULT_KEY_USER_USERNAME, null));
        mProfile.setFirstName(prefs.getString(Globals.USER_DEFAULT_KEY_USER_FIRST_NAME, null));
        mProfile.setLastName(prefs.getString(Globals.USER_DEFAULT_KEY_USER_LAST_NAME, null));
        try {
            // The default "[]" gives an empty list when nothing has been saved yet.
            JSONArray emails = new JSONArray(prefs.getString(Globals.USER_DEFAULT_KEY_USER_EMAILS, "[]"));
            for (int i = 0; i < emails.length(); i++) {
                mEmails.add(emails.getString(i));
            }
        } catch (Exception e) {
            // Clearing drops any entries added before a bad element, so the list is either
            // complete or empty.
            mEmails.clear();
        }
        // Registration makes the @Subscribe methods below receive trip events from here on.
        EventBus.getDefault().register(this);
    }

    /**
     * Writes the same keys the constructor reads, so a field added to one must be added to the
     * other. apply() saves in the background without blocking the caller.
     */
    private void saveUserDefaults(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                .putBoolean(Globals.USER_DEFAULT_KEY_USER_LOGGED_IN, mLoggedIn)
                .putInt(Globals.USER_DEFAULT_KEY_USER_ID, mMemberId)
                .putString(Globals.USER_DEFAULT_KEY_USER_PASSWORD, mPassword)
                .putString(Globals.USER_DEFAULT_KEY_USER_USERNAME, mProfile.getUserName())
                .putString(Globals.USER_DEFAULT_KEY_USER_FIRST_NAME, mProfile.getFirstName())
                .putString(Globals.USER_DEFAULT_KEY_USER_LAST_NAME, mProfile.getLastName())
                .putString(Globals.USER_DEFAULT_KEY_USER_EMAILS, new JSONArray(mEmails).toString())
                .putBoolean(Globals.USER_DEFAULT_KEY_USER_ACCOUNT_SETUP, mAccountSetup)
                .putBoolean(Globals.USER_DEFAULT_KEY_USER_HOME_ADDRESS_ENTERED, mHomeAddressEntered)
                .apply();
    }

    // Every answer is {"data": ...}; a refused change is {"data": {"status": N, ...}} with N > 0
    private abstract static class DataListener implements WebService.DownloadListener {
        /**
         * May throw; onDownloadComplete turns the exception into a failure, for example a
         * ClassCastException when data is not the JSONObject the caller casts to.
         */
        abstract void onData(Object data) throws Exception;
        abstract void onFailed(BaseException error);

        @Override
        public void onDownloadComplete(String response) {
            try {
                // Example: {"data": {"status": 3}} gives status 3, so onFailed; {"data": true}
                // gives status 0, so onData(true); with no "data" key onData receives null.
                Object data = new JSONObject(response).opt("data");
                int status = data instanceof JSONObject ? ((JSONObject) data).optInt("status", 0) : 0;
                if (status > 0) {
                    onFailed(new BaseException(status, (JSONObject) data));
                } else {
                    onData(data);
                }
            } catch (Exception e) {
                // Invalid JSON and any exception from onData both end here. onFailed may therefore
                // run after onData has already changed some fields.
                onFailed(new BaseException(e));
            }
        }

        @Override
        public void onDownloadFailed(Exception e) {
            // Transport errors are wrapped unless they already are a BaseException, so every
            // onFailed sees a BaseException.
            onFailed(e instanceof BaseException ? (BaseException) e : new BaseException(e));
        }
    }

    /**
     * Makes a WebService only when none is given and returns the one used, which the fetches store
     * for their next call.
     */
    private WebService call(Context context, WebService webService, String path, String method, Map<String, ?> parameters,
                            Map<String, ?> data, Map<String, File> files, DataListener listener) {
        if (webService == null) {
            webService = new WebService(context.getApplicationContext());
        }
        // Setting the listener before the call replaces any earlier listener, so a reused
        // WebService reports only to the newest request.
        webService.setDownloadListener(listener);
        webService.callQummuteWebservice(path, method, parameters, data, false, files);
        return webService;
    }

    /**
     * A null date always counts as old. Milliseconds are divided by 1000 with integer division:
     * 90,500 ms elapsed gives 90, which is not older than 90 seconds.
     */
    private static boolean olderThan(Date date, int seconds) {
        return date == null || (new Date().getTime() - date.getTime()) / 1000 > seconds;
    }

    // Session
    // -------

    public void signInWithEmail(final Context context, final String email, final String password, final WebService.SignInListener listener) {
        // Sign-in asked from inside one of these call threads fails at once instead of starting
        // another request.
        if (mSignInThreads.contains(Thread.currentThread())) {
            // this sign-in call failed and its WebService asks to sign in again: let it fail
            if (listener != null) listener.onSignInFailed(new BaseException(0));
            return;
        }
        // Cleared so getErrorSigningIn reports only this attempt.
        mErrorSigningIn = null;
        final WebService webService = new WebService(context.getApplicationContext());
        // The WebService object itself goes into the Thread set, so a later sign-in from inside it
        // is caught by the check above.
        mSignInThreads.add(webService);

        Map<String, String> data = new HashMap<>();
        data.put("email", email);
        data.put("password", password);
        // Sign-in and join both send the branding's operating region and the Android client type
        // with the credentials.
        data.put("region", String.valueOf(Branding.get(context).getOperatingRegionId()));
        data.put("client", String.valueOf(Globals.CLIENT_TYPE_ANDROID_APP));

        call(context, webService, "/public/v2/signin", "POST", null, data, null, new DataListener() {
            @Override
            void onData(Object data) throws Exception {
                // Removed in both branches, so the set holds only calls still under way.
                mSignInThreads.remove(webService);
                // If signedIn throws, DataListener calls onFailed, which removes the same entry
                // again without harm.
                signedIn(context, (JSONObject) data, password);
                if (listener != null) listener.onSignInComplete();
                EventBus.getDefault().post(new SignInDoneMessage());
            }

            @Override
            void onFailed(BaseException error) {
                mSignInThreads.remove(webService);
                mErrorSigningIn = error;
                if (listener != null) listener.onSignInFailed(error);
                EventBus.getDefault().post(new FailedToSignInMessage());
            }
        });
    }

    /**
     * Takes no listener. On success it posts JoinDoneMessage and then SignInDoneMessage, so
     * sign-in subscribers also react to a new account.
     */
    public void join(final Context context, String email, final String password, String firstName, String lastName) {
        mErrorJoining = null;

        Map<String, String> data = new HashMap<>();
        data.put("email", email);
        data.put("password", password);
        data.put("firstName", firstName);
        data.put("lastName", lastName);
        data.put("region", String.valueOf(Branding.get(context).getOperatingRegionId()));
        data.put("client", String.valueOf(Globals.CLIENT_TYPE_ANDROID_APP));

        // A fresh WebService each time; join does not use the sign-in thread set.
        call(context, null, "/public/v2/join", "POST", null, data, null, new DataListener() {
            @Override
            void onData(Object data) throws Exception {
                signedIn(context, (JSONObject) data, password);
                EventBus.getDefault().post(new JoinDoneMessage());
                EventBus.getDefault().post(new SignInDoneMessage());
            }

            @Override
            void onFailed(BaseException error) {
                mErrorJoining = error;
                EventBus.getDefault().post(new FailedToJoinMessage());
            }
        });
    }

    /**
     * Example: stored id 12 and answer id 40 clear the old member's cached data first; the same id
     * keeps fields that the answer lacks. An answer with no id reads as 0, so any stored nonzero
     * id is cleared.
     */
    private void signedIn(Context context, JSONObject info, String password) {
        if (mMemberId != info.optInt("id", 0)) {
            clearMember();
        }
        saveInfoFromJSONObject(info);
        // The password is kept so saveUserDefaults stores it with the rest of the session.
        mPassword = password;
        mLoggedIn = true;
        mInfoUpdatedDate = new Date();
        saveUserDefaults(context);
    }

    // Signs out on the server, then forgets the member here whatever the server answered
    public void signOut(final Context context) {
        // Success and failure do the same thing, so the member is always signed out locally after
        // the request ends.
        call(context, null, "/member/signout", "GET", null, null, null, new DataListener() {
            @Override
            void onData(Object data) {
                signedOut(context);
                EventBus.getDefault().post(new SignOutDoneMessage());
            }

            @Override
            void onFailed(BaseException error) {
                signedOut(context);
                EventBus.getDefault().post(new SignOutDoneMessage());
            }
        });
    }

    /**
     * clearMember drops the cached member data; the lines after it drop the session fields that
     * clearMember keeps, then persist the empty session.
     */
    private void signedOut(Context context) {
        clearMember();
        mLoggedIn = false;
        mMemberId = 0;
        mPassword = null;
        mEmails = new ArrayList<>();
        mAccountSetup = false;
        mHomeAddressEntered = false;
        saveUserDefaults(context);
        // Cookies are removed only when the default handler is a java.net.CookieManager; with any
        // other handler they are left as they are.
        if (CookieHandler.getDefault() instanceof CookieManager) {
            ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        }
    }

    /**
     * Leaves the session fields and the in-flight flags alone. Nulling the dates makes the next
     * info, profile and points fetches go to the network.
     */
    private void clearMember() {
        mProfile = new Profile();
        mContactInfo = new ContactInfo();
        mPrimaryEmailVerify = Globals.EMAIL_STATUS_VERIFY_NOT_REQUIRED;
        mSecondaryEmailVerify = Globals.EMAIL_STATUS_VERIFY_NOT_REQUIRED;
        mPrimaryEmailValid = true;
        mSecondaryEmailValid = true;
        mPasswordExpired = false;
        mProfileExpired = false;
        mProfileModeSelectRequired = false;
        mVerifyEmail = false;
        mJoinDate = null;
        mPhotoURL = null;
        mSupervisorFirstName = null;
        mSupervisorLastName = null;
        mSupervisorEmail = null;
        mSupervisorPhone = null;
        mSupervisorExtension = null;
        mPointsBalance = 0;
        mPointsAwarded = 0;
        mPointsRedeemed = 0;
        mInfoUpdatedDate = null;
        mProfileFetchedDate = null;
        mContactInfoUpdatedDate = null;
        mSupervisorUpdatedDate = null;
        mPointsBalanceUpdatedDate = null;
    }

    // Account info
    // ------------

    private void saveInfoFromJSONObject(JSONObject info) {
        // Keeps the current id when the answer has none.
        mMemberId = info.optInt("id", mMemberId);
        // These names are overwritten with whatever WebService.optString returns, even when the
        // key is missing.
        mProfile.setUserName(WebService.optString(info, "username"));
        mProfile.setFirstName(WebService.optString(info, "firstName"));
        mProfile.setLastName(WebService.optString(info, "lastName"));
        JSONArray emails = info.optJSONArray("emails");
        // The email list is replaced only when the answer has an "emails" array.
        if (emails != null) {
            mEmails = new ArrayList<>();
            for (int i = 0; i < emails.length(); i++) {
                mEmails.add(emails.optString(i));
            }
        }
        // Missing keys keep the current values here, unlike the four flags below.
        mAccountSetup = info.optBoolean("account_setup", mAccountSetup);
        mHomeAddressEntered = info.optBoolean("home_address_entered", mHomeAddressEntered);
        // The photo URL is overwritten on every info answer.
        mPhotoURL = WebService.optString(info, "photo");
        mProfile.setGender(Gender.genderValueForString(WebService.optString(info, "gender")));
        mProfile.setTimeZoneId(info.optInt("timezone", mProfile.getTimeZoneId()));
        // Only a positive value replaces the join date; Date(long) reads it as milliseconds since
        // the epoch.
        if (info.optLong("join_date", 0) > 0) {
            mJoinDate = new Date(info.optLong("join_date", 0));
        }
        // has() guards the update, and a non-numeric value keeps the current balance through the
        // optInt default.
        if (info.has("points_balance")) {
            mPointsBalance = info.optInt("points_balance", mPointsBalance);
        }
        // These default to false when absent, so an info answer without them clears them.
        mPasswordExpired = info.optBoolean("password_expired", false);
        mProfileExpired = info.optBoolean("profile_expired", false);
        mProfileModeSelectRequired = info.optBoolean("profile_mode_select_required", false);
        mVerifyEmail = info.optBoolean("verify_email", false);
        // An "organization" key holding null or a non-object makes optJSONObject return null,
        // which removes the organization.
        if (info.has("organization")) {
            saveOrganizationFromJSONObject(info.optJSONObject("organization"));
        }
    }

    // keeps what is known of the same organization (its work location, subgroups...)
    private void saveOrganizationFromJSONObject(JSONObject organization) {
        if (organization == null) {
            mProfile.setOrganization(null);
        } else if (mProfile.getOrganization().getOrganizationId() == organization.optInt("orgId", -1)) {
            mProfile.getOrganization().saveOrganizationFromJSONObject(organization);
        } else {
            mProfile.setOrganization(new Organization(organization));
        }
    }

    /**
     * A fresh, unforced call posts GotUserInfoMessage at once without the network.
     */
    public void fetchInfo(final Context context) {
        if (!olderThan(mInfoUpdatedDate, Globals.DOWNLOAD_USER_INFO_IF_OLDER_THAN_TIME_IN_SECONDS) && !mRefreshInfo) {
            EventBus.getDefault().post(new GotUserInfoMessage());
            return;
        }
        // A call during a fetch returns without posting; the caller gets the running fetch's
        // message.
        if (mGettingInfo) {
            return;
        }
        mGettingInfo = true;
        mInfoWebService = call(context, mInfoWebService, "/member/info", "GET", null, null, null, new DataListener() {
            @Override
            void onData(Object data) {
                saveInfoFromJSONObject((JSONObject) data);
                saveUserDefaults(context);
                // Stamped only on success, so after a failure the next call tries the network
                // again.
                mInfoUpdatedDate = new Date();
                mGettingInfo = false;
                mRefreshInfo = false;
                EventBus.getDefault().post(new GotUserInfoMessage());
            }

            @Override
            void onFailed(BaseException error) {
                mGettingInfo = false;
                // The refresh request is dropped on failure too; only the stale date brings a
                // retry.
                mRefreshInfo = false;
                EventBus.getDefault().post(new FailedToGetUserInfoMessage());
            }
        });
    }

    /**
     * If a fetch is already running, this call only sets the flag; that fetch clears the flag when
     * it ends, so no second request follows.
     */
    public void refreshInfo(Context context) {
        mRefreshInfo = true;
        fetchInfo(context);
    }

    public void fetchContactUsInfo(Context context) {
        // Has no in-flight guard and saves nothing to preferences. It also leaves
        // mContactInfoUpdatedDate unchanged, so getSecondaryEmail still treats contact info as
        // unfetched.
        call(context, null, "/member/contactusinfo", "GET", null, null, null, new DataListener() {
            @Override
            void onData(Object data) {
                JSONObject info = (JSONObject) data;
                mProfile.setUserName(WebService.optString(info, "username"));
                mProfile.setFirstName(WebService.optString(info, "firstName"));
                mProfile.setLastName(WebService.optString(info, "lastName"));
                mContactInfo.setPrimaryEmail(WebService.optString(info, "primary_email"));
                mContactInfo.setPhone(WebService.optString(info, "phone"));
                // Same organization merge rule as the info answer.
                if (info.has("organization")) {
                    saveOrganizationFromJSONObject(info.optJSONObject("organization"));
                }
                EventBus.getDefault().post(new GotUserContactUsInfoMessage());
            }

            @Override
            void onFailed(BaseException error) {
                EventBus.getDefault().post(new FailedToGetUserContactUsInfoMessage());
            }
        });
    }

    // What recording a trip needs: time zone, join date, saved locations and trip profiles
    public void fetchRecordTripInfo(final Context context) {
        if (mGettingRecordTripInfo) {
            return;
        }
        mGettingRecordTripInfo = true;
        // Trip profiles are fetched alongside; this method does not wait for them.
        TripProfiles.get().fetchProfiles(context);
        mRecordTripInfoWebService = call(context, mRecordTripInfoWebService, "/member/recordtripinfo", "GET", null, null, null, new DataListener() {
            @Override
            void onData(Object data) throws Exception {
                JSONObject info = (JSONObject) data;
                mProfile.setTimeZoneId(info.optInt("timezone", mProfile.getTimeZoneId()));
                if (info.optLong("join_date", 0) > 0) {
                    mJoinDate = new Date(info.optLong("join_date", 0));
                }
                mAccountSetup = info.optBoolean("account_setup", mAccountSetup);
                // Gender changes only when the answer has the key, unlike the info answer, which
                // always overwrites it.
                if (info.has("gender")) {
                    mProfile.setGender(Gender.genderValueForString(WebService.optString(info, "gender")));
                }
                // Saved locations are replaced only when the answer has a "locations" array.
                if (info.optJSONArray("locations") != null) {
                    Locations.get().saveLocationsFromJSONArray(info.optJSONArray("locations"));
                }
                // Persists mAccountSetup, which this answer may have changed.
                saveUserDefaults(context);
                mGettingRecordTripInfo = false;
                EventBus.getDefault().post(new GotUserRecordTripInfoMessage());
            }

            @Override
            void onFailed(BaseException error) {
                mGettingRecordTripInfo = false;
                EventBus.getDefault().post(new FailedToGetUserRecordTripInfoMessage());
            }
        });
    }

    // Profile
    // -------

    public void fetchProfile(final Context context) {
        // Same freshness, in-flight and refresh rules as fetchInfo, timed by mProfileFetchedDate.
        if (!olderThan(mProfileFetchedDate, Globals.DOWNLOAD_USER_PROFILE_OLDER_THAN_TIME_IN_SECONDS) && !mRefreshProfile) {
            EventBus.getDefault().post(new GotProfileMessage());
            return;
        }
        if (mGettingProfile) {
            return;
        }
        mGettingProfile = true;
        mProfileWebService = call(context, mProfileWebService, "/member/profile", "GET", null, null, null, new DataListener() {
            @Override
            void onData(Object data) {
                // Replaces the whole Profile, so objects taken earlier through getHome or
                // getOrganization belong to the old profile.
                mProfile = new Profile((JSONObject) data);
                mProfileFetchedDate = new Date();
                mGettingProfile = false;
                mRefreshProfile = false;
                // Saves the user and first and last names from the new profile.
                saveUserDefaults(context);
                EventBus.getDefault().post(new GotProfileMessage());
            }

            @Override
            void onFailed(BaseException error) {
                mGettingProfile = false;
                mRefreshProfile = false;
                EventBus.getDefault().post(new FailedToGetProfileMessage());
            }
        });
    }

    public void refreshProfile(Context context) {
        mRefreshProfile = true;
        fetchProfile(context);
    }

    /**
     * mProfile stays as it is until the server accepts the change and returns the stored profile,
     * which then replaces it.
     */
    public void changeProfile(final Context context, Profile profile) {
        mErrorChangingProfile = null;

        Map<String, Object> data = new HashMap<>();
        data.put("nuriderName", profile.getUserName());
        data.put("firstName", profile.getFirstName());
        data.put("lastName", profile.getLastName());
        data.put("gender", genderString(profile.getGender()));
        // Smokes 2 is sent as "N", 3 as "Y", and any other value as an empty string.
        data.put("smoker", profile.getSmokes() == 2 ? "N" : (profile.getSmokes() == 3 ? "Y" : ""));
        data.put("timezone", String.valueOf(profile.getTimeZoneId()));
        data.put("baseline", String.valueOf(profile.isBaselineSetup()));
        // Baseline days and mode are sent only while the baseline is not yet set up.
        if (!profile.isBaselineSetup()) {
            data.put("baseline_days", String.valueOf(profile.getBaselineDays()));
            data.put("baseline_mode", String.valueOf(profile.getBaselineMode()));
        }
        data.put("aboutme", profile.getAboutMe());
        data.put("languages", new ArrayList<>(profile.getLanguages()));
        // A null commute-day list is sent as an empty list.
        data.put("commute_days", profile.getCommuteDays() != null ? new ArrayList<>(profile.getCommuteDays()) : new ArrayList<Integer>());
        // The depart and return time fields are merged last, so a key they share with an earlier
        // entry would win.
        data.putAll(profile.webServiceParametersForDepartTime());
        data.putAll(profile.webServiceParametersForReturnTime());

        TravelCriteria criteria = profile.getTravelCriteria();
        data.put("criteria[gender]", genderString(criteria.getGender()));
        // Unlike the member's own smoker field, a criteria value other than 2 or 3 is sent as
        // "YN".
        data.put("criteria[smoke]", criteria.getSmoke() == 2 ? "N" : (criteria.getSmoke() == 3 ? "Y" : "YN"));
        data.put("criteria[rideshare]", String.valueOf(criteria.isRideshare()));
        data.put("criteria[bike]", String.valueOf(criteria.isBike()));
        data.put("criteria[walk]", String.valueOf(criteria.isWalk()));
        data.put("criteria[transit]", String.valueOf(criteria.isTransit()));
        data.put("criteria[carpooling_role]", String.valueOf(criteria.getCarpoolingRole()));
        data.put("criteria[carpooling_vehicle]", String.valueOf(criteria.isCarpoolingVehicle()));

        // A home without coordinates adds no home fields at all.
        putLocation(data, "home", profile.getHome());

        Organization organization = profile.getOrganization();
        // Id, name and site are always sent; subgroup and affiliation only when one is selected.
        data.put("organization[id]", String.valueOf(organization.getOrganizationId()));
        data.put("organization[name]", organization.getName());
        data.put("organization[url]", organization.getWebsite());
        if (organization.getSelectedSubgroup() != null) {
            data.put("organization[subgroup_id]", String.valueOf(organization.getSelectedSubgroup().getSubgroupId()));
        }
        if (organization.getSelectedAffiliation() != null) {
            data.put("organization[affiliation_id]", String.valueOf(organization.getSelectedAffiliation().getAffiliationId()));
        }
        putLocation(data, "organization[location]", organization.getSelectedLocation());

        call(context, null, "/member/v2/profile/put", "POST", null, data, null, new DataListener() {
            @Override
            void onData(Object data) {
                // Copies are taken before mProfile is replaced, so the comparisons below see the
                // old values.
                Location oldHome = new Location(getHome());
                Organization oldOrganization = new Organization(getOrganization());

                mProfile = new Profile((JSONObject) data);
                mProfileFetchedDate = new Date();
                mProfileExpired = false;
                // "Home entered" follows the new profile. Account setup, once true, stays true;
                // otherwise it turns true when the user name is non-empty and home has
                // coordinates.
                mHomeAddressEntered = validHomeLocation();
                mAccountSetup = mAccountSetup || (getUserName() != null && getUserName().length() > 0 && validHomeLocation());
                saveUserDefaults(context);

                // HomeChangedMessage is posted only when sameCoordinates reports a difference.
                if (!sameCoordinates(oldHome, getHome())) {
                    EventBus.getDefault().post(new HomeChangedMessage());
                }
                // The organization counts as changed when its id differs or its selected location
                // moved.
                if (oldOrganization.getOrganizationId() != getOrganization().getOrganizationId() ||
                        !sameCoordinates(oldOrganization.getSelectedLocation(), getOrganization().getSelectedLocation())) {
                    EventBus.getDefault().post(new OrganizationChangedMessage());
                }
                // Posted after the home and organization messages.
                EventBus.getDefault().post(new ChangedProfileMessage());
            }

            @Override
            void onFailed(BaseException error) {
                mErrorChangingProfile = error;
                EventBus.getDefault().post(new FailedToChangeProfileMessage());
            }
        });
    }

    /**
     * 2 maps to "M", 3 to "F", 4 to "NB", 5 to "X"; any other value gives an empty string, for
     * criteria as well as the profile.
     */
    private static String genderString(int gender) {
        return gender == 2 ? "M" : (gender == 3 ? "F" : (gender == 4 ? "NB" : (gender == 5 ? "X" : "")));
    }

    /**
     * Example: key "home" gives "home[id]", "home[lat]", "home[lng]" and so on. Nothing is added
     * without coordinates, and address fields only with an address.
     */
    private static void putLocation(Map<String, Object> data, String key, Location location) {
        if (location != null && location.haveLatitudeAndLongitude()) {
            data.put(key + "[id]", String.valueOf(location.getLocationId()));
            data.put(key + "[name]", location.getName());
            data.put(key + "[lat]", String.valueOf(location.getLatitude()));
            data.put(key + "[lng]", String.valueOf(location.getLongitude()));
            Address address = location.getAddress();
            if (address != null) {
                data.put(key + "[address]", address.getAddress());
                data.put(key + "[street]", address.getStreet());
                data.put(key + "[city]", address.getCity());
                data.put(key + "[state]", address.getState());
                data.put(key + "[zip]", address.getZip());
            }
        }
    }

    /**
     * Two missing locations count as the same, one missing as different, and two present ones
     * compare latitude and longitude with exact double equality. Example: old home null, new home
     * with coordinates gives false, so home changed.
     */
    private static boolean sameCoordinates(Location location1, Location location2) {
        boolean valid1 = location1 != null && location1.haveLatitudeAndLongitude();
        boolean valid2 = location2 != null && location2.haveLatitudeAndLongitude();
        if (!valid1 || !valid2) {
            return valid1 == valid2;
        }
        return location1.getLatitude() == location2.getLatitude() && location1.getLongitude() == location2.getLongitude();
    }

    /**
     * True only when home exists and has both coordinates; changeProfile uses it for the
     * home-entered and account-setup flags.
     */
    public boolean validHomeLocation() {
        return getHome() != null && getHome().haveLatitudeAndLongitude();
    }

    public boolean validOrgLocation() {
        return getOrganization().getSelectedLocation() != null && getOrganization().getSelectedLocation().haveLatitudeAndLongitude();
    }

    // Contact info
    // ------------

    public void fetchContactInfo(final Context context) {
        // No freshness check: every call goes to the network unless a contact fetch is running.
        if (mGettingContactInfo) {
            return;
        }
        mGettingContactInfo = true;
        mContactInfoWebService = call(context, mContactInfoWebService, "/member/contactinfo", "GET", null, null, null, new DataListener() {
            @Override
            void onData(Object data) {
                saveContactInfoFromJSONObject(context, (JSONObject) data);
                mGettingContactInfo = false;
                EventBus.getDefault().post(new GotUserContactInfoMessage());
            }

            @Override
            void onFailed(BaseException error) {
                mGettingContactInfo = false;
                EventBus.getDefault().post(new FailedToGetUserContactInfoMessage());
            }
        });
    }

    /**
     * Shared by the fetch and the change answer. Missing verify keys give the not-required status,
     * and missing valid keys give true.
     */
    private void saveContactInfoFromJSONObject(Context context, JSONObject json) {
        mContactInfo = new ContactInfo(json);
        mPrimaryEmailVerify = json.optInt("primary_email_verify", Globals.EMAIL_STATUS_VERIFY_NOT_REQUIRED);
        mSecondaryEmailVerify = json.optInt("secondary_email_verify", Globals.EMAIL_STATUS_VERIFY_NOT_REQUIRED);
        mPrimaryEmailValid = json.optBoolean("primary_email_valid", true);
        mSecondaryEmailValid = json.optBoolean("secondary_email_valid", true);
        mContactInfoUpdatedDate = new Date();

        // the stored emails sign the member in again
        mEmails = new ArrayList<>();
        // The primary then the secondary email, each only when non-empty. Example: primary "" and
        // secondary "b" store ["b"].
        if (mContactInfo.getPrimaryEmail() != null && mContactInfo.getPrimaryEmail().length() > 0) {
            mEmails.add(mContactInfo.getPrimaryEmail());
        }
        if (mContactInfo.getSecondaryEmail() != null && mContactInfo.getSecondaryEmail().length() > 0) {
            mEmails.add(mContactInfo.getSecondaryEmail());
        }
        // Saves the rebuilt email list with the session.
        saveUserDefaults(context);
    }

    /**
     * code is null on the first try; after RequestPhoneVerificationCodeMessage the same change is
     * sent again with the code.
     */
    public void changeContactInfo(final Context context, ContactInfo contactInfo, String code) {
        mErrorChangingContactInfo = null;

        // A missing mailing address sends empty address fields; other null strings below are sent
        // as "" too, the primary email as given.
        Address address = contactInfo.getMailingAddress() != null ? contactInfo.getMailingAddress() : new Address();
        Map<String, String> data = new HashMap<>();
        data.put("primary_email", contactInfo.getPrimaryEmail());
        data.put("secondary_email", contactInfo.getSecondaryEmail() != null ? contactInfo.getSecondaryEmail() : "");
        data.put("phone", contactInfo.getPhone() != null ? contactInfo.getPhone() : "");
        data.put("phone2", contactInfo.getPhone2() != null ? contactInfo.getPhone2() : "");
        data.put("phone_call", String.valueOf(contactInfo.isPhoneCall()));
        data.put("phone_text", String.valueOf(contactInfo.isPhoneText()));
        data.put("phone_only", String.valueOf(contactInfo.isPhoneOnly()));
        data.put("mailing_name", contactInfo.getMailingName() != null ? contactInfo.getMailingName() : "");
        data.put("user_address1", address.getAddress1() != null ? address.getAddress1() : "");
        data.put("user_address2", address.getAddress2() != null ? address.getAddress2() : "");
        data.put("user_city", address.getCity() != null ? address.getCity() : "");
        data.put("user_state", address.getState() != null ? address.getState() : "");
        data.put("user_zipcode", address.getZip() != null ? address.getZip() : "");
        if (code != null) {
            data.put("code", code);
        }

        call(context, null, "/member/v2/contactinfo/put", "POST", null, data, null, new DataListener() {
            @Override
            void onData(Object data) {
                saveContactInfoFromJSONObject(context, (JSONObject) data);
                EventBus.getDefault().post(new ChangedUserContactInfoMessage());
            }

            @Override
            void onFailed(BaseException error) {
                // The code request is not stored as an error, so getErrorChangingContactInfo stays
                // null.
                if (error.getErrorCode() == STATUS_PHONE_VERIFICATION_CODE_SENT) {
                    EventBus.getDefault().post(new RequestPhoneVerificationCodeMessage());
                } else {
                    mErrorChangingContactInfo = error;
                    EventBus.getDefault().post(new FailedToChangeUserContactInfoMessage());
                }
            }
        });
    }

    public void checkIfEmailInUse(Context context, String email) {
        // Shares the contact-info error field, so a failed check replaces an earlier change error.
        mErrorChangingContactInfo = null;

        Map<String, String> parameters = new HashMap<>();
        parameters.put("email", email);
        call(context, null, "/member/emailinuse", "GET", parameters, null, null, new DataListener() {
            @Override
            void onData(Object data) {
                if (Boolean.TRUE.equals(data)) {
                    EventBus.getDefault().post(new EmailCheckInUseMessage());
                } else {
                    EventBus.getDefault().post(new EmailCheckNotInUseMessage());
                }
            }

            @Override
            void onFailed(BaseException error) {
                mErrorChangingContactInfo = error;
                EventBus.getDefault().post(new EmailCheckFailedMessage());
            }
        });
    }

    public void resendVerifyEmail(Context context) {
        // Sends an empty data map rather than null.
        call(context, null, "/member/v2/verifyemail/put", "POST", null, new HashMap<String, String>(), null, new DataListener() {
            @Override
            void onData(Object data) {
                EventBus.getDefault().post(new ResendVerifyEmailDoneMessage());
            }

            @Override
            void onFailed(BaseException error) {
                EventBus.getDefault().post(new ResendVerifyEmailFailedMessage());
            }
        });
    }

    // The code from the link in the verification email (/email_verify.php?c=CODE)
    public void verifyEmail(Context context, String code) {
        Map<String, String> data = new HashMap<>();
        // A null code is sent as an empty string.
        data.put("code", code != null ? code : "");
        call(context, null, "/public/v2/verifyemail", "POST", null, data, null, new DataListener() {
            @Override
            void onData(Object data) {
                // Only the local flag is cleared; contact info is not fetched again.
                mVerifyEmail = false;
                EventBus.getDefault().post(new VerifyEmailDoneMessage());
            }

            @Override
            void onFailed(BaseException error) {
                EventBus.getDefault().post(new VerifyEmailFailedMessage());
            }
        });
    }

    // Photo
    // -----

    public void fetchPhotoInfo(Context context) {
        // No freshness check, only the in-flight guard.
        if (mGettingPhotoInfo) {
            return;
        }
        mGettingPhotoInfo = true;
        mPhotoInfoWebService = call(context, mPhotoInfoWebService, "/member/photo", "GET", null, null, null, new DataListener() {
            @Override
            void onData(Object data) {
                mPhotoURL = WebService.optString((JSONObject) data, "photo");
                mGettingPhotoInfo = false;
                EventBus.getDefault().post(new GotPhotoInfoMessage());
            }

            @Override
            void onFailed(BaseException error) {
                mGettingPhotoInfo = false;
                EventBus.getDefault().post(new FailedToGetPhotoInfoMessage());
            }
        });
    }

    public void uploadPhoto(Context context, Bitmap photo) {
        // The same cache file is overwritten by every upload.
        File file = new File(context.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            // A write failure posts the failure message without touching the network.
            EventBus.getDefault().post(new FailedToUploadPhotoMessage());
            return;
        }

        Map<String, File> files = new HashMap<>();
        files.put("photo", file);
        call(context, null, "/member/v2/photo/put", "POST", null, null, files, new DataListener() {
            @Override
            void onData(Object data) {
                // The URL comes from the answer.
                mPhotoURL = WebService.optString((JSONObject) data, "photo");
                EventBus.getDefault().post(new UploadedPhotoMessage());
            }

            @Override
            void onFailed(BaseException error) {
                EventBus.getDefault().post(new FailedToUploadPhotoMessage());
            }
        });
    }

    public void deletePhoto(Context context) {
        // A GET request. The URL is cleared only after the server accepts.
        call(context, null, "/member/photo/delete", "GET", null, null, null, new DataListener() {
            @Override
            void onData(Object data) {
                mPhotoURL = null;
                EventBus.getDefault().post(new DeletedPhotoMessage());
            }

            @Override
            void onFailed(BaseException error) {
                EventBus.getDefault().post(new FailedToDeletePhotoMessage());
            }
        });
    }

    // Password
    // --------

    public void changePassword(final Context context, String currentPassword, final String newPassword) {
        // The saved password changes only after the server accepts, so a refused change keeps the
        // old one.
        mErrorChangingPassword = null;

        Map<String, String> data = new HashMap<>();
        data.put("current_password", currentPassword);
        data.put("new_password", newPassword);
        call(context, null, "/member/v2/password/put", "POST", null, data, null, new DataListener() {
            @Override
            void onData(Object data) {
                mPassword = newPassword;
                // Clearing the expired flag releases the prompt that isPasswordExpired drives.
                mPasswordExpired = false;
                saveUserDefaults(context);
                EventBus.getDefault().post(new ChangePasswordDoneMessage());
            }

            @Override
            void onFailed(BaseException error) {
                mErrorChangingPassword = error;
                EventBus.getDefault().post(new ChangePasswordFailedMessage());
            }
        });
    }

    // Supervisor
    // ----------

    public void fetchSupervisorInfo(Context context) {
        // No freshness check, only the in-flight guard.
        if (mGettingSupervisor) {
            return;
        }
        mGettingSupervisor = true;
        mSupervisorWebService = call(context, mSupervisorWebService, "/member/supervisor", "GET", null, null, null, new DataListener() {
            @Override
            void onData(Object data) {
                saveSupervisorFromJSONObject((JSONObject) data);
                mGettingSupervisor = false;
                EventBus.getDefault().post(new GotUserSupervisorInfoMessage());
            }

            @Override
            void onFailed(BaseException error) {
                mGettingSupervisor = false;
                EventBus.getDefault().post(new FailedToGetUserSupervisorInfoMessage());
            }
        });
    }

    /**
     * Shared by the fetch and the change answer; every field is overwritten, so missing keys take
     * whatever WebService.optString returns.
     */
    private void saveSupervisorFromJSONObject(JSONObject json) {
        mSupervisorFirstName = WebService.optString(json, "first_name");
        mSupervisorLastName = WebService.optString(json, "last_name");
        mSupervisorEmail = WebService.optString(json, "email");
        mSupervisorPhone = WebService.optString(json, "phone");
        mSupervisorExtension = WebService.optString(json, "extension");
        mSupervisorUpdatedDate = new Date();
    }

    public void changeSupervisorInfo(Context context, String firstName, String lastName, String email, String phone, String extension) {
        mErrorChangingSupervisorInfo = null;

        // Values are sent as given, null ones included.
        Map<String, String> data = new HashMap<>();
        data.put("first_name", firstName);
        data.put("last_name", lastName);
        data.put("email", email);
        data.put("phone", phone);
        data.put("extension", extension);
        call(context, null, "/member/v2/supervisor/put", "POST", null, data, null, new DataListener() {
            @Override
            void onData(Object data) {
                saveSupervisorFromJSONObject((JSONObject) data);
                EventBus.getDefault().post(new ChangedSupervisorInfoMessage());
            }

            @Override
            void onFailed(BaseException error) {
                mErrorChangingSupervisorInfo = error;
                EventBus.getDefault().post(new FailedToChangeSupervisorInfoMessage());
            }
        });
    }

    // Points
    // ------

    public void fetchPointsBalance(Context context) {
        // Same freshness, in-flight and refresh rules as fetchInfo, timed by
        // mPointsBalanceUpdatedDate.
        if (!olderThan(mPointsBalanceUpdatedDate, Globals.DOWNLOAD_POINTS_BALANCE_IF_OLDER_THAN_TIME_IN_SECONDS) && !mRefreshPoints) {
            EventBus.getDefault().post(new GotPointsBalanceMessage());
            return;
        }
        if (mGettingPointsBalance) {
            return;
        }
        mGettingPointsBalance = true;
        mPointsBalanceWebService = call(context, mPointsBalanceWebService, "/member/pointsbalance", "GET", null, null, null, new DataListener() {
            @Override
            void onData(Object data) {
                JSONObject points = (JSONObject) data;
                // Missing keys give 0 for all three totals.
                mPointsBalance = points.optInt("balance", 0);
                mPointsAwarded = points.optInt("awarded", 0);
                mPointsRedeemed = points.optInt("redeemed", 0);
                mPointsBalanceUpdatedDate = new Date();
                mGettingPointsBalance = false;
                mRefreshPoints = false;
                EventBus.getDefault().post(new GotPointsBalanceMessage());
            }

            @Override
            void onFailed(BaseException error) {
                mGettingPointsBalance = false;
                mRefreshPoints = false;
                EventBus.getDefault().post(new FailedToGetPointsBalanceMessage());
            }
        });
    }

    /**
     * As with refreshInfo, a fetch already under way absorbs the refresh.
     */
    public void refreshPoints(Context context) {
        mRefreshPoints = true;
        fetchPointsBalance(context);
    }

    // A trip recorded, changed or deleted changes the points balance
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostedTripMessage(Trip.PostedTripMessage message) {
        mRefreshPoints = true;
    }

    /**
     * These handlers only mark points stale; nothing is fetched until the next fetchPointsBalance
     * call. MAIN mode delivers them on the Android main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripMessage(Trips.DeletedTripMessage message) {
        mRefreshPoints = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostedTripProfileMessage(TripProfile.PostedTripProfileMessage message) {
        mRefreshPoints = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeletedTripProfileMessage(TripProfiles.DeletedTripProfileMessage message) {
        mRefreshPoints = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddedSyncedTripsMessage(TripSyncSettings.AddedSyncedTripsMessage message) {
        mRefreshPoints = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatedHolidayDayOffMessage(TripsCalendar.UpdatedHolidayDayOffMessage message) {
        mRefreshPoints = true;
    }

    // Other members
    // -------------

    public void sendMessageToMember(Context context, String message, String email, int memberId) {
        // The error is kept only for this action among the member-to-member actions; flag and
        // preference failures keep none.
        mErrorSendingMessage = null;

        Map<String, String> data = new HashMap<>();
        data.put("member_id", String.valueOf(memberId));
        data.put("message", message);
        data.put("email", email);
        call(context, null, "/member/v2/contactmember/put", "POST", null, data, null, new DataListener() {
            @Override
            void onData(Object data) {
                EventBus.getDefault().post(new SentMemberMessageDoneMessage());
            }

            @Override
            void onFailed(BaseException error) {
                mErrorSendingMessage = error;
                EventBus.getDefault().post(new FailedToSendMemberMessageMessage());
            }
        });
    }

    public void changeMemberFlag(Context context, boolean flag, int memberId) {
        Map<String, String> data = new HashMap<>();
        data.put("member_id", String.valueOf(memberId));
        // The flag is sent as "true" or "false".
        data.put("flag", String.valueOf(flag));
        call(context, null, "/member/v2/flags/put", "POST", null, data, null, new DataListener() {
            @Override
            void onData(Object data) {
                EventBus.getDefault().post(new ChangeMemberFlagDoneMessage());
            }

            @Override
            void onFailed(BaseException error) {
                EventBus.getDefault().post(new FailedToChangeMemberFlagMessage());
            }
        });
    }

    public void changeMemberPreference(Context context, int preference, int memberId) {
        Map<String, String> data = new HashMap<>();
        data.put("member_id", String.valueOf(memberId));
        data.put("preference", String.valueOf(preference));
        call(context, null, "/member/v2/buddies/put", "POST", null, data, null, new DataListener() {
            @Override
            void onData(Object data) {
                EventBus.getDefault().post(new ChangeMemberPreferenceDoneMessage());
            }

            @Override
            void onFailed(BaseException error) {
                EventBus.getDefault().post(new ChangeMemberPreferenceFailedMessage());
            }
        });
    }

    // Rewards
    // -------

    public void redeemReward(Context context, final Reward reward) {
        // Fields of the reward are read now; the reward object is updated only after success.
        mErrorRedeemingReward = null;

        // A missing fulfillment sends "false" for mobile and an empty email.
        Fulfillment fulfillment = reward.getFulfillment() != null ? reward.getFulfillment() : new Fulfillment();
        Map<String, String> data = new HashMap<>();
        data.put("offer_id", String.valueOf(reward.getRewardId()));
        data.put("mobile", String.valueOf(fulfillment.isSelectedMobile()));
        data.put("email", fulfillment.getSelectedEmail() != null ? fulfillment.getSelectedEmail() : "");
        if (reward.getSurveyQuestions() != null) {
            // Example: question 4 answered with answer 17 adds "answers[4]" = "17". Unanswered
            // questions add nothing.
            for (SurveyQuestion question : reward.getSurveyQuestions()) {
                if (question.getSelectedAnswer() != null) {
                    data.put("answers[" + question.getQuestionId() + "]", String.valueOf(question.getSelectedAnswer().getAnswerId()));
                }
            }
        }
        // Mailing fields are sent only for the mail fulfillment mode.
        if (fulfillment.getMode() == Globals.REWARD_FULFILLMENT_USMAIL) {
            Address address = fulfillment.getAddress() != null ? fulfillment.getAddress() : new Address();
            data.put("mailing_name", fulfillment.getName());
            data.put("user_address1", address.getAddress1());
            data.put("user_address2", address.getAddress2());
            data.put("user_city", address.getCity());
            data.put("user_state", address.getState());
            data.put("user_zipcode", address.getZip());
        }

        call(context, null, "/member/v2/redemptions/put", "POST", null, data, null, new DataListener() {
            @Override
            void onData(Object data) {
                JSONObject redemption = (JSONObject) data;
                // The returned balance shows at once, and the refresh flag makes the next fetch
                // bring the awarded and redeemed totals too.
                if (redemption.has("balance")) {
                    mPointsBalance = redemption.optInt("balance", mPointsBalance);
                }
                mRefreshPoints = true;
                // Stamped with the device time of the answer.
                reward.setUserLastRedeemedDate(new Date());
                if (redemption.optJSONObject("coupon") != null) {
                    reward.setMobileCoupon(new MobileCoupon(redemption.optJSONObject("coupon")));
                }
                EventBus.getDefault().post(new RedeemedRewardMessage());
            }

            @Override
            void onFailed(BaseException error) {
                // The server's "message" is preferred: it is wrapped in a plain Exception, and the
                // BaseException is kept only when there is none.
                String message = error.getJSONObject() != null ? WebService.optString(error.getJSONObject(), "message") : null;
                mErrorRedeemingReward = message != null ? new Exception(message) : error;
                EventBus.getDefault().post(new FailedToRedeemRewardMessage());
            }
        });
    }

    // Account deletion
    // ----------------

    public void deleteAccount(final Context context, DeleteReason reason, String feedback) {
        Map<String, String> data = new HashMap<>();
        // A null reason is sent as 0 and null feedback as an empty string.
        data.put("reason", String.valueOf(reason != null ? reason.getReasonId() : 0));
        data.put("feedback", feedback != null ? feedback : "");
        data.put("delete", "true");
        call(context, null, "/member/v2/delete", "POST", null, data, null, new DataListener() {
            @Override
            void onData(Object data) {
                // Success forgets the member locally, as signOut does, without calling the
                // sign-out endpoint; a failure keeps the member signed in.
                signedOut(context);
                EventBus.getDefault().post(new DeleteAccountDoneMessage());
            }

            @Override
            void onFailed(BaseException error) {
                EventBus.getDefault().post(new DeleteAccountFailedMessage());
            }
        });
    }

    // Getters and setters
    // -------------------

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    public int getMemberId() {
        return mMemberId;
    }

    /**
     * The live list is returned; it is replaced, not changed, by later updates.
     */
    public List<String> getEmails() {
        return mEmails;
    }

    public String getPassword() {
        return mPassword;
    }

    public boolean isAccountSetup() {
        return mAccountSetup;
    }

    public boolean isPasswordExpired() {
        return mPasswordExpired;
    }

    public boolean isProfileExpired() {
        return mProfileExpired;
    }

    public boolean isProfileModeSelectRequired() {
        return mProfileModeSelectRequired;
    }

    public boolean isVerifyEmail() {
        return mVerifyEmail;
    }

    public boolean isWarnedAboutNotificationsTurnedOff() {
        return mWarnedAboutNotificationsTurnedOff;
    }

    public void setWarnedAboutNotificationsTurnedOff(boolean warnedAboutNotificationsTurnedOff) {
        mWarnedAboutNotificationsTurnedOff = warnedAboutNotificationsTurnedOff;
    }

    /**
     * Changes only the in-memory date; the next info or trip-info answer with a positive join date
     * replaces it.
     */
    public void setJoinDate(Date joinDate) {
        mJoinDate = joinDate;
    }

    public Date getInfoUpdatedDate() {
        return mInfoUpdatedDate;
    }

    public String getUserName() {
        return mProfile.getUserName();
    }

    /**
     * Example: first "Ana" and last null give "Ana"; both null give "".
     */
    public String getName() {
        String firstName = getFirstName() != null ? getFirstName() : "";
        String lastName = getLastName() != null ? getLastName() : "";
        return (firstName + " " + lastName).trim();
    }

    public String getFirstName() {
        return mProfile.getFirstName();
    }

    public String getLastName() {
        return mProfile.getLastName();
    }

    public int getGender() {
        return mProfile.getGender();
    }

    public int getSmokes() {
        return mProfile.getSmokes();
    }

    public String getAboutMe() {
        return mProfile.getAboutMe();
    }

    public Location getHome() {
        return mProfile.getHome();
    }

    public Organization getOrganization() {
        return mProfile.getOrganization();
    }

    public TravelCriteria getTravelCriteria() {
        return mProfile.getTravelCriteria();
    }

    public List<String> getLanguages() {
        return mProfile.getLanguages();
    }

    public List<Integer> getCommuteDays() {
        return mProfile.getCommuteDays();
    }

    public int getDepartTime() {
        return mProfile.getDepartTime();
    }

    public int getReturnTime() {
        return mProfile.getReturnTime();
    }

    public int getTimeZoneId() {
        return mProfile.getTimeZoneId();
    }

    /**
     * Changes the in-memory profile only; nothing is sent or saved.
     */
    public void setTimeZoneId(int timeZoneId) {
        mProfile.setTimeZoneId(timeZoneId);
    }

    public boolean isBaselineSetup() {
        return mProfile.isBaselineSetup();
    }

    public Date getProfileUpdatedDate() {
        return mProfile.getProfileUpdatedDate();
    }

    /**
     * The contact info's primary email wins whenever it is non-null, even empty; before that, the
     * first stored email is used.
     */
    public String getPrimaryEmail() {
        if (mContactInfo.getPrimaryEmail() != null) {
            return mContactInfo.getPrimaryEmail();
        }
        return mEmails.size() > 0 ? mEmails.get(0) : null;
    }

    /**
     * Once contact info has been read from the server, its secondary email is returned even if
     * null. Before that, stored emails ["a", "b"] give "b".
     */
    public String getSecondaryEmail() {
        if (mContactInfoUpdatedDate != null) {
            return mContactInfo.getSecondaryEmail();
        }
        return mEmails.size() > 1 ? mEmails.get(1) : null;
    }

    public int getPrimaryEmailVerify() {
        return mPrimaryEmailVerify;
    }

    public int getSecondaryEmailVerify() {
        return mSecondaryEmailVerify;
    }

    public boolean isPrimaryEmailValid() {
        return mPrimaryEmailValid;
    }

    public boolean isSecondaryEmailValid() {
        return mSecondaryEmailValid;
    }

    public String getPhone() {
        return mContactInfo.getPhone();
    }

    public String getPhone2() {
        return mContactInfo.getPhone2();
    }

    public boolean isPhoneCall() {
        return mContactInfo.isPhoneCall();
    }

    public boolean isPhoneText() {
        return mContactInfo.isPhoneText();
    }

    public boolean isPhoneOnly() {
        return mContactInfo.isPhoneOnly();
    }

    public String getMailingName() {
        return mContactInfo.getMailingName();
    }

    /**
     * A missing address is replaced by an empty one stored in the contact info, so callers can
     * edit it in place; edits go to the server only through changeContactInfo.
     */
    public Address getMailingAddress() {
        if (mContactInfo.getMailingAddress() == null) {
            mContactInfo.setMailingAddress(new Address());
        }
        return mContactInfo.getMailingAddress();
    }

    public Date getContactInfoUpdatedDate() {
        return mContactInfoUpdatedDate;
    }

    public String getPhotoURL() {
        return mPhotoURL;
    }

    public String getSupervisorFirstName() {
        return mSupervisorFirstName;
    }

    public String getSupervisorLastName() {
        return mSupervisorLastName;
    }

    public String getSupervisorEmail() {
        return mSupervisorEmail;
    }

    public String getSupervisorPhone() {
        return mSupervisorPhone;
    }

    public String getSupervisorExtension() {
        return mSupervisorExtension;
    }

    public Date getSupervisorUpdatedDate() {
        return mSupervisorUpdatedDate;
    }

    public int getPointsBalance() {
        return mPointsBalance;
    }

    /**
     * Leaves the updated date alone, so the next fetch still follows the usual freshness rule.
     */
    public void setPointsBalance(int pointsBalance) {
        mPointsBalance = pointsBalance;
    }

    public int getPointsAwarded() {
        return mPointsAwarded;
    }

    public int getPointsRedeemed() {
        return mPointsRedeemed;
    }

    public Date getPointsBalancedUpdatedDate() {
        return mPointsBalanceUpdatedDate;
    }

    public boolean isGettingInfo() {
        return mGettingInfo;
    }

    public boolean isGettingProfile() {
        return mGettingProfile;
    }

    public boolean isGettingContactInfo() {
        return mGettingContactInfo;
    }

    public boolean isGettingPhotoInfo() {
        return mGettingPhotoInfo;
    }

    public boolean isGettingSupervisor() {
        return mGettingSupervisor;
    }

    public boolean isGettingPointsBalance() {
        return mGettingPointsBalance;
    }

    public boolean isGettingRecordTripInfo() {
        return mGettingRecordTripInfo;
    }

    /**
     * Null until an attempt fails; reset when the next attempt starts.
     */
    public BaseException getErrorSigningIn() {
        return mErrorSigningIn;
    }

    public BaseException getErrorJoining() {
        return mErrorJoining;
    }

    public BaseException getErrorChangingProfile() {
        return mErrorChangingProfile;
    }

    public BaseException getErrorChangingContactInfo() {
        return mErrorChangingContactInfo;
    }

    public BaseException getErrorChangingPassword() {
        return mErrorChangingPassword;
    }

    public BaseException getErrorChangingSupervisorInfo() {
        return mErrorChangingSupervisorInfo;
    }

    public BaseException getErrorSendingMessage() {
        return mErrorSendingMessage;
    }

    public Exception getErrorRedeemingReward() {
        return mErrorRedeemingReward;
    }
}
