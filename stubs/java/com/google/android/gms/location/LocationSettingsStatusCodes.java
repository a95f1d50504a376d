package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

/** Stand-in for Play services' LocationSettingsStatusCodes (Play services can't run here): the two codes the app switches on, as compile-time constants. */
public final class LocationSettingsStatusCodes {
    public static final int SUCCESS = CommonStatusCodes.SUCCESS;
    public static final int RESOLUTION_REQUIRED = CommonStatusCodes.RESOLUTION_REQUIRED;

    private LocationSettingsStatusCodes() {
    }
}
