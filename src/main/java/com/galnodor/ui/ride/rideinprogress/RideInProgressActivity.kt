/*
 * Shows a ride in progress on a Google map: the driver marker, a pickup or destination pin, the
 * route as a gray line with a black progress line over it, and a time and distance label. The
 * presenter pushes driver fixes into onLocationDriverUpdate. That method moves and rotates the
 * marker through updateCarLocation and picks a target point from the ride status. When the driver
 * leaves the cached path, it asks the presenter for a new route, which comes back through
 * showPolyLine and is drawn by showPath. Because the map can become ready after data has arrived,
 * onMapReady replays the stored route and markers. The camera follows the markers until a user
 * gesture locks it; the myPosition button releases it. Totals and positions are kept across
 * activity recreation.
 */
package com.galnodor.ui.ride.rideinprogress

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.maps.android.PolyUtil
import com.mobapps.client.carvip.R
import com.galnodor.data.RideStatusRefs
import com.galnodor.data.VehicleInfo
import com.galnodor.data.mode.Category
import com.galnodor.models.Ride
import com.galnodor.ui.BaseActivity
import com.galnodor.util.AppUtils
import com.galnodor.utils.MarkerAnimator
import com.galnodor.utils.MarkerBuilder
import com.parse.ParseGeoPoint

open class RideInProgressActivity : BaseActivity(), OnMapReadyCallback, RideInProgressViewable, GoogleMap.OnCameraMoveStartedListener {

    /**
     * True while a route request is pending. It is set only when a request is actually sent and
     * cleared in showPolyLine, so at most one request is in flight.
     */
    private var polylineIsUpdate = false
    /**
     * Set by a user gesture in onCameraMoveStarted. It makes updateCamera do nothing until the
     * myPosition button clears it.
     */
    private var mapIsScrollable = false
    @JvmField val presenter = RideInProgressPresenter(this)
    @JvmField protected var map: GoogleMap? = null
    @JvmField protected var mapLoaded = false
    /**
     * Holds the first driver fix, then the marker's position before each animation step. It is
     * also saved in the instance state and lets onMapReady draw the icons for a known driver.
     */
    @JvmField protected var oldDriverPosition: ParseGeoPoint? = null
    @JvmField protected var nextDriverPosition: ParseGeoPoint? = null
    /**
     * Full remaining route in gray; progressPolyline is the black line that showPath grows over
     * it.
     */
    @JvmField protected var routePolyline: Polyline? = null
    @JvmField protected var progressPolyline: Polyline? = null
    @JvmField protected var userPosition: ParseGeoPoint? = null
    @JvmField protected var mMoto: Marker? = null
    @JvmField protected var mPassageiro: Marker? = null
    @JvmField protected var vehicleColor: String? = null
    @JvmField protected var corrida: Ride? = null
    @JvmField protected var service: VehicleInfo? = null
    @JvmField protected var mapFragment: SupportMapFragment? = null
    @JvmField protected var category: Category? = null
    /**
     * Route still ahead of the driver. It is trimmed as the driver advances; setting it to null
     * makes the next driver update request a fresh route.
     */
    @JvmField protected var polyLineList: ArrayList<LatLng>? = null
    /**
     * Counts the routes received. Re-requests caused by the driver leaving the path stop once this
     * reaches 200.
     */
    @JvmField protected var totalDirections = 0
    @JvmField protected var textDistanceCar: String? = null
    @JvmField protected var textTimeCar: String? = null
    /**
     * Total time in seconds, and with distanceCar the total distance in metres, of the last route
     * received; calculateTimeToOrigin scales its estimate by the ratio of the two.
     */
    @JvmField protected var secondsDriverToDestiny = 0
    @JvmField protected var distanceCar = 0
    /**
     * Created once, on the first driver update after the passenger is picked up.
     */
    private var destinyMarker: Marker? = null

    fun initViews() {
        findViewById<ImageView>(R.id.toggleExpansive).setOnClickListener {
            Log.d(TAG, " toggleExpansive.setOnClickListener :")
            findViewById<RelativeLayout>(R.id.slide)?.let { slideContainer ->
                val translation = if (!expansiveIsClick) {
                    findViewById<ImageView>(R.id.toggleExpansive).setImageResource(R.drawable.ic_arrow_drop_up_24)
                    slideContainer
                            .height.toFloat() * 2f / 3f
                } else {
                    findViewById<ImageView>(R.id.toggleExpansive).setImageResource(R.drawable.spinner_arrow_24dp)
                    0f
                }
                slideContainer.animate().setDuration(1000).translationY(translation)
                expansiveIsClick = !expansiveIsClick
            }
        }

        findViewById<FloatingActionButton>(R.id.myPosition).setOnClickListener {
            // Releases the gesture lock so that updateCamera refits the view to the markers.
            mapIsScrollable = false
            updateCamera()
        }
    }

    private var expansiveIsClick = false

    /**
     * The route or driver position may have arrived before the map did, so this replays the stored
     * route and builds the markers when a driver position is known but no marker exists yet.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        Log.d(TAG, "onMapReady")
        map = googleMap
        mapLoaded = true
        // setMapStyle returns false when the raw style JSON cannot be parsed; the map then keeps
        // its default style.
        if (map?.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_maps)) == false)
            Log.e("MapsActivityRaw", "Style parsing failed.")
        map!!.setOnCameraMoveStartedListener(this)

        if (polyLineList != null && polyLineList!!.size > 0) {
            showPolyLine(polyLineList, textTimeCar, textDistanceCar, distanceCar, secondsDriverToDestiny)
        }

        oldDriverPosition?.let { if (mMoto == null) setupIconsMap(it) }
    }

    /**
     * Rebuilds the markers from scratch: the polylines are hidden, then map.clear() removes every
     * overlay. The driver marker is placed at the given position, the passenger pin is added only
     * while the driver is heading to pickup, and the camera is refitted at the end.
     */
    protected fun setupIconsMap(positionDriver: ParseGeoPoint) {

        Log.d(TAG, "setupIconsMap:")

        map?.let { mMap ->
            if (routePolyline != null) routePolyline!!.isVisible = false
            if (progressPolyline != null) progressPolyline!!.isVisible = false

            mMap.clear()
            mMap.uiSettings.isZoomControlsEnabled = false

            if ("sampleclient".equals("flow", true)) {
                mMoto = mMap.addMarker(
                        MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.car_race))
                                .position(LatLng(positionDriver.latitude, positionDriver.longitude))
                                .flat(true))
            } else {

                // When no icon can be resolved, no driver marker is created and mMoto stays null.
                getMarkerIcon()?.let {
                    mMoto = mMap.addMarker(
                            MarkerOptions()
                                    .icon(it)
                                    .position(LatLng(positionDriver.latitude, positionDriver.longitude))
                                    .flat(true))
                }

            }

            mobAppsApplication.dataManager.raceStatus?.let {
                if (it.equals(RideStatusRefs.ACCEPTED, true) || it.equals(RideStatusRefs.DRIVER_ARRIVED, true)) {
                    // Without a known user position, the ride's origin is used as the pickup
                    // point.
                    if (userPosition == null) userPosition = corrida?.origin
                    userPosition?.let { position ->
                        mPassageiro = mMap.addMarker(MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_local))
                                .position(LatLng(position.latitude, position.longitude)))
                    }
                }
            }

            updateCamera()
        }

    }

    /**
     * Picks the icon in priority order: the vehicle image from the service, when the config allows
     * overriding it and the image is not empty; then a coloured car or motorcycle drawable; then
     * the category's icon. A failure while decoding falls through to the category icon.
     */
    protected fun getMarkerIcon(): BitmapDescriptor? {
        try {
            Log.d(TAG, "isOverwriteVehicleIcon:${mobAppsApplication.config.isOverwriteVehicleIcon}")

            if (mobAppsApplication.config.isOverwriteVehicleIcon && service != null && service?.vehicleImage != "")
                return BitmapDescriptorFactory.fromBitmap(AppUtils.decodeBitmap(service?.vehicleImage))
            if (vehicleColor != null && vehicleColor?.isNotEmpty()!!)
                return MarkerAnimator.createIcon(this, getResourceCarByColor(vehicleColor!!))

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Fallback: the category's own icon, if any
        return category?.let { BitmapDescriptorFactory.fromResource(it.markerIcon) }
    }

    private fun getResourceCarByColor(color: String): Int {
        Log.d(TAG, "getResourceCarByColor: color:$color")
        // Builds a drawable name from the vehicle kind and the colour, so a car with colour "Red"
        // looks up ic_map_car_red. getIdentifier returns 0 when no such drawable exists.
        var resource = resources.getIdentifier("ic_map_${if (service?.isCar == true) "car_" else "motorcycle_"}${color.lowercase()}",
                "drawable",
                packageName)
        if (resource == 0) resource = if (service?.isCar == true) R.drawable.car_race else R.drawable.mark_moto

        return resource
    }

    override fun onLocationDriverUpdate(lat: Double, lng: Double, rotation: Double) {
        Log.d(TAG, "onLocationDriverUpdate: lat:$lat lng:$lng")

        updateCarLocation(lat, lng, rotation)

        // The target is the passenger's position before pickup and the ride destination after it.
        // When neither applies, the target is null, which blocks route requests and gives a zero
        // distance.
        val point: ParseGeoPoint? = when {
            mobAppsApplication.dataManager.raceStatus.equals(RideStatusRefs.ACCEPTED, true) || mobAppsApplication.dataManager.raceStatus.equals(RideStatusRefs.DRIVER_ARRIVED, true) -> userPosition
            corrida?.destination != null -> {
                if (destinyMarker == null) {
                    // The cached route led to the pickup point; clearing it makes the branch below
                    // request a route to the destination.
                    polyLineList = null
                    map?.let {
                        destinyMarker = it.addMarker(MarkerBuilder(this).position(LatLng(corrida!!.destination!!.latitude,
                                corrida!!.destination!!.longitude))
                                .title(corrida!!.destinationAddress ?: "")
                                .icon(R.drawable.ic_destiny_24dp)
                                .build())
                    }
                }
                corrida!!.destination
            }
            else -> null
        }

        if (!mobAppsApplication.config.isCardEnabled) {
            polyLineList?.let {
                // Geodesic test with a tolerance of 100 m between the driver fix and the cached
                // route.
                val valid = PolyUtil.isLocationOnPath(LatLng(lat, lng), it, true, 100.0)
                Log.d(TAG, "Poly valid:$valid polylineIsUpdate:$polylineIsUpdate")
                // A new route is requested only when the driver is off the path, no request is
                // pending and fewer than 200 routes have been received. Otherwise, polylines
                // hidden by setupIconsMap are drawn again.
                if (!valid && !polylineIsUpdate && totalDirections < 200) {
                    Log.d(TAG, "Request new PolyLine")
                    polylineIsUpdate = point != null
                    if (point != null) presenter.requestPolyLine(lat, lng, point.latitude, point.longitude)
                } else {
                    if (routePolyline != null && !routePolyline!!.isVisible) showPath(polyLineList)
                    else if (progressPolyline != null && !progressPolyline!!.isVisible) showPath(polyLineList)
                }
            } ?: run {
                // No route is cached yet, so one is requested unless a request is already pending.
                if (!polylineIsUpdate) {
                    polylineIsUpdate = point != null
                    if (point != null) presenter.requestPolyLine(lat, lng, point.latitude, point.longitude)
                }
            }
        }

        // Straight-line distance to the target. With no target it is 0, which gives the label "0
        // mins | 0 km".
        val distanceInKm: Double = point?.distanceInKilometersTo(ParseGeoPoint(lat, lng)) ?: 0.0
        Log.d(TAG, "distance to position point:$distanceInKm")

        (distanceInKm * 1000).let { distanceInMetters ->
            findViewById<TextView>(R.id.timeEstimated)?.text = "${calculateTimeToOrigin(distanceInMetters)} | ${formatDistanceToString(distanceInMetters)}"
        }

    }

    /**
     * Stores the fix, creates the driver marker at the route's first point if it does not exist
     * yet, and then snaps the marker to the first route point lying within 50 m of the fix. The
     * route is trimmed to start there. For example, with 20 points and a match at index 7, the
     * route keeps points 7 to 19, and both polylines are updated. If no point matches, index 0 is
     * used and nothing is trimmed.
     */
    private fun updateCarLocation(lat: Double, lng: Double, rotation: Double) {
        nextDriverPosition = ParseGeoPoint(lat, lng)

        if (mMoto == null) {
            polyLineList?.firstOrNull()?.let {
                setupIconsMap(ParseGeoPoint(it.latitude, it.longitude))
            }

            mMoto?.setAnchor(.5f, .5f)
            mMoto?.rotation = rotation.toFloat()

        }

        if (oldDriverPosition == null) {
            oldDriverPosition = ParseGeoPoint(lat, lng)
        } else {
            // A segment from a point to itself turns the path test into a 50 m radius check around
            // that single point.
            val matchedPointIndex = polyLineList?.indexOfFirst { PolyUtil.isLocationOnPath(LatLng(lat, lng), listOf(it, it), true, 50.0) }
                    ?.takeIf { it != -1 } ?: 0

            // Drop the part of the route the driver has already passed
            val newPolyline: ArrayList<LatLng>? = polyLineList?.let { line ->
                mMoto?.takeIf { line.isNotEmpty() }?.let { animatedCar ->
                    animatedCar.setAnchor(.5f, .5f)
                    animatedCar.rotation = rotation.toFloat()
                    // The animation starts from the marker's current on-screen position, which is
                    // recorded as the old position.
                    oldDriverPosition = ParseGeoPoint(animatedCar.position.latitude, animatedCar.position.longitude)
                    MarkerAnimator.animateMarker(animatedCar, LatLng(line[matchedPointIndex].latitude, line[matchedPointIndex].longitude))
                }
                if (matchedPointIndex > 0) ArrayList(line.slice(matchedPointIndex until line.size)) else line
            }

            polyLineList = newPolyline
            progressPolyline?.points = polyLineList
            routePolyline?.points = polyLineList
        }

        // Runs after each fix, so the camera follows the driver unless the user has moved the map.
        updateCamera()


    }

    /**
     * Presenter callback for a new route. It stores the totals, then sets the label from the given
     * texts, or, when one of them is missing, computes it from the distance. Because that distance
     * equals distanceCar, the ratio yields the full route time: 6000 m and 600 s give "10 mins | 6
     * km". It then stores and draws the route and clears the pending flag.
     */
    override fun showPolyLine(polyLine: ArrayList<LatLng>?, timeValue: String?, distanceValue: String?, distance: Int?, time: Int?) {
        Log.d(TAG, "showPolyLine : $time | $distance")

        distanceCar = distance ?: 0
        secondsDriverToDestiny = time ?: 0

        val result = if (timeValue != null && distanceValue != null) {
            textTimeCar = timeValue
            textDistanceCar = distanceValue
            "$timeValue | $distanceValue"
        } else "${calculateTimeToOrigin(distance?.toDouble())} | ${formatDistanceToString(distance?.toDouble())}"

        findViewById<TextView>(R.id.timeEstimated)?.text = result

        totalDirections++
        polyLineList = polyLine
        showPath(polyLine)
        polylineIsUpdate = false
    }

    /**
     * Fits the camera to the whole route with padding of 25% of the smaller screen side, and
     * replaces the gray line and the empty black line. It then animates the black line over the
     * gray one. An empty list only removes both lines.
     */
    private fun showPath(polyLineList: ArrayList<LatLng>?) {
        polyLineList?.let { list ->
            if (list.isNotEmpty()) {
                val builder = LatLngBounds.builder()
                for (latLng in polyLineList) {
                    builder.include(latLng)
                }
                val width = resources.displayMetrics.widthPixels
                val height = resources.displayMetrics.heightPixels
                val padding = (Math.min(width, height) * 0.25).toInt()
                val cu = CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, padding)
                map?.animateCamera(cu)

                val routeOptions = PolylineOptions().apply {
                    color(Color.GRAY)
                    width(5f)
                    addAll(polyLineList)
                }
                routePolyline?.remove()
                routePolyline = map?.addPolyline(routeOptions)

                val progressOptions = PolylineOptions().apply {
                    color(Color.BLACK)
                    width(5f)
                }

                progressPolyline?.remove()
                progressPolyline = map?.addPolyline(progressOptions)
                mPassageiro?.setAnchor(0.5f, .5f)
                destinyMarker?.setAnchor(0.5f, .5f)

                MarkerAnimator.createAnimator().apply {
                    addUpdateListener { valueAnimator ->
                        val percentValue = (valueAnimator.animatedValue as Int).toFloat()
                        // The animated value is read as a percentage of the gray line's points: at
                        // 50 with 40 points, the black line shows the first 20.
                        val index = routePolyline?.points?.size?.let { (it * percentValue / 100.0f).toInt() } ?: 0

                        progressPolyline?.points = routePolyline?.points?.subList(0, index)
                    }
                    start()
                }

            } else {
                routePolyline?.remove()
                progressPolyline?.remove()
            }
        }
    }

    /**
     * Does nothing while the user has moved the map or before the map view has a size. Otherwise
     * it fits the passenger, destination and driver markers that exist.
     */
    open fun updateCamera() {
        if (mapFragment?.view != null && !mapIsScrollable) {
            if (mapFragment != null && mapFragment!!.view != null && mapFragment!!.view!!.width == 0) {
                return
            }
            if (mapFragment != null && mapFragment!!.view != null && mapFragment!!.view!!.height == 0) {
                return
            }
            val builder = LatLngBounds.builder()
            if (mPassageiro != null) builder.include(mPassageiro!!.position)
            if (destinyMarker != null) builder.include(destinyMarker!!.position)
            if (mMoto != null) builder.include(mMoto!!.position)
            val width = resources.displayMetrics.widthPixels
            val height = resources.displayMetrics.heightPixels
            val padding = (Math.min(width, height) * 0.25).toInt() // offset from edges of the map: 25% of the smaller screen side
            val cu = CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, padding)

            // Jumps without animation, unlike the animated fit in showPath, because it runs on
            // every driver fix.
            map?.moveCamera(cu)
        }
    }

    /**
     * Converts metres to whole kilometres, so 2400 m gives "2 km". A comma from a locale's decimal
     * separator is replaced with a dot.
     */
    protected fun formatDistanceToString(distance: Double?): String? {
        val distanceFormatted = (distance ?: 0.0) / 1000.0
        Log.d(TAG, "formatDistanceToString:$distanceFormatted")
        val distanceNewFormatted = "%.0f".format(distanceFormatted).replace(",", ".")
        return "$distanceNewFormatted km"
    }

    protected fun calculateTimeToOrigin(distance: Double?): String? {
        Log.d(TAG, "calculateTimeToOrigin distance:$distance  secondsDriverToDestiny:$secondsDriverToDestiny distanceCar:$distanceCar")
        val distanceFormatted = distance ?: 0.0
        // Scales the route's total time by the share of distance left. Example: 3000 m left on a
        // 6000 m route timed at 600 s gives 300 s, shown as "5 mins". Without a route distance
        // (distanceCar 0) the result is NaN or infinite, which is shown as 0.
        val result = (distanceFormatted * secondsDriverToDestiny / distanceCar) / 60.0
        Log.d(TAG, "calculateTimeToOrigin result:$result")

        return "${"%.0f".format(if (result.isNaN() || result.isInfinite()) {
            0.0
        } else {
            result
        })} mins"
    }

    /**
     * Only touch gestures lock the camera; moves started by the app or by the API leave it free.
     */
    override fun onCameraMoveStarted(reason: Int) {
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            mapIsScrollable = true
        }
    }


    /**
     * Saves the route totals and the driver and user positions so that the estimates and markers
     * can be rebuilt after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {

        outState.putInt("secondsDriverToDestiny", secondsDriverToDestiny)
        outState.putInt("distanceCar", distanceCar)

        oldDriverPosition?.let {
            outState.putDouble("driverLat", it.latitude)
            outState.putDouble("driverLng", it.longitude)
        }

        userPosition?.let {
            outState.putDouble("userLat", it.latitude)
            outState.putDouble("userLng", it.longitude)
        }

        super.onSaveInstanceState(outState)

    }


    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        secondsDriverToDestiny = savedInstanceState.getInt("secondsDriverToDestiny", 0)
        distanceCar = savedInstanceState.getInt("distanceCar", 0)

        if (savedInstanceState.containsKey("polyLineList") && savedInstanceState.getString("polyLineList") != null)
            savedInstanceState.getString("polyLineList")?.let { if (it.isNotEmpty()) polyLineList = ArrayList(PolyUtil.decode(savedInstanceState.getString("polyLineList"))) }


        // Once the saved totals are restored, the computed fallback again shows the full route
        // time, for example "10 mins | 6 km" for 6000 m timed at 600 s.
        findViewById<TextView>(R.id.timeEstimated)?.text = if (textTimeCar != null && textDistanceCar != null) "$textTimeCar | $textDistanceCar"
        else {
            "${calculateTimeToOrigin(distanceCar.toDouble())} | ${formatDistanceToString(distanceCar.toDouble())}"
        }

        // A position is restored only when both coordinates were saved.
        if (savedInstanceState.containsKey("driverLat") && savedInstanceState.containsKey("driverLng"))
            oldDriverPosition = ParseGeoPoint(savedInstanceState.getDouble("driverLat"), savedInstanceState.getDouble("driverLng"))

        if (savedInstanceState.containsKey("userLat") && savedInstanceState.containsKey("userLng"))
            userPosition = ParseGeoPoint(savedInstanceState.getDouble("userLat"), savedInstanceState.getDouble("userLng"))

    }


    companion object {
        const val TAG = "RideInProgressActivity"
    }
}
