/*
 * Turns a map point into an Address. The result is never null: when no address is found, a blank
 * placeholder is returned instead, so callers have no null to handle.
 */
package com.galnodor.utils

import android.content.Context
import android.location.Address
import com.galnodor.util.AppUtils
import com.google.android.gms.maps.model.LatLng
import java.util.Locale

object Utils {

    /**
     * The Geocoder's address of the point; when it has none, an address whose first line is
     * empty, which the ride list shows as no destination. Blocks on the Geocoder.
     */
    fun convertLatLngToAddress(latLng: LatLng, context: Context): Address =
        AppUtils.getAddress(latLng, context) ?: Address(Locale.getDefault()).apply { setAddressLine(0, "") }
}
