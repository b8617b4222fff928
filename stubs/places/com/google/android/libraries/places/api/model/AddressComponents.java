// Stand-in for the Google Places SDK (com.google.android.libraries.places): only the members the app calls.
package com.google.android.libraries.places.api.model;

import java.util.List;

public final class AddressComponents {

    private final List<AddressComponent> mComponents;

    public AddressComponents(List<AddressComponent> components) {
        mComponents = components;
    }

    public List<AddressComponent> asList() {
        return mComponents;
    }
}
