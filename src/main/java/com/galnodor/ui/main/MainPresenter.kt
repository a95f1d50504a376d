/*
 * Serves the home screen. The origin and destination searches open through whenSessionHolds, which
 * asks Presenter's requestSessionStatus and blocks the action only when the status is
 * INVALID_SESSION_TOKEN. loadNearbyDrivers calls the Cloud Code function inside launch and turns
 * the reply into MarkerData. It switches to the main thread with runOnMain before calling the
 * view.
 */
package com.galnodor.ui.main

import com.galnodor.core.Presenter
import com.galnodor.data.ConfigManager
import com.galnodor.data.PreferenceManager
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.utils.runOnMain
import com.google.android.gms.maps.model.LatLng
import com.parse.ParseCloud
import com.parse.ParseException
import kotlinx.coroutines.launch

/**
 * The home screen's work: the drivers near the pin (Cloud Code "nearbyDrivers") and the address
 * searches, which open only while the user's session holds.
 */
class MainPresenter(
    private val view: MainViewCallbacks,
    private val config: ConfigManager,
    private val database: AppRoomDatabase,
    private val session: PreferenceManager
) : Presenter() {

    /** A driver on the map: its vehicle icon (Base64, null for the category's icon) and where it is. */
    data class MarkerData(val icon: String?, val position: LatLng)

    fun openOrigin() = whenSessionHolds { view.openOriginSearch() }

    fun openDestination() = whenSessionHolds { view.openDestinySearch() }

    /** Runs the action unless the server rejects the session; a failed check doesn't stop it. */
    private fun whenSessionHolds(action: () -> Unit) = requestSessionStatus { status ->
        if (status == Error.INVALID_SESSION_TOKEN) view.showSessionInvalid() else action()
    }

    fun loadNearbyDrivers(position: LatLng) {
        launch {
            try {
                // callFunction waits for the server's answer, which is why it runs inside launch.
                // The reply is a map carrying drivers and expectedTime.
                val result = ParseCloud.callFunction<Map<String, Any?>>(
                    "nearbyDrivers", hashMapOf("lat" to position.latitude, "lng" to position.longitude)
                )
                // A missing or non-list drivers value gives an empty list. Each entry must be a
                // map with numeric latitude and longitude.
                val drivers = ArrayList((result["drivers"] as? List<*>).orEmpty().map { driver ->
                    driver as Map<*, *>
                    MarkerData(
                        driver["icon"] as String?,
                        LatLng((driver["latitude"] as Number).toDouble(), (driver["longitude"] as Number).toDouble())
                    )
                })
                // Any value type is turned into text, so 5 becomes "5"; a missing value gives
                // null.
                val expectedTime = result["expectedTime"]?.toString()
                // noDriverAvailable is derived from the list, so an empty drivers array shows the
                // no-driver state.
                runOnMain { view.showNearbyDrivers(drivers, drivers.isEmpty(), expectedTime) }
            } catch (e: ParseException) {
                // Only an invalid session reaches the view; other Parse errors are just printed.
                if (e.code == ParseException.INVALID_SESSION_TOKEN) {
                    runOnMain { view.showSessionInvalid() }
                } else {
                    e.printStackTrace()
                }
            }
        }
    }
}
