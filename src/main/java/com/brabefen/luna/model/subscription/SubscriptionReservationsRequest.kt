package com.brabefen.luna.model.subscription

import kotlinx.serialization.Serializable

/** Reserves a plan's ([productCode]) inventory for the lock with [serialNumber] in [houseId]. */
@Serializable
data class SubscriptionReservationsRequest(
    val houseId: String,
    val serialNumber: String,
    val productCode: String,
)
