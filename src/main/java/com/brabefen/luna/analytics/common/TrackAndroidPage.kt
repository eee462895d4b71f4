/*
 * Tracks how long an Android screen is open. It logs a page-view event when the screen opens and,
 * on close, an optional duration event built from the elapsed seconds. The pageOpen flag pairs
 * each page view with at most one duration. When auto-logging is on, lifecycle callbacks drive
 * both calls; otherwise the caller must call logPageView before logDuration.
 */
package com.brabefen.luna.analytics.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.brabefen.luna.analytics.LunaEventV3
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.utils.BrabeFenUtilsKt

class TrackAndroidPage @JvmOverloads constructor(
    lifecycleOwner: LifecycleOwner,
    private val pageViewEvent: Event,
    private val durationEventConstructor: ((Double) -> Event.DurationEvent)? = null,
    autoLogOnLifecycle: Boolean = true,
    private val eventLoggerConstructor: (Event) -> EventLogger = { LunaEventV3(it) },
    private val durationCustomAttributes: Map<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
    private val durationDecimal: Int = 2
) {
    private var pageStartTime = System.currentTimeMillis()
    // Because of this flag, ON_CREATE followed by ON_RESUME logs one page view, and ON_PAUSE
    // followed by ON_DESTROY logs one duration.
    private var pageOpen: Boolean = false

    init {
        if (autoLogOnLifecycle) {
            lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_CREATE -> logPageView()
                    Lifecycle.Event.ON_RESUME -> logPageView()
                    Lifecycle.Event.ON_PAUSE -> logDuration()
                    Lifecycle.Event.ON_DESTROY -> logDuration()
                    else -> {}
                }
            })
        }
    }

    fun logDuration() {
        if (pageOpen) {
            val endTime = System.currentTimeMillis()
            val durationInSeconds = BrabeFenUtilsKt.getDurationInSecond(pageStartTime, endTime, durationDecimal)

            durationEventConstructor?.let { durationEventConstructor ->
                durationEventConstructor(durationInSeconds).apply {
                    // The same extra attributes are added to every duration event this tracker
                    // logs.
                    putCustomAttributes(durationCustomAttributes)
                    eventLoggerConstructor(this).logThis()
                }
            }
            // This is reset even when no duration constructor exists, so the next logPageView
            // restarts the timer.
            pageOpen = false
        }
    }

    // Returns Unit without logging or resetting the timer when the page is already open.
    fun logPageView(): Unit? = if (!pageOpen) {
        pageOpen = true
        pageStartTime = System.currentTimeMillis() // Reset Page Timer

        pageViewEvent?.let { eventLoggerConstructor(it).logThis() }
    } else Unit
}
