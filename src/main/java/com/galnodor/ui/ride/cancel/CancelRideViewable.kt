/*
 * Callbacks the presenter uses to reply to the cancel screen.
 */
package com.galnodor.ui.ride.cancel

interface CancelRideViewable {

    fun showMessage(messageCode: Int)
    fun showMainActivity()

}
