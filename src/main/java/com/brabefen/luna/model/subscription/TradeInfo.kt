package com.brabefen.luna.model.subscription

import kotlinx.serialization.Serializable

/**
 * One order of a video subscription: what was bought ([subscription], [title]), its price
 * ([amount] in [amountType]), its payment and subscription states, when it started ([subscribeAt],
 * epoch seconds), how long it runs ([days]) and, while unpaid, the seconds left to pay ([lm]).
 */
@Serializable
data class TradeInfo(
    val id: String? = null,
    val tradeNo: String? = null,
    val userId: String? = null,
    val title: String? = null,
    val amount: Float? = null,
    val amountType: String? = null,
    val subscribeAt: Long = 0,
    val days: Int = 0,
    val lm: Int = 0,
    val subscriptionConfigId: String? = null,
    val productId: String? = null,
    val subscription: SubscriptionList? = null,
    val purchaseStatus: String? = null,
    val subscribeStatus: String? = null,
    val inventoryCode: String? = null,
) {
    companion object {
        fun confirmPurchaseStatus(purchaseStatus: String?): ConfirmPurchaseStatus =
            when (purchaseStatus?.lowercase()) {
                "paid" -> ConfirmPurchaseStatus.PAID
                "pending" -> ConfirmPurchaseStatus.PENDING
                "cancelled", "canceled" -> ConfirmPurchaseStatus.CANCELLED
                else -> ConfirmPurchaseStatus.UNKNOWN
            }

        fun confirmSubscriptionStatus(subscribeStatus: String?): ConfirmSubscriptionStatus =
            when (subscribeStatus?.lowercase()) {
                "subscribe", "subscribed" -> ConfirmSubscriptionStatus.SUBSCRIBE
                "pending" -> ConfirmSubscriptionStatus.PENDING
                else -> ConfirmSubscriptionStatus.UNKNOWN
            }
    }
}
