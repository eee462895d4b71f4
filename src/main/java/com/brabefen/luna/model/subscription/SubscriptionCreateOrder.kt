package com.brabefen.luna.model.subscription

import kotlinx.serialization.Serializable

/** An order just created for a subscription plan: the order [tradeNo] to pay, [amount] in [amountType]. */
@Serializable
data class SubscriptionCreateOrder(
    val id: String? = null,
    val title: String? = null,
    val tradeNo: String? = null,
    val amount: Float? = null,
    val amountType: String? = null,
)
