// Stand-in for the Google Places SDK (com.google.android.libraries.places): only the members the app calls.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public final class Place {

    public enum Field {
        ID, NAME, LAT_LNG, ADDRESS, ADDRESS_COMPONENTS, TYPES
    }

    public enum Type {
        ESTABLISHMENT
    }

    private final String mId;
    private final String mName;
    private final LatLng mLatLng;
    private final String mAddress;
    private final AddressComponents mAddressComponents;
    private final List<Type> mTypes;

    // a field that was not asked for is null, as with the SDK
    public Place(String id, String name, LatLng latLng, String address, AddressComponents addressComponents, List<Type> types) {
        mId = id;
        mName = name;
        mLatLng = latLng;
        mAddress = address;
        mAddressComponents = addressComponents;
        mTypes = types;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public String getAddress() {
        return mAddress;
    }

    public AddressComponents getAddressComponents() {
        return mAddressComponents;
    }

    public List<Type> getTypes() {
        return mTypes;
    }
}
