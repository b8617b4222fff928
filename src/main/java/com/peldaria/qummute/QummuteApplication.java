package com.peldaria.qummute;

import android.app.Application;

import com.google.firebase.FirebaseApp;
import com.peldaria.qummute.model.Branding;
import com.peldaria.qummute.model.Server;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

// The app's start: the session's cookie store, the server, the brand, and Firebase for notifications
public class QummuteApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        Server.get().initializeServerSettings(this);
        Branding.get(this).fetchBranding(this);
        FirebaseApp.initializeApp(this);
    }
}
