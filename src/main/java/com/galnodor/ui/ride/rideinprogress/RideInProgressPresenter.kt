/*
 * Drives the in-progress ride screen: it streams the driver's live position from a real-time
 * messaging service into the view and fetches a route polyline from a Parse cloud function.
 * Creating the presenter registers it as an observer. subscribeLocationConsumer opens the
 * connection and subscribes to a ride-specific key, onReceived forwards location messages to the
 * view on the main thread, and disconnectRealTimeService unregisters and closes. The consumerOn
 * flag blocks a second subscription and is cleared on failure, lost connection or disconnect.
 */
package com.galnodor.ui.ride.rideinprogress

import android.util.Log
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.PolyUtil
import com.galnodor.utils.runOnMain
import com.galnodor.core.Analytics
import com.galnodor.core.AppCore
import com.galnodor.core.Presenter
import com.galnodor.services.realtime.RealTimeService
import com.parse.ParseCloud
import kotlinx.coroutines.launch
import org.json.JSONObject

class RideInProgressPresenter(private val view: RideInProgressViewable) : Presenter(),
    RealTimeService.RealTimeObserver {

    /**
     * Set before the coroutine starts, so a second call made while the first is still connecting
     * is ignored.
     */
    private var consumerOn: Boolean = false

    companion object {
        const val TAG = "RideInProgressPresenter"
    }


    init {
        RealTimeService.registerObserver(this)
    }

    fun subscribeLocationConsumer(rideId: String, url: String?) {
        if (consumerOn) {
            Log.d(TAG, "Consumer already on!")
        } else {
            Log.d(TAG, "subscribeLocationConsumer:")
            consumerOn = true
            launch {
                try {
                    val request = AppCore.awaitInstance()
                    val client = request.instance
                    val consumer = RealTimeService.getInstance()
                    val bindKey = rideId + "carvip"
                    // If the key is already bound, the coroutine returns without subscribing again
                    // and consumerOn stays true.
                    if (consumer.checkBindKey(bindKey)) {
                        return@launch
                    }

                    // The connection name comes from the client's objectId; an objectId of "abc"
                    // gives "abc-carvip". A ride "r1" gets the bind key "r1carvip".
                    val connectionName = "${client.objectId}-carvip"
                    val map = HashMap<String, String?>()
                    map["SERVER_URL_KEY"] = url
                    map["CONNECTION_NAME"] = connectionName
                    // The steps run in order: open the connection, create a consumer on that
                    // connection name, then subscribe the bind key.
                    consumer.requestConnection(map)
                    consumer.createConsumer(connectionName)
                    consumer.subscribe(bindKey)
                } catch (e: Exception) {
                    // Cleared on any failure so a later call can try to subscribe again.
                    consumerOn = false
                    Log.d(TAG, "subscribeLocationConsumer Error:" + e.message)
                    e.printStackTrace()
                }
            }
        }
    }

    override suspend fun onReceived(routingKey: String, json: JSONObject) {
        // Only messages typed "location" reach the view. The lat, lng and rotation values must
        // already be Doubles or the casts throw.
        if (json.has("type") && json["type"] == "location") {
            runOnMain {
                view.onLocationDriverUpdate(
                    json["lat"] as Double, json["lng"] as Double, json["rotation"] as Double
                )
            }
        }

    }

    override suspend fun connectionLost() {
        Log.d(TAG, "connectionLost:")
        // Cleared so the next subscribe call reconnects instead of being ignored.
        consumerOn = false
    }

    fun disconnectRealTimeService() {
        launch {
            try {
                consumerOn = false
                // The presenter unregisters before closing, so messages arriving during shutdown
                // no longer reach it.
                RealTimeService.unregisterObserver(this@RideInProgressPresenter)
                val consumer = RealTimeService.getInstance()
                consumer.closeConnection()
            } catch (e: Exception) {
                Log.d(TAG, "disconnectRealTimeService: Error:" + e.message)
                e.printStackTrace()
            }
        }
    }


    fun requestPolyLine(latDriver: Double, lngDriver: Double, latUser: Double, lngUser: Double) {
        Log.d(TAG, "requestPolyLine:")
        launch {
            try {
                val map = ParseCloud.callFunction<HashMap<String, Any?>>(
                        "getPolyline",
                        hashMapOf("lat1" to latDriver, "lng1" to lngDriver, "lat2" to latUser, "lng2" to lngUser)
                )
                // A null result shows nothing and logs no analytics event.
                if (map != null) {
                    Analytics.AnalyticsTracker.logEvent("directionRoute", hashMapOf("status" to "success"), null)
                    val oPoly = map["overviewPolyline"]?.toString()
                    val pointList =
                        if (map.containsKey("points")) map["points"] as ArrayList<HashMap<String, Double>> else null
                    val timeString = if (map.containsKey("timeText")) map["timeText"].toString() else null
                    val distanceString = map["distanceText"]?.toString()
                    // Distance and time are parsed from their string form, so a non-integer value
                    // throws and lands in the failure branch.
                    val distanceInt = if (map.containsKey("distance")) map["distance"].toString().toInt() else null
                    val timeInt = if (map.containsKey("time")) map["time"].toString().toInt() else null
                    // An encoded overview polyline takes precedence over the raw point list
                    val points = when {
                        oPoly != null -> ArrayList(PolyUtil.decode(oPoly))
                        // A point missing latitude or longitude falls back to 0.0 for that
                        // coordinate.
                        pointList != null -> ArrayList(pointList.map { point ->
                            LatLng(
                                    point["latitude"] ?: 0.0, point["longitude"] ?: 0.0
                            )
                        })
                        else -> null
                    }
                    runOnMain {
                        view.showPolyLine(points, timeString, distanceString, distanceInt, timeInt)
                    }
                }
            } catch (e: Exception) {
                // Any exception is logged as a failed route, including cast or parse errors above,
                // and the view is never told.
                Analytics.AnalyticsTracker.logEvent("directionRoute", hashMapOf("status" to "Fail"), null)
                e.printStackTrace()
            }
        }
    }


}
