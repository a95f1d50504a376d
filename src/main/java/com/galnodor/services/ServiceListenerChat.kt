/*
 * Process-wide observer of the real-time connection that turns chat events into stored messages.
 * start records the application and subscribes. onReceived filters and parses each event. deliver
 * appends the message to the stored list and broadcasts CHAT_ACTION. When the chat screen is
 * closed, it also flags unread messages and posts a notification. The two public flags are the
 * state it shares with the chat screen.
 */
package com.galnodor.services

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galnodor.MobAppsApplication
import com.galnodor.services.realtime.RealTimeService
import com.galnodor.ui.adapter.ChatMessage
import com.galnodor.ui.chat.ChatActivity
import com.galnodor.util.ParseKeys
import com.galnodor.utils.runOnMain
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mobapps.client.carvip.R
import org.json.JSONObject
import java.util.Calendar

/**
 * Receives the driver's chat messages, which come over the ride's real-time connection as
 * {"type":"chat","motorista":..,"mensagem":..,"time":..}: keeps them with the chat's messages,
 * tells an open chat screen (CHAT_ACTION) and otherwise shows a notification.
 */
object ServiceListenerChat : RealTimeService.RealTimeObserver {

    /** True while messages came in that the chat screen hasn't shown; the screen clears it. */
    @JvmField
    var processMessages = false

    /** True while the chat screen shows the messages. */
    @JvmField
    var isChatOpen = false

    /** AppNotificationManager's common channel. */
    private const val CHANNEL_ID = "MOBAPPS_com.mobapps.client.carvip"

    /**
     * Set by start, which must run before any message is delivered.
     */
    private lateinit var app: MobAppsApplication

    /** Listens on the ride's real-time connection. */
    @JvmStatic
    fun start(context: Context) {
        app = context.applicationContext as MobAppsApplication
        // Unregistering first means a repeated start leaves a single subscription.
        RealTimeService.unregisterObserver(this)
        RealTimeService.registerObserver(this)
    }

    @JvmStatic
    fun stop() {
        RealTimeService.unregisterObserver(this)
    }

    override suspend fun onReceived(routingKey: String, json: JSONObject) {
        // Every other event type on the connection is ignored here.
        if (json.optString("type") != "chat") return
        val time = Calendar.getInstance()
        // "time" is read as epoch milliseconds. A missing or non-numeric value such as "abc"
        // leaves the moment of receipt.
        json.optString("time").toLongOrNull()?.let { time.timeInMillis = it }
        val message = ChatMessage(json.optString("motorista"), json.optString("mensagem"), false, time)
        runOnMain { deliver(message) }
    }

    /**
     * A dropped connection needs no action here.
     */
    override suspend fun connectionLost() {
    }

    private fun deliver(message: ChatMessage) {
        val preferences = app.dataManager
        // An open chat holds the newest list, with the messages just sent.
        val messages: ArrayList<ChatMessage> = if (isChatOpen) ChatActivity.messages
        else Gson().fromJson(preferences.chatMessages, object : TypeToken<ArrayList<ChatMessage>>() {}.type)
            ?: ArrayList()
        // When the chat is open, this appends to the screen's own list, so the screen's list and
        // the stored copy hold the same messages.
        messages.add(message)
        // The whole list is written back as JSON on every message. When nothing was stored yet,
        // fromJson gives null and a new list starts.
        preferences.chatMessages = Gson().toJson(messages)
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(ParseKeys.CHAT_ACTION))
        // An open chat needs neither the unread flag nor a notification.
        if (!isChatOpen) {
            processMessages = true
            notify(message)
        }
    }

    private fun notify(message: ChatMessage) {
        // NEW_TASK is required to start an activity from the application context.
        val open = Intent(app, ChatActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Each chat notification is posted under the same id, so it replaces the previous one and
        // only the newest message shows. Request code 0 with FLAG_UPDATE_CURRENT reuses a single
        // PendingIntent.
        val notification = NotificationCompat.Builder(app, CHANNEL_ID)
            .setContentTitle(app.getString(R.string.chat_notification_title))
            .setContentText(message.text)
            .setSmallIcon(R.drawable.ic_notification)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(app, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
        // The chat screen cancels this id when it shows the messages.
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(R.drawable.ic_notification, notification)
    }
}
