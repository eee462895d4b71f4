package com.brabefen.luna.model.subscription

import kotlinx.serialization.Serializable

/** What the WeChat app needs to pay an order. */
@Serializable
data class WechatPayParams(
    val appId: String? = null,
    val partnerId: String? = null,
    val prepayId: String? = null,
    val packageValue: String? = null,
    val nonceStr: String? = null,
    val timeStamp: String? = null,
    val sign: String? = null,
)

/** What the Alipay SDK needs to pay an order: the signed order text. */
@Serializable
data class AliPayParams(
    val orderInfo: String? = null,
)
