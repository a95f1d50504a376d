package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (Play services can't run here): keeps in memory what it is
 * given. Camera moves apply at once; their listeners and callbacks are posted to the main looper.
 */
public class GoogleMap {
    /** Reason given to camera-move-started listeners for moves made by the app. */
    private static final int REASON_DEVELOPER_ANIMATION = 3;
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private MapStyleOptions mapStyle;
    private final int[] padding = new int[4];
    private boolean myLocationEnabled;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    /**
     * These listeners are only stored: nothing on this map can be touched, so marker clicks and
     * my-location-button clicks are never reported.
     */
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnMapLoadedCallback mapLoadedCallback;

    GoogleMap() {
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Keeps the style; returns true (style accepted). */
    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        return true;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker and polyline. */
    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
        move(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        move(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        move(update, callback);
    }

    /**
     * durationMs is ignored and the move takes effect at once. CancelableCallback.onCancel is
     * never called, since a later move can't interrupt an earlier one.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        move(update, callback);
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    /** The stand-in map is loaded as soon as it exists, so the callback is posted straight away. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (callback != null) {
            mainHandler.post(callback::onMapLoaded);
        }
    }

    private void move(CameraUpdate update, CancelableCallback callback) {
        LatLng target = update.target != null ? update.target : cameraPosition.target;
        float zoom = Float.isNaN(update.zoom) ? cameraPosition.zoom : update.zoom;
        // Zoom is clamped to 2 to 21, so zoomTo(25) gives 21. getCameraPosition shows the new
        // value before any listener runs, whereas a real animateCamera reports it as the animation
        // proceeds.
        cameraPosition = new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
        mainHandler.post(() -> {
            if (cameraMoveStartedListener != null) {
                cameraMoveStartedListener.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
            }
            if (callback != null) {
                callback.onFinish();
            }
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        });
    }
}
