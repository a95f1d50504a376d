package com.galnodor.ui.ride.rideinprogress;

import android.content.Context;
import android.content.Intent;

import com.galnodor.ui.BaseActivity;

/**
 * The screen of a ride in progress.
 */
public class TrafficCorrida extends BaseActivity {

    /** True while the screen is open. */
    public static boolean isActive = false;
    public static TrafficCorrida instance;

    public static Intent createIntent(Context context) {
        return new Intent(context, TrafficCorrida.class);
    }
}
