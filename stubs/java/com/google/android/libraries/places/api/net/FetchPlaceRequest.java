package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;

import java.util.List;

/**
 * Stand-in for the Places SDK's FetchPlaceRequest (Google Places can't run here).
 * The place id PlacesClient asks the local server about. The field list and session token are accepted but not
 * sent; the server's details endpoint always answers with every field it has.
 */
public final class FetchPlaceRequest {
    final String placeId;

    private FetchPlaceRequest(String placeId) {
        this.placeId = placeId;
    }

    public static Builder builder(String placeId, List<Place.Field> placeFields) {
        return new Builder(placeId);
    }

    public static final class Builder {
        private final String placeId;

        private Builder(String placeId) {
            this.placeId = placeId;
        }

        public Builder setSessionToken(AutocompleteSessionToken sessionToken) {
            return this;
        }

        public FetchPlaceRequest build() {
            return new FetchPlaceRequest(placeId);
        }
    }
}
