/*
 * Callbacks RatingPresenter uses to show the ride, report errors and messages, ask about blocking
 * the driver and close the rating screen.
 */
package com.galnodor.ui.ride.rating

import com.galnodor.models.Ride

/** The rating screen as RatingPresenter drives it. */
interface RatingViewable {

    /** The ride to rate, with its total loaded. */
    fun showRide(ride: Ride)

    fun showLoadError()

    /** Asks whether the driver goes on the client's block list; the answer goes to saveRating. */
    fun showBlackListDialog()

    fun showMessage(messageCode: Int)

    /** The rating is done: the screen closes. */
    fun close()
}
