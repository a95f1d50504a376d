package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' Marker (Play services can't run here): a marker on the map, made by GoogleMap.addMarker. */
public final class Marker {
    private LatLng position;
    private String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private float rotation;
    private final boolean flat;
    private final boolean draggable;
    private float anchorU = 0.5f;
    private float anchorV = 1f;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("Marker position must not be null");
        }
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        rotation = options.rotation;
        flat = options.flat;
        draggable = options.draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }
}
