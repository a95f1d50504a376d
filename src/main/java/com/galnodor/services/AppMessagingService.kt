/*
 * Receives Firebase pushes and hands each one to AppNotificationManager, which it initializes when
 * the service is created.
 */
package com.galnodor.services

import com.galnodor.core.AppNotificationManager
import com.galnodor.ui.notification.NotificationActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.mobapps.client.carvip.R

/**
 * The app's push service: each push goes to AppNotificationManager by what its data hold: a ride's
 * new status ("status", a StatusCorrida objectId, and "corridaId"), a forced update
 * ("versionCode", "intensity") or a message to show ("alert", and a "title" if any).
 */
class AppMessagingService : FirebaseMessagingService() {

    override fun onCreate() {
        super.onCreate()
        AppNotificationManager.initialize(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val status = data["status"]
        val rideId = data["corridaId"]
        val alert = data["alert"]
        // The first matching branch wins. A push carrying status, corridaId and alert only updates
        // the ride. A status without corridaId falls through to the later checks, and a push that
        // matches nothing is dropped.
        when {
            status != null && rideId != null -> AppNotificationManager.updateStatusRace(this, status, rideId)
            // Checked by key, so versionCode triggers the update even when its value is null; a
            // missing intensity is passed as null.
            data.containsKey("versionCode") -> AppNotificationManager.showForceUpdate(this, data["intensity"], data["versionCode"])
            // With no title, the app name is used.
            alert != null -> AppNotificationManager.showNotificationMessage(
                this, data["title"] ?: getString(R.string.app_name), alert, NotificationActivity.createIntent(this, alert)
            )
        }
    }
}
