// Stand-in for the Google Places SDK (com.google.android.libraries.places): only the members the app calls.
package com.google.android.libraries.places.api.model;

import java.util.List;

public final class AddressComponent {

    private final String mName;
    private final String mShortName;
    private final List<String> mTypes;  // e.g. "street_number", "route", "locality", "administrative_area_level_1", "postal_code"

    public AddressComponent(String name, String shortName, List<String> types) {
        mName = name;
        mShortName = shortName;
        mTypes = types;
    }

    public String getName() {
        return mName;
    }

    public String getShortName() {
        return mShortName;
    }

    public List<String> getTypes() {
        return mTypes;
    }
}
