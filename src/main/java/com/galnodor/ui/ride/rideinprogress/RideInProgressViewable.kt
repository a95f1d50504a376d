package com.galnodor.ui.ride.rideinprogress

import com.google.android.gms.maps.model.LatLng

/** The ride-in-progress screen as its presenter drives it. */
interface RideInProgressViewable {

    /** A position the driver's app sent over the real-time connection. */
    fun onLocationDriverUpdate(lat: Double, lng: Double, rotation: Double)

    /** A route from getPolyline: its points, its texts and its distance (m) and time (s). */
    fun showPolyLine(polyLine: ArrayList<LatLng>?, timeValue: String?, distanceValue: String?, distance: Int?, time: Int?)
}
