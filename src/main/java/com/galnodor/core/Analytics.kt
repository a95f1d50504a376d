package com.galnodor.core

import com.flurry.android.FlurryAgent

/**
 * The app's event tracker (Flurry), under the names the screens call it by: Analytics.track,
 * Analytics.tracker, Analytics.instance and Analytics.AnalyticsTracker.
 */
object Analytics {

    @JvmField
    val instance = AnalyticsTracker

    @JvmField
    val tracker = AnalyticsTracker

    fun track(event: String, params: Map<String, String>, timed: Boolean? = null) =
        AnalyticsTracker.logEvent(event, params, timed)

    object AnalyticsTracker {

        @JvmStatic
        fun logEvent(event: String, params: Map<String, String>, timed: Boolean?) {
            FlurryAgent.logEvent(event, params, timed ?: false)
        }

        fun track(event: String, params: Map<String, String>, timed: Boolean? = null) = logEvent(event, params, timed)
    }
}
