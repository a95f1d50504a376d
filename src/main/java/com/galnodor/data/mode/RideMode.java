/*
 * Category index 0, so it takes the first entry of each multi array, with the car marker and
 * notification icon.
 */
package com.galnodor.data.mode;

import android.content.Context;

import com.mobapps.client.carvip.R;

/** Rides for passengers. */
public class RideMode extends Category {
    public RideMode(Context context) {
        super(context, 0, R.drawable.car_ic_notification, R.drawable.ic_marker_car);
    }
}
