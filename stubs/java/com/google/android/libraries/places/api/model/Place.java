package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/** Stand-in for the Places SDK's Place (Google Places can't run here): a place's position as read from the local server's details answer. */
public final class Place {
    private final LatLng latLng;

    public Place(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    /** The place fields a request may ask for. */
    public enum Field {
        LAT_LNG
    }
}
