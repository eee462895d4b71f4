package com.brabefen.luna.model.subscription

/** The payment state of an order, from its purchase status. */
enum class ConfirmPurchaseStatus {
    PAID,
    PENDING,
    CANCELLED,
    UNKNOWN,
}

/** Whether a paid order has become a subscription yet, from its subscribe status. */
enum class ConfirmSubscriptionStatus {
    SUBSCRIBE,
    PENDING,
    UNKNOWN,
}
