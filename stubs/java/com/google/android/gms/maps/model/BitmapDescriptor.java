package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Stand-in for Google Maps' BitmapDescriptor (Play services can't run here): the image a marker is drawn with. */
public final class BitmapDescriptor {
    /** Drawable resource id, or 0 when made from a bitmap. */
    final int resourceId;
    /** Bitmap, or null when made from a resource. */
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
