// Stand-in for the Google Places SDK (com.google.android.libraries.places): only the members the app calls.
// Its client answers from the address list in <standin.data>/places.json (system property, default "stubs/data").
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

import java.io.File;

public final class Places {

    private static String sApiKey;

    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
        sApiKey = apiKey;
    }

    public static PlacesClient createClient(Context context) {
        if (sApiKey == null) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new StandInPlacesClient(new File(System.getProperty("standin.data", "stubs/data"), "places.json"));
    }
}
