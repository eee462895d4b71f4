package com.brabefen.luna.model.subscription

import kotlinx.serialization.Serializable

/** One subscription of a lock's cloud video, with the user who pays for it ([orderPayer]). */
@Serializable
data class Subscriptions(
    val orderPayer: String? = null,
    val inventoryCode: String? = null,
)
