/*
 * Base of the carry modes. Each subclass passes its index and two drawables, and getMultiString
 * picks the entry at that index out of a string array.
 */
package com.galnodor.data.mode;

import android.content.Context;

import androidx.annotation.ArrayRes;
import androidx.annotation.DrawableRes;

/**
 * What the app carries (people or deliveries): it picks the texts and icons the screens show for
 * it. String arrays with a "_multi" text hold one entry per category, in the order of index.
 */
public abstract class Category {

    private final Context context;
    private final int index;
    private final int notificationIcon;
    private final int markerIcon;

    /**
     * Package-private, so only the modes in this package can subclass it.
     */
    Category(Context context, int index, @DrawableRes int notificationIcon, @DrawableRes int markerIcon) {
        this.context = context;
        this.index = index;
        this.notificationIcon = notificationIcon;
        this.markerIcon = markerIcon;
    }

    public String getMultiString(@ArrayRes int arrayRes) {
        String[] texts = context.getResources().getStringArray(arrayRes);
        // An index past the end falls back to the last entry: DeliveryMode (index 1) reading a
        // one-entry array gets entry 0. An empty array has no entry to return and throws.
        return texts[Math.min(index, texts.length - 1)];
    }

    /** The small icon of the ride notifications. */
    @DrawableRes
    public int getNotificationIcon() {
        return notificationIcon;
    }

    /** The drivers' vehicle on the map. */
    @DrawableRes
    public int getMarkerIcon() {
        return markerIcon;
    }
}
