package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;

/**
 * Stand-in for the Places SDK's FindAutocompletePredictionsRequest (Google Places can't run here).
 * The query and location bias PlacesClient sends to the local server. The country is kept but not
 * sent, because the server's autocomplete endpoint takes no country.
 */
public final class FindAutocompletePredictionsRequest {
    final String query;
    final RectangularBounds locationBias;
    final String country;

    private FindAutocompletePredictionsRequest(Builder builder) {
        this.query = builder.query;
        this.locationBias = builder.locationBias;
        this.country = builder.country;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String query;
        private RectangularBounds locationBias;
        private String country;

        private Builder() {
        }

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        public Builder setLocationBias(RectangularBounds locationBias) {
            this.locationBias = locationBias;
            return this;
        }

        public Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        /** The session the request belongs to; the stand-in server doesn't need it. */
        public Builder setSessionToken(AutocompleteSessionToken sessionToken) {
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(this);
        }
    }
}
