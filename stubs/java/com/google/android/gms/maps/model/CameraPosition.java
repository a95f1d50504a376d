package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' CameraPosition (Play services can't run here): where the camera looks. */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
