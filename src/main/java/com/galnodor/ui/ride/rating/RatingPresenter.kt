/*
 * Runs the rating screen for one ride. requestRideData loads the ride from Parse, then setRating
 * and saveRating store a rating object linked to that ride and can add the ride's driver to the
 * client's black list. saveRating writes only when the ride field has been set, so requestRideData
 * must run first. Parse calls run in launched coroutines, and view updates go back through
 * runOnMain.
 */
package com.galnodor.ui.ride.rating

import com.mobapps.client.carvip.R
import com.galnodor.models.Ride
import com.galnodor.util.ParseKeys
import com.galnodor.utils.runOnMain
import com.galnodor.core.Analytics
import com.galnodor.core.Presenter
import com.galnodor.data.PreferenceManager
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import kotlinx.coroutines.launch

class RatingPresenter(
        private val view: RatingViewable,
        private val sessionManager: PreferenceManager
) : Presenter() {
    /**
     * Set by requestRideData. If the lookup fails, this is a data-less pointer holding only the
     * id, so the fetch in saveRating can still try to load it.
     */
    private lateinit var ride: Ride
    private lateinit var ratingObj: ParseObject

    init {
        Analytics.AnalyticsTracker.logEvent("rating", mapOf("status" to "start"))
    }

    fun requestRideData(idRide: String) {
        launch {
            try {
                val query = ParseQuery.getQuery(Ride::class.java)
                query.selectKeys(listOf("total"))
                // A failed lookup becomes null instead of reaching the outer catch, so the else
                // branch handles it.
                val objectReturned = try { query.get(idRide) } catch (e: ParseException) { null }
                if (objectReturned != null) {
                    ride = objectReturned
                    runOnMain { view.showRide(ride) }
                } else {
                    ride = ParseObject.createWithoutData(ParseKeys.RIDE_CLASS, idRide) as Ride
                    runOnMain { view.showLoadError() }
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
    }

    fun setRating(ratingDriver: Float, comments: String, ratingMotorcycle: Float, ratingHelmet: Float, blackList: Boolean) {
        // The flag lives in sessionManager and is set the first time. Example: the first call with
        // 5 shows the black-list dialog and saves nothing. Every later call goes straight to
        // saveRating. A rating of exactly 4 fails the check and saves directly.
        if (!sessionManager.isHighRatingHandled() && ratingDriver > 4) {
            sessionManager.setHighRatingHandled(true)
            view.showBlackListDialog()
        } else {
            saveRating(ratingDriver, comments, ratingMotorcycle, ratingHelmet, blackList)
        }
    }

    fun saveRating(ratingDriver: Float, comments: String, ratingMotorcycle: Float, ratingHelmet: Float, blackList: Boolean) {
        launch {
            if (::ride.isInitialized) {
                try {
                    // requestRideData selected only total, so this reload is what makes avaliacao
                    // and taxista readable below.
                    ride.fetch<Ride>()
                    val parseObject = ride.getParseObject("avaliacao")
                    // Reusing the linked rating object makes a second rating overwrite the first
                    // rather than create another.
                    ratingObj = parseObject ?: ParseObject.create(ParseKeys.RATING_CLASS)
                    var hasRating = false
                    if (comments.isNotBlank()) {
                        ratingObj.put(ParseKeys.COMMENTS_KEY, comments)
                        hasRating = true
                    }
                    // A value of 0 means not rated. Blank comments with both ratings at 0 leave
                    // hasRating false, and nothing is saved.
                    if (ratingDriver > 0) {
                        ratingObj.put(ParseKeys.RATING_DRIVER_KEY, ratingDriver)
                        hasRating = true
                    }
                    if (ratingMotorcycle > 0) {
                        ratingObj.put(ParseKeys.RATING_MOTORCYCLE_KEY, ratingMotorcycle)
                        // The helmet rating is stored only when the motorcycle was rated.
                        if (ratingHelmet > 0) {
                            ratingObj.put(ParseKeys.RATING_HELMET_KEY, ratingHelmet)
                        }
                        hasRating = true
                    }
                    ratingObj.put("rideId", ride.objectId)
                    if (hasRating) {
                        // The rating is saved before the ride links to it, so the ride points at a
                        // stored object.
                        ratingObj.save()
                        ride.put("avaliacao", ratingObj)
                        ride.save()
                        Analytics.AnalyticsTracker.logEvent("rating", mapOf("status" to "success_save"))
                        if (blackList) {
                            this@RatingPresenter.addDriverToBlackList()
                            // Skips the close below: addDriverToBlackList clears the current ride
                            // and closes only after its own save succeeds.
                            return@launch
                        } else {
                            ride.unpinInBackground()
                        }
                    } else {
                        ride.unpinInBackground()
                    }
                } catch (e: ParseException) {
                    e.printStackTrace()
                }

            }
            // This is also reached when the ride was never set or a Parse call failed, so the
            // screen closes even without a save.
            sessionManager.setCurrentRideService(null)
            runOnMain { view.close() }
        }
    }

    /**
     * Loads the client's black-list object by client id, or makes a pointer with that id.
     * addUnique keeps the driver id from being listed twice. If the ride has no driver, or the
     * save fails, the view stays open.
     */
    private suspend fun addDriverToBlackList() {
        val query = ParseQuery.getQuery<ParseObject>(ParseKeys.BLACK_LIST_CLASS)
        val paramObj = try { query.get(sessionManager.getClientId()) } catch (e: ParseException) { null }
                ?: ParseObject.createWithoutData(ParseKeys.BLACK_LIST_CLASS, sessionManager.getClientId())
        val parseObject = ride.getParseObject("taxista")
        if (parseObject != null) {
            paramObj.addUnique("blackList", parseObject.objectId)
            try {
                paramObj.save()
                ride.unpinInBackground()
                Analytics.AnalyticsTracker.logEvent("add_black_list", mapOf("status" to "success"))
                sessionManager.setCurrentRideService(null)
                runOnMain { view.close() }
            } catch (e: ParseException) {
                runOnMain { view.showMessage(R.string.activity_avaliar_blacklist_save_error) }
                e.printStackTrace()
            }

        }
    }
}
