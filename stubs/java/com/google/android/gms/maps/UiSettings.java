package com.google.android.gms.maps;

/** Stand-in for Google Maps' UiSettings (Play services can't run here): keeps the flags it is given. */
public final class UiSettings {
    private boolean zoomControlsEnabled = true;
    private boolean allGesturesEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }
}
