package com.brabefen.luna.model.subscription

import kotlinx.serialization.Serializable

/** Cancels the unpaid order [id]. */
@Serializable
data class CancelOrderRequest(val id: String)
