/*
 * Screen where the client must give a reason for cancelling a ride. On create it clears the app's
 * notifications, wires the send button and passes the rideId extra to CancelRidePresenter.
 * Pressing send shows a loading overlay that blocks touches, then hands the checked radio option,
 * whether it is the "other" option, and the typed text to sendJustification. The presenter replies
 * through showMessage, which hides the overlay and shows a toast, or through showMainActivity,
 * which opens MainActivity and closes this screen. The back key does not leave the screen.
 */
package com.galnodor.ui.ride.cancel

import android.content.Context
import android.content.Intent
import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mobapps.client.carvip.R
import com.galnodor.utils.hide
import com.galnodor.utils.show
import com.galnodor.ui.main.MainActivity

class CancelRideActivity : AppCompatActivity(), CancelRideViewable {

    // The views of cancelou_activity, under their ids.
    private val btnSendJustification get() = findViewById<Button>(R.id.btnSendJustification)
    private val radioGroupCancel get() = findViewById<RadioGroup>(R.id.radioGroupCancel)
    private val editJustification get() = findViewById<EditText>(R.id.editJustification)
    private val containerLoadingCancelRace get() = findViewById<View>(R.id.containerLoadingCancelRace)

    /**
     * The presenter keeps this activity as its view, so results come back through the
     * CancelRideViewable methods below.
     */
    private val presenter: CancelRidePresenter = CancelRidePresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cancelou_activity)
        val mNotificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // cancelAll removes every notification this app has posted, not just ride notifications.
        mNotificationManager.cancelAll()

        initListeners()

        // With no rideId extra the presenter has no ride, so a valid send later ends in the
        // network error message.
        intent.getStringExtra("rideId")?.let { presenter.requestRideInfo(it) }
    }

    private fun initListeners() {
        btnSendJustification.setOnClickListener {
            // The overlay is shown before validation because both presenter replies, showMessage
            // and showMainActivity, hide it again.
            showLoading()
            // checkedRadioButtonId is -1 when nothing is checked, so radioButton is null and the
            // presenter receives a null option and false for "other".
            val radioButton = findViewById<RadioButton>(radioGroupCancel.checkedRadioButtonId)
            val isOtherOption = radioButton?.id == R.id.other_reason
            val selectedReason = radioButton?.text?.toString()
            val message = editJustification.text.toString()
            presenter.sendJustification(selectedReason, isOtherOption, message)
        }

        // The overlay starts hidden and only appears while a send is in progress.
        containerLoadingCancelRace?.apply {
            hide()
            // keep the loading overlay above the other views on older versions
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP) {
                bringToFront()
            }
        }
    }

    override fun showMessage(messageCode: Int) {
        hideLoading()
        Toast.makeText(this, messageCode, Toast.LENGTH_LONG).show()
    }

    override fun showMainActivity() {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        startActivity(intent)
        hideLoading()
        // CLEAR_TOP brings an existing MainActivity forward and clears the activities above it,
        // and finish removes this screen.
        finish()
    }

    private fun showLoading() {
        containerLoadingCancelRace?.apply {
            show()
            // window here is the activity's window, and FLAG_NOT_TOUCHABLE makes it ignore
            // touches, so the form cannot be sent twice while saving.
            window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    private fun hideLoading() {
        containerLoadingCancelRace?.apply {
            hide()
            window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }


    /**
     * super is not called, so the back key never closes the screen and only a toast asking for a
     * justification appears.
     */
    override fun onBackPressed() {
        Toast.makeText(this, R.string.activity_cancel_ride_justification_is_required_message, Toast.LENGTH_LONG).show()
    }


}
