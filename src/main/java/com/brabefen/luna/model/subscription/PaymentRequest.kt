/*
 * Serializable request body carrying only the tradeNo to pay.
 */
package com.brabefen.luna.model.subscription

import kotlinx.serialization.Serializable

@Serializable
data class PaymentRequest(
    val tradeNo: String
)
