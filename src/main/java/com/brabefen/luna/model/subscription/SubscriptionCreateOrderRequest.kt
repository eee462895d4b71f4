/*
 * Serializable request holding the user, device, subscription config and inventory identifiers
 * used to create a subscription order.
 */
package com.brabefen.luna.model.subscription

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionCreateOrderRequest(
    val userId: String,
    val deviceId: String,
    val subscriptionConfigId: String,
    val inventoryCode: String
)
