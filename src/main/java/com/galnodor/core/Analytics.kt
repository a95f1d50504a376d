/*
 * Sends app events to Flurry through a static entry point that Java code can call.
 */
package com.galnodor.core

import com.flurry.android.FlurryAgent

/**
 * The app's event tracker (Flurry).
 */
object Analytics {

    object AnalyticsTracker {

        @JvmStatic
        fun logEvent(event: String, params: Map<String, String>, timed: Boolean? = null) {
            // A null timed is logged as untimed.
            FlurryAgent.logEvent(event, params, timed ?: false)
        }
    }
}
