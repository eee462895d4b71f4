package com.brabefen.luna.settings.subscriptions.vm

import com.brabefen.luna.model.subscription.SubscriptionCreateOrder
import com.brabefen.luna.model.subscription.TradeInfo

/** What the checkout screen shows. */
sealed interface PaymentCheckoutUiState {
    /** The order is being made or loaded; [fromDetail]: the checkout was opened from a subscription's details. */
    data class Loading(val fromDetail: Boolean) : PaymentCheckoutUiState

    /** The order to pay for lock [lockName]. */
    data class Normal(val subscriptionCreateOrder: SubscriptionCreateOrder, val lockName: String) : PaymentCheckoutUiState

    object PaymentLoading : PaymentCheckoutUiState

    object CheckPaymentStatusLoading : PaymentCheckoutUiState

    data class ServerError(val serverErrorType: ServerErrorType) : PaymentCheckoutUiState

    data class SuccessStatus(val lockName: String, val tradeInfo: TradeInfo) : PaymentCheckoutUiState

    data class ErrorStatus(val lockName: String, val errorPaymentType: ErrorPaymentType) : PaymentCheckoutUiState
}
