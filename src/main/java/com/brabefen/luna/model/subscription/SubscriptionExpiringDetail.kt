package com.brabefen.luna.model.subscription

import kotlinx.serialization.Serializable

/** A device whose cloud-video subscription runs out. */
@Serializable
data class SubscriptionExpiringDetail(
    val deviceId: String,
)
