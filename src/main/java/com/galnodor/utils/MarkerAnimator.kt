/*
 * Turns drawable resources into Google Maps marker icons and moves markers on the map. createIcon
 * rasterises a drawable into an ARGB bitmap of its intrinsic size. animateMarker interpolates
 * latitude and longitude linearly over a single ValueAnimator run. createAnimator returns a bare
 * 0–100 animator that the caller configures and starts.
 */
package com.galnodor.utils

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker

/** Marker icons and the animations of the ride-in-progress map. */
object MarkerAnimator {

    /** The drawable (vector or bitmap) drawn at its own size, as a marker icon. */
    fun createIcon(context: Context, @DrawableRes icon: Int): BitmapDescriptor {
        // The !! throws NullPointerException when the resource gives no drawable.
        val drawable = ContextCompat.getDrawable(context, icon)!!
        // The bitmap takes the drawable's intrinsic size, and createBitmap throws for a width or
        // height that is not positive. A drawable with no intrinsic size reports -1, which would
        // therefore fail here.
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A drawable's bounds start empty; without setting them here, nothing would be drawn onto
        // the canvas.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    /** Moves the marker in a straight line from where it is to the position. */
    fun animateMarker(marker: Marker, position: LatLng) {
        // The start point is taken once, so every frame interpolates from the original position.
        // For example, going from latitude 0 to 10, a fraction of 0.25 gives latitude 2.5.
        val start = marker.position
        ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener {
                val fraction = it.animatedFraction.toDouble()
                marker.position = LatLng(
                    start.latitude + (position.latitude - start.latitude) * fraction,
                    start.longitude + (position.longitude - start.longitude) * fraction
                )
            }
            // No duration is set, so the animator's default duration applies.
            start()
        }
    }

    /** An animator whose animated value is an Int going from 0 to 100 (per cent). */
    fun createAnimator(): ValueAnimator = ValueAnimator.ofInt(0, 100)
}
