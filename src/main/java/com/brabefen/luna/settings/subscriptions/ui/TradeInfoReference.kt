package com.brabefen.luna.settings.subscriptions.ui

import com.brabefen.luna.settings.subscriptions.vm.VsDetailSubscriptionViewModel

/**
 * A reference class that allows for requesting trade information from a [VsDetailSubscriptionViewModel].
 *
 * This class encapsulates the logic for fetching trade information in a reusable way.
 *
 * @property viewModel The [VsDetailSubscriptionViewModel] instance to interact with.
 */
internal class TradeInfoReference(private val viewModel: VsDetailSubscriptionViewModel) {

    /**
     * Fetches trade information from the view model.
     *
     * This method invokes the [VsDetailSubscriptionViewModel.getTradeInfo] function.
     */
    fun requestTradeInfo() = viewModel.getTradeInfo()
}
