/*
 * Holds one shared app domain, read from string resources, and an https URL built from it; both
 * stay empty until initializeServerSettings runs.
 */
package com.peldaria.qummute.model;

import android.content.Context;

import com.peldaria.qummute.R;

/**
 * Qummute
 *
 * Used just to store the name of the server
 */

public class Server {
    private static Server sServer;

    private String mAppDomain;
    private String mServer;

    /**
     * Creates the shared instance on first call and returns that same one afterwards.
     */
    public static Server get() {
        if (sServer == null) {
            sServer = new Server();
        }
        return sServer;
    }

    private Server() {
        mAppDomain = "";
        mServer = "";
    }

    public void initializeServerSettings(Context context) {
        mAppDomain = context.getApplicationContext().getResources().getString(R.string.app_domain);
        mServer = "https://" + mAppDomain;
    }

    public String getAppDomain() {
        return mAppDomain;
    }

    public String getServer() {
        return mServer;
    }
}
