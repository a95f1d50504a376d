package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Stand-in for Google Maps' CameraUpdate (Play services can't run here): a new target and/or zoom. */
public final class CameraUpdate {
    /** New camera target, or null to keep the current one. */
    final LatLng target;
    /** New zoom level, or NaN to keep the current one. */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
