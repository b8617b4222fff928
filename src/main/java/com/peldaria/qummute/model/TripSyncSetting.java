/*
 * Describes one outside service whose trips can be linked: display names chosen from the source
 * number, connection state and OAuth client details loaded from JSON, and the sign-in URL built
 * from them. Construct it with a source number, load it with saveTripSyncSettingFromJSONObject,
 * then call getUrl.
 */
package com.peldaria.qummute.model;

import android.content.Context;
import android.net.Uri;

import com.peldaria.qummute.R;

import org.json.JSONObject;

// One outside service whose trips can be recorded automatically. Sources: 2 Strava, 3 Under Armour,
// 4 Uber, 5 Lyft, 6 Hytch, 7 Scoop, 8 Love to Ride
public class TripSyncSetting {
    private int mSource;
    private String mSourceName;   // the company
    private String mServiceName;  // the kind of trips that are recorded
    private String mClientId;
    private String mAuthorizeUrl;
    private boolean mConnected;

    public TripSyncSetting(int source) {
        mSource = source;
        // A source number outside 2 to 8 leaves both names null.
        switch (source) {
            case 2:
                mSourceName = "Strava";
                mServiceName = "Strava";
                break;
            case 3:
                mSourceName = "Under Armour";
                mServiceName = "MapMyFitness";
                break;
            case 4:
                mSourceName = "Uber";
                mServiceName = "UberPOOL";
                break;
            case 5:
                mSourceName = "Lyft";
                mServiceName = "Lyft Shared";
                break;
            case 6:
                mSourceName = "Hytch";
                mServiceName = "Hytch";
                break;
            case 7:
                mSourceName = "Scoop";
                mServiceName = "Scoop";
                break;
            case 8:
                mSourceName = "Love to Ride";
                mServiceName = "Love to Ride";
                break;
        }
    }

    public void saveTripSyncSettingFromJSONObject(JSONObject data) {
        if (data != null) {
            // A non-null object overwrites all three fields, with connected false when the key is
            // absent.
            mConnected = data.optBoolean("connected", false);
            mClientId = WebService.optString(data, "client_id");
            mAuthorizeUrl = WebService.optString(data, "authorize_url");
        }
    }

    // The service's sign-in page; it sends the member back to /oauth.php with state = source and a code (Hytch: an access_token)
    public String getUrl(Context context) {
        // Null until a load has stored an authorize URL, so callers must be ready for no link.
        if (mAuthorizeUrl == null) {
            return null;
        }
        // Adds four encoded query parameters to the stored URL, e.g. source 6 gets
        // response_type=token and state=6 while every other source gets response_type=code; the
        // redirect host comes from the app_domain string resource.
        return Uri.parse(mAuthorizeUrl).buildUpon()
                .appendQueryParameter("client_id", mClientId)
                .appendQueryParameter("response_type", mSource == 6 ? "token" : "code")
                .appendQueryParameter("redirect_uri", "https://" + context.getString(R.string.app_domain) + "/oauth.php")
                .appendQueryParameter("state", String.valueOf(mSource))
                .build().toString();
    }

    public String getSourceName() {
        return mSourceName;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public String getClientId() {
        return mClientId;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
