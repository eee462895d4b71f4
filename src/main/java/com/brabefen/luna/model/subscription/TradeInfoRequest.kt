package com.brabefen.luna.model.subscription

import kotlinx.serialization.Serializable

/** Asks for the orders made on the reserved inventories [inventoryCodes]. */
@Serializable
data class TradeInfoRequest(
    val inventoryCodes: List<String>,
)

/** Asks for the orders [tradeNos] of the user [userId]. */
@Serializable
data class TradeInfoByTradeNoRequest(
    val tradeNos: List<String>,
    val userId: String,
)
