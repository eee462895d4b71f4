/*
 * Groups optional analytics event builders for a signal-analysis screen; all default to null, and
 * only the quit click is a ready-built event.
 */
package com.brabefen.luna.ui.setup.setupWifi

import com.brabefen.luna.analytics.common.Event

data class AnalyzeSignalsTrackingEvent(
    val pageView: ((String) -> Event.PageViewEvent)? = null,
    val pageDuration: ((Double) -> Event.DurationEvent)? = null,
    val continueClick: ((String) -> Event.ClickEvent)? = null,
    val retestSignalsClick: ((String) -> Event.ClickEvent)? = null,
    val quitClick: Event.ClickEvent? = null,
)
