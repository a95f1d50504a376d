package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

/** Stand-in for Play services' GoogleApiAvailability (Play services can't run here): always reports "available". */
public final class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** The stand-ins answer every call, so Play services always counts as present. */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** No error code can be fixed by the user here, since none is ever reported. */
    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    /** A plain dialog naming the error code; only reachable if a caller passes a code by hand. */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
