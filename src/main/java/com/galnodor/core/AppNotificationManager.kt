/*
 * Turns ride status events and push messages into system notifications on two channels, local
 * broadcasts and activity launches. initialize must run first so that the channels exist on
 * Android 8 and later. The main entry is updateStatusRace: it reads the stored ride id and status
 * from the application's data manager, saves the new status and sends control to one private
 * handler per status. The shared driver field is set there and read when arrival and boarding
 * texts are built. Every post goes through notify with a fixed id, so each kind of notification
 * replaces its own previous one.
 */
package com.galnodor.core

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mobapps.client.carvip.R
import com.galnodor.MobAppsApplication
import com.galnodor.util.ParseKeys
import com.galnodor.data.Record as Driver
import com.galnodor.data.RideStatusRefs
import com.galnodor.data.mode.Category
import com.galnodor.data.mode.DeliveryMode
import com.galnodor.ui.ride.ConfirmarActivity
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida

@SuppressLint("UnspecifiedImmutableFlag")
object AppNotificationManager {

    private const val TAG = "AppNotificationManager"
    private const val COMMON_CHANNEL_ID = "MOBAPPS_com.mobapps.client.carvip"
    private const val RIDE_CHANNEL_ID = "RIDE_CHANNEL_IDcom.mobapps.client.carvip"
    private const val RIDE_ACCEPT_NOTIFICATION_ID = 342


    /**
     * Every updateStatusRace call overwrites this, possibly with null. showNotificationArrived
     * then puts placeholders in it when it is null, so what it holds depends on the order of
     * calls.
     */
    private var driver: Driver? = null


    /**
     * Below API 26 no channel is created and the builder's channel id is not used. Creating a
     * channel that already exists does not reset its settings, so repeated calls do no harm. The
     * ride channel's high importance allows heads-up display.
     */
    fun initialize(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "initialize: creating channel")
            val manager = context.getSystemService(NotificationManager::class.java)
            val channel = NotificationChannel(
                COMMON_CHANNEL_ID,
                "push_service",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            channel.lightColor = Color.BLUE

            manager?.createNotificationChannel(channel)

            val rideChannel = NotificationChannel(
                RIDE_CHANNEL_ID,
                "ride_channel",
                NotificationManager.IMPORTANCE_HIGH
            )
            rideChannel.enableLights(true)
            rideChannel.enableVibration(true)
            rideChannel.lightColor = Color.BLUE

            manager?.createNotificationChannel(rideChannel)
        }

    }

    fun showNotificationMessage(context: Context, title: String, message: String, intent: Intent) {

        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent that matches
        // this intent. Only the newest one then carries the current extras.
        val resultIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        val notificationBuilder = NotificationCompat.Builder(context, COMMON_CHANNEL_ID)
                .setContentIntent(resultIntent)
                .setContentTitle(context.getString(R.string.app_name))
                .setTicker(title)
                .setContentText(message)
                .setContentIntent(resultIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_notification)
        // Fixed id 320 means a new message replaces the previous general message instead of
        // stacking.
        notify(context, notificationBuilder.build(), 320)

    }

    fun showForceUpdate(context: Context, intensity: String?, versionCode: String?) {
        // isNotEmpty is false for both null and "", so an absent version code changes nothing and
        // sends no broadcast.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(versionCode)) {
            // The elvis return only covers a null application context; a context of another type
            // would fail the cast.
            val application = context.applicationContext as MobAppsApplication? ?: return
            application.dataManager.forceUpdateVersionCode = versionCode
            application.dataManager.updateMode = intensity
            // Receivers get no payload; they read the version and mode just stored in the data
            // manager.
            LocalBroadcastManager.getInstance(application).sendBroadcast(Intent(ParseKeys.ACTION_FORCE_UPDATE))
        }
    }

    private fun showNotificationArrived(context: Context, message: String) {
        // Without a driver from the data manager, placeholder alias, model and plate are stored so
        // later reads have values.
        if (driver == null) {
            driver = Driver().apply {
                setAlias("")
                setModelo("Indisponível")
                setPlaca("Indisponível")
            }
        }

        val resultPendingIntent =
            PendingIntent.getActivity(
                context,
                0,
                TrafficCorrida.createIntent(context),
                PendingIntent.FLAG_CANCEL_CURRENT
            )


        val mBuilder = NotificationCompat.Builder(context, COMMON_CHANNEL_ID)
                .setContentIntent(resultPendingIntent)
                .setContentTitle(context.getString(R.string.app_name))
            .setTicker("com.mobapps.client.carvip")
                .setContentText(message)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setColor(ContextCompat.getColor(context, R.color.primary))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.car_ic_notification)

        // Arrival and boarding messages share id 244, so each one replaces the other.
        notify(context, mBuilder.build(), 244)

    }

    fun updateStatusRace(context: Context, status: String, rideId: String) {
        Log.d(TAG, "updateStatusRace - RideId:${rideId} Status:${status}")
        val application = context.applicationContext as MobAppsApplication? ?: return
        val corridaIdStored = application.dataManager.raceId
        val statusIdStored = application.dataManager.raceStatus
        // The driver is refreshed before the status check, so even ignored events replace it.
        driver = application.dataManager.getDriver(rideId)

        // Only react to a new status of the ride that is currently stored
        if ((statusIdStored != status || corridaIdStored != rideId) && corridaIdStored.equals(rideId)) {
            // The status is saved before dispatch, so a second delivery of the same status fails
            // the check above and runs no handler twice.
            application.dataManager.raceStatus = status
            if (status == RideStatusRefs.DRIVER_ARRIVED) {
                driverOnSite(context)
            } else if (status == RideStatusRefs.CANCELED_BY_DRIVER) {
                rideCancelByDriver(context)
            } else if (status == RideStatusRefs.FINISHED) {
                rideFinished(context)
            } else if (status == RideStatusRefs.ACCEPTED) {
                // ACCEPTED only acts while a search is running; otherwise the status is stored and
                // nothing else happens.
                if (application.dataManager.isSearchingRace) rideAccept(context, application, rideId)
            } else if (status.equals(RideStatusRefs.IN_PROGRESS, ignoreCase = true)) {
                passengerEmbarked(context, application, rideId)
            }
        }
    }

    private fun driverOnSite(context: Context) {
        // An open ride screen is told through a local broadcast; otherwise it is started with
        // extras that say the driver has arrived.
        if (TrafficCorrida.isActive) {
            val sendMessage = Intent(ParseKeys.ACTION_DRIVER_ON_SITE)
            LocalBroadcastManager.getInstance(context).sendBroadcast(sendMessage)
        } else {
            val intent = Intent(context, TrafficCorrida::class.java)
            // NEW_TASK is required to start an activity from a non-activity context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra(ParseKeys.EXTRA_OPEN_RIDE, true)
            intent.putExtra(ParseKeys.EXTRA_DRIVER_ARRIVED, true)
            context.startActivity(intent)
        }
    }

    private fun rideCancelByDriver(context: Context) {
        val sendMessage = Intent(ParseKeys.ACTION_RIDE_CANCELED_BY_DRIVER)
        LocalBroadcastManager.getInstance(context).sendBroadcast(sendMessage)
    }

    private fun rideFinished(context: Context) {
        val sendMessage = Intent(ParseKeys.ACTION_RIDE_FINISHED)
        sendMessage.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        LocalBroadcastManager.getInstance(context).sendBroadcast(sendMessage)
    }

    private fun rideAccept(context: Context, application: MobAppsApplication, rideId: String) {
        Log.d(TAG, "rideAccept:  isForeground:" + MobAppsApplication.isForeground)
        val category = application.config.serviceMode
        // These flags end the search state, so later ACCEPTED events for this ride are not
        // dispatched here again.
        application.dataManager.isMeetingRequest = true
        application.dataManager.isSearchingRace = false
        application.dataManager.raceStatus = RideStatusRefs.ACCEPTED
        if (MobAppsApplication.isForeground) {
            val titleRote = context.getString(R.string.handler_notification_accepted, category.getMultiString(R.array.category_driver))
            showNotificationArrived(context, titleRote)
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("racingAccepted"))
        } else {
            val manufacturer = Build.MANUFACTURER
            // In the background, Xiaomi devices and Android 10+ get a full-screen notification
            // instead of a direct activity start. Android 10 restricts starting activities from
            // the background.
            if (manufacturer.equals("xiaomi", ignoreCase = true) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                showNotification(context, "racingAccepted", category)
            } else {
                application.startActivity(ConfirmarActivity.newIntent(context, "racingAccepted"))
            }
        }
    }

    private fun showNotification(context: Context, flag: String, category: Category) {
        Log.d(TAG, "showRideAcceptNotification:")

        // FLAG_UPDATE_CURRENT keeps the existing PendingIntent but replaces its extras with the
        // new flag.
        val resultPendingIntent = PendingIntent.getActivity(context, 0, ConfirmarActivity.newIntent(context, flag), PendingIntent.FLAG_UPDATE_CURRENT )


        val builder = NotificationCompat.Builder(context, RIDE_CHANNEL_ID)
                .setSmallIcon(category.getNotificationIcon())
                .setContentTitle(context.getString(R.string.handler_notification_action_ride_accept))
                .setContentText(context.getString(R.string.handler_notification_accepted, category.getMultiString(R.array.category_driver)))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_CALL)
                .setFullScreenIntent(resultPendingIntent, true)

        builder.setAllowSystemGeneratedContextualActions( false )

        builder.setAutoCancel(true)
                .setVibrate(longArrayOf(0, 250, 500, 1000, 100, 100, 100))
                .addAction(R.drawable.ic_view_list, context.getString(R.string.handler_notification_action_see), resultPendingIntent)

        val notification = builder.build()
        notify(context, notification, RIDE_ACCEPT_NOTIFICATION_ID)

    }

    private fun passengerEmbarked(
        context: Context,
        application: MobAppsApplication,
        rideId: String
    ) {
        // When the ride screen is not active, boarding produces no broadcast or notification; the
        // status is already stored.
        if (TrafficCorrida.isActive) {
            val sendMessage = Intent(ParseKeys.ACTION_PASSENGER_EMBARKED)
            LocalBroadcastManager.getInstance(context).sendBroadcast(sendMessage)
            val category = application.config.serviceMode
            // Delivery modes get the broadcast but no driver notification.
            if (category !is DeliveryMode) {
                // Without a stored driver, the placeholder values of showNotificationArrived are used.
                val message = context.getString(
                    R.string.handler_notification_message,
                    category.getMultiString(R.array.category_driver), driver?.alias ?: "", driver?.modelo ?: "Indisponível", driver?.placa ?: "Indisponível"
                )
                showNotificationArrived(context, message)
            }
        }
    }


    private fun notify(context: Context, notification: Notification, notificationId: Int) {
        // All three notification ids pass through here; posting with an id that is already shown
        // updates that notification.
        val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.notify(notificationId, notification)

    }
}
