package com.brabefen.luna.alarms.hub_setup

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide state of the monitoring subscription offer after an alarm setup: whether a hub was just
 * set up (so the subscription page is offered once) and the address of that page.
 */
object SubscriptionsEventBus {

    private val recentlySetup = MutableStateFlow(false)
    val alarmRecentlySetup: StateFlow<Boolean> = recentlySetup.asStateFlow()

    private val subscriptionsUrl = MutableStateFlow("")
    val fullSubscriptionsUrl: StateFlow<String> = subscriptionsUrl.asStateFlow()

    fun updateAlarmRecentlySetup(recentlySetup: Boolean) {
        this.recentlySetup.value = recentlySetup
    }

    fun updateSubscriptionsUrl(subscriptionsUrl: String) {
        this.subscriptionsUrl.value = subscriptionsUrl
    }
}
