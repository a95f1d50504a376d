package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Play services' LocationSettingsRequest (Play services can't run here): the requests whose settings are checked by SettingsApi. */
public final class LocationSettingsRequest {
    final List<LocationRequest> locationRequests;
    final boolean alwaysShow;

    private LocationSettingsRequest(Builder builder) {
        this.locationRequests = new ArrayList<>(builder.locationRequests);
        this.alwaysShow = builder.alwaysShow;
    }

    public static final class Builder {
        private final List<LocationRequest> locationRequests = new ArrayList<>();
        private boolean alwaysShow;

        public Builder() {
        }

        public Builder addLocationRequest(LocationRequest request) {
            locationRequests.add(request);
            return this;
        }

        public Builder setAlwaysShow(boolean alwaysShow) {
            this.alwaysShow = alwaysShow;
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(this);
        }
    }
}
