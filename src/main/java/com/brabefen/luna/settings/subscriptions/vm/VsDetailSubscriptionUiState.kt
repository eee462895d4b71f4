/*
 * Holds the subscription detail screen's state: loading, a loaded trade record with lock and house
 * names and a derived status, or a server error.
 */
package com.brabefen.luna.settings.subscriptions.vm

import com.brabefen.luna.model.subscription.TradeInfo

sealed interface VsDetailSubscriptionUiState {

    data object Loading : VsDetailSubscriptionUiState

    /**
     * The view model can set subscriptionType to null when no status matches, so the NORMAL
     * default is not guaranteed.
     */
    data class Normal(
        val lockName: String = "",
        val houseName: String = "",
        val tradeInfo: TradeInfo,
        val isSubscriptionOwner: Boolean = false,
        val subscriptionType: VsDetailSubscriptionViewModel.SubscriptionStatus? =
            VsDetailSubscriptionViewModel.SubscriptionStatus.NORMAL,
        val inventoryCode: String = "",
    ) : VsDetailSubscriptionUiState


    data object ServerError : VsDetailSubscriptionUiState
}
