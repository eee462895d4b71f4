package com.brabefen.luna.model.subscription

import kotlinx.serialization.Serializable

/** A subscription plan: its product and the lines describing what it includes. */
@Serializable
data class SubscriptionList(
    val productCode: String? = null,
    val info: List<LabelInfo?>? = null,
)
