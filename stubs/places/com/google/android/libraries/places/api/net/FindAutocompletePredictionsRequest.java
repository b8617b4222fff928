// Stand-in for the Google Places SDK (com.google.android.libraries.places): only the members the app calls.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;

public final class FindAutocompletePredictionsRequest {

    private final String mQuery;
    private final RectangularBounds mLocationBias;
    private final String mCountry;
    private final AutocompleteSessionToken mSessionToken;

    private FindAutocompletePredictionsRequest(Builder builder) {
        mQuery = builder.mQuery;
        mLocationBias = builder.mLocationBias;
        mCountry = builder.mCountry;
        mSessionToken = builder.mSessionToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getQuery() {
        return mQuery;
    }

    public RectangularBounds getLocationBias() {
        return mLocationBias;
    }

    public String getCountry() {
        return mCountry;
    }

    public AutocompleteSessionToken getSessionToken() {
        return mSessionToken;
    }

    public static final class Builder {
        private String mQuery;
        private RectangularBounds mLocationBias;
        private String mCountry;
        private AutocompleteSessionToken mSessionToken;

        public Builder setQuery(String query) {
            mQuery = query;
            return this;
        }

        /**
         * Takes only a RectangularBounds here, where the SDK accepts any LocationBias (which
         * RectangularBounds implements).
         */
        public Builder setLocationBias(RectangularBounds locationBias) {
            mLocationBias = locationBias;
            return this;
        }

        public Builder setCountry(String country) {
            mCountry = country;
            return this;
        }

        public Builder setSessionToken(AutocompleteSessionToken sessionToken) {
            mSessionToken = sessionToken;
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(this);
        }
    }
}
