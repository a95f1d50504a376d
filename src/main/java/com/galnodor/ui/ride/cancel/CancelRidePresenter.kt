/*
 * Checks the cancellation reason and stores it on the ride in Parse. requestRideInfo must run
 * first to set the ride. sendJustification rejects bad input right away on the caller's thread.
 * Otherwise it writes the reason and the client-cancelled status and saves in a launched
 * coroutine, posting the result back with runOnMain.
 */
package com.galnodor.ui.ride.cancel

import com.mobapps.client.carvip.R
import com.galnodor.utils.runOnMain
import com.galnodor.core.Presenter
import com.galnodor.data.RideStatusRefs
import com.parse.ParseException
import com.parse.ParseObject
import kotlinx.coroutines.launch

class CancelRidePresenter(private val view: CancelRideViewable) : Presenter() {

    private var ride: ParseObject? = null

    fun requestRideInfo(idRide: String) {
        // createWithoutData only builds a reference that holds the objectId, with no fetch, so
        // save sends just the fields put on it.
        ride = ParseObject.createWithoutData("Corrida", idRide)
    }

    fun sendJustification(option: String?, otherOption: Boolean, justificationMessage: String) {

        when {
            (otherOption && justificationMessage.isBlank()) -> {
                view.showMessage(R.string.canceled_fill_in_justification)
                return
            }
            !otherOption && (option == null || option.isBlank()) -> {
                view.showMessage(R.string.canceled_select_an_option)
                return
            }
            else -> {
                option?.let { optionString ->
                    val reason = if(justificationMessage.isBlank() || !otherOption) optionString else justificationMessage
                    launch {
                        try {
                            ride?.apply {
                                put("justificativa_cancelamento", reason)
                                put("status", RideStatusRefs.getCanceledByClientStatus())
                                // save blocks until the server answers and throws ParseException
                                // on failure, which the catch below turns into the network error
                                // message.
                                save()
                                runOnMain { view.showMainActivity() }
                            } ?: runOnMain { view.showMessage(R.string.activity_cancel_ride_network_error_message) }
                        } catch (e: ParseException) {
                            runOnMain { view.showMessage(R.string.activity_cancel_ride_network_error_message) }
                        }
                    }
                } ?: run {
                    view.showMessage(R.string.canceled_select_an_option)
                    return
                }
            }
        }

    }
}
