/*
 * A fluent builder: each setter changes one shared MarkerOptions and returns the builder itself,
 * and build hands out that same object.
 */
package com.galnodor.utils

import android.content.Context
import androidx.annotation.DrawableRes
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

/** Builds the options of a map marker whose icon is a drawable resource. */
class MarkerBuilder(private val context: Context) {

    private val options = MarkerOptions()

    fun position(position: LatLng) = apply { options.position(position) }

    fun title(title: String?) = apply { options.title(title) }

    fun icon(@DrawableRes icon: Int) = apply { options.icon(MarkerAnimator.createIcon(context, icon)) }

    /**
     * This returns the live options rather than a copy, so calling a setter after build still
     * changes them.
     */
    fun build(): MarkerOptions = options
}
