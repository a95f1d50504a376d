/*
 * Rates the driver of a finished ride. onCreate builds RatingPresenter and shows the motorcycle
 * and helmet bars only when the current service has a vehicle type and isn't a car. It then asks
 * the presenter for the ride named by the "idCorrida" extra. The send button calls setRating with
 * the current bar and comment values. The presenter answers through RatingViewable, possibly with
 * showBlackListDialog, whose answer goes to saveRating with the block-list flag.
 */
package com.galnodor.ui.ride.rating

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.galnodor.models.Ride
import com.galnodor.ui.BaseActivity
import com.mobapps.client.carvip.R
import java.text.NumberFormat
import java.util.Locale

/**
 * Rates the driver of a finished ride (extra "idCorrida"): the stars, a comment and, for a
 * motorcycle service, the motorcycle and the helmet; RatingPresenter saves them on the ride.
 */
class RatingActivity : BaseActivity(), RatingViewable {

    private lateinit var presenter: RatingPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentLayout(R.layout.rating_activity)
        presenter = RatingPresenter(this, mobAppsApplication.dataManager)

        // With no stored service, or one without a vehicle type, the motorcycle bars keep their
        // layout visibility; their values are still read and sent.
        val service = mobAppsApplication.dataManager.currentRideService
        if (service?.vehicleType != null && !service.isCar) {
            findViewById<View>(R.id.motorcycleRatings).visibility = View.VISIBLE
        }
        findViewById<Button>(R.id.btSendRating).setOnClickListener {
            // The last argument is the block-list choice, false on this first send; the dialog
            // sends its own choice explicitly.
            presenter.setRating(driverRating(), comments(), motorcycleRating(), helmetRating(), false)
        }
        // Without the extra, no ride is requested at all.
        intent.getStringExtra("idCorrida")?.let { presenter.requestRideData(it) }
    }

    /**
     * These helpers read the views again on each call, so the dialog's buttons send what the bars
     * show at that moment.
     */
    private fun driverRating() = findViewById<RatingBar>(R.id.ratingDriver).rating

    private fun motorcycleRating() = findViewById<RatingBar>(R.id.ratingMotorcycle).rating

    private fun helmetRating() = findViewById<RatingBar>(R.id.ratingHelmet).rating

    private fun comments() = findViewById<EditText>(R.id.editComments).text.toString()

    override fun showRide(ride: Ride) {
        // Without a total the line stays as laid out; a total of 37.9 shows as R$ 37,90 inside
        // rating_ride_total.
        ride.getNumber("total")?.let { total ->
            findViewById<TextView>(R.id.rideTotal).text =
                getString(R.string.rating_ride_total, NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(total.toDouble()))
        }
    }

    override fun showLoadError() {
        Toast.makeText(this, R.string.rating_load_error, Toast.LENGTH_LONG).show()
    }

    override fun showBlackListDialog() {
        // The dialog can't be cancelled, so the user must pick an answer; both answers save the
        // same values and differ only in the flag.
        AlertDialog.Builder(this)
            .setMessage(R.string.rating_black_list_question)
            .setPositiveButton(R.string.rating_black_list_yes) { _, _ ->
                presenter.saveRating(driverRating(), comments(), motorcycleRating(), helmetRating(), true)
            }
            .setNegativeButton(R.string.rating_black_list_no) { _, _ ->
                presenter.saveRating(driverRating(), comments(), motorcycleRating(), helmetRating(), false)
            }
            .setCancelable(false)
            .show()
    }

    override fun showMessage(messageCode: Int) {
        Toast.makeText(this, messageCode, Toast.LENGTH_LONG).show()
    }

    /** The ride is over: the app starts again from its launcher, which opens the home screen. */
    override fun close() {
        // If the package has no launch intent, nothing starts and the screen only finishes.
        packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it) }
        finish()
    }
}
