package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

/** Stand-in for the Places SDK's Places (Google Places can't run here): makes clients that ask the local geocoding server (see PlacesClient). */
public final class Places {
    private Places() {
    }

    /** No API key or initialisation is needed, since the local server takes none. */
    public static PlacesClient createClient(Context context) {
        return new PlacesClient();
    }
}
