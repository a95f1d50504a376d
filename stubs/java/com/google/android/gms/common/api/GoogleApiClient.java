package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' GoogleApiClient (Play services can't run here, so nothing to bind to).
 * connect() always succeeds and calls onConnected(null) on the main looper.
 */
public final class GoogleApiClient {
    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
    }

    /** The context the client was built with (the location stand-ins read system services from it). */
    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Marks the client connected and calls every ConnectionCallbacks.onConnected(null), posted on the main looper. */
    public void connect() {
        // Calls made while a connection is pending or already made do nothing, so each callback
        // added to the Builder hears onConnected once. onConnectionSuspended is never called here,
        // while a real client calls it when its service drops.
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            connecting = false;
            connected = true;
            for (ConnectionCallbacks callbacks : connectionCallbacks) {
                callbacks.onConnected(null);
            }
        });
    }

    public interface ConnectionCallbacks {
        void onConnected(@Nullable Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /** Accepted for compatibility; connecting never fails here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /** Accepted for compatibility; every API the app names is served by the stand-ins without a connection. */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
