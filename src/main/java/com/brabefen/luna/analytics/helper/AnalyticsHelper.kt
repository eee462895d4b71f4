package com.brabefen.luna.analytics.helper

import android.os.Bundle

/** The analytics service the app's events and user properties go to. */
interface AnalyticsHelper {
    fun logEvent(name: String, params: Bundle)

    fun setUserProperty(name: String, value: String)
}
