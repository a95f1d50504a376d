/*
 * Listens for SMS Retriever broadcasts and passes the retrieved message text to the
 * MessageCallback supplied at construction. Nothing reaches the callback for another action, a
 * missing status or a status code other than SUCCESS.
 */
package com.galnodor.ui.account.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class SmsRetrieveReceiver(private val listener: MessageCallback) : BroadcastReceiver() {
    companion object {
        private const val TAG = "SmsBroadcastReceiver"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d(TAG, "onReceive:")
        // The safe call makes a null intent compare unequal, so it is ignored.
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent?.action) {
            val extras = intent.extras
            val status = extras?.get(SmsRetriever.EXTRA_STATUS) as Status?

            when (status?.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    // Get SMS message contents
                    val message = extras?.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String?
                    Log.d(TAG, "Received message")
                    // The message can be null if the extra is absent, so the callback must
                    // tolerate null.
                    listener.onMessage(message)

                }
            }
        }
    }

    interface MessageCallback {
        fun onMessage(message: String?)
    }

}
