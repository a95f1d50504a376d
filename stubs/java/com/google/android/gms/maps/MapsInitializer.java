package com.google.android.gms.maps;

import android.content.Context;

/** Stand-in for Google Maps' MapsInitializer (Play services can't run here): there is nothing to set up. */
public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Returns 0 (ConnectionResult.SUCCESS): the stand-in map is always available. */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}
