/*
 * Category index 1, so it takes the second entry of each multi array and shows the delivery
 * marker.
 */
package com.galnodor.data.mode;

import android.content.Context;

import com.mobapps.client.carvip.R;

/** Deliveries: the driver carries goods. */
public class DeliveryMode extends Category {
    public DeliveryMode(Context context) {
        super(context, 1, R.drawable.ic_notification, R.drawable.ic_marker_delivery);
    }
}
