package com.brabefen.luna.alarms.hub_setup

import com.brabefen.luna.ui.premium.SubscriptionViewModel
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

    /** The asks for the page started so far (on the main thread): the latest alone holds its answer. */
    private var asks = 0

    fun updateAlarmRecentlySetup(recentlySetup: Boolean) {
        this.recentlySetup.value = recentlySetup
    }

    fun updateSubscriptionsUrl(subscriptionsUrl: String) {
        this.subscriptionsUrl.value = subscriptionsUrl
    }

    /**
     * Asks [viewModel] for the subscription page of the hub [serialNumber] and holds it: the hub's own page, or none
     * (empty) when the cloud offers it no subscription. The page held before is dropped as the ask starts; an ask that
     * ends after a later one started holds nothing, so the later hub's page stays.
     */
    suspend fun fetchSubscriptionsUrl(viewModel: SubscriptionViewModel, serialNumber: String) {
        val ask = ++asks
        subscriptionsUrl.value = ""
        viewModel.getSubscriptionsUrl(serialNumber).join()
        if (ask == asks) subscriptionsUrl.value = (viewModel.subscriptionViewState.value as? SubscriptionViewModel.SubscriptionViewState.Success)?.fullSubscriptionUrl.orEmpty()
    }
}
