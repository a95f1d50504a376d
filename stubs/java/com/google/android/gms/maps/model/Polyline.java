package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/** Stand-in for Google Maps' Polyline (Play services can't run here): a line on the map, made by GoogleMap.addPolyline. */
public final class Polyline {
    private final Collection<Polyline> owner;
    private List<LatLng> points;
    private final int color;
    private final float width;
    private boolean visible = true;

    /** owner is the map's list of polylines, which remove() takes this line out of. */
    public Polyline(PolylineOptions options, Collection<Polyline> owner) {
        this.owner = owner;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(Objects.requireNonNull(points, "points must not be null"));
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
