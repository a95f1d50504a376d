package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

/** Stand-in for the Places SDK's FetchPlaceResponse (Google Places can't run here): the place the local server described. */
public final class FetchPlaceResponse {
    private final Place place;

    FetchPlaceResponse(Place place) {
        this.place = place;
    }

    public Place getPlace() {
        return place;
    }
}
