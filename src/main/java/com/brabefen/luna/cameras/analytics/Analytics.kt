package com.brabefen.luna.cameras.analytics

import com.brabefen.luna.analytics.BaseAnalytic
import javax.inject.Inject

/** Sends the camera flows' events to the app's analytics (Firebase and remote logging). */
class Analytics @Inject constructor() {

    fun trackEvent(event: AnalyticsEvent) {
        BaseAnalytic.logAnalyticForAny(event.name, event.properties)
    }
}
