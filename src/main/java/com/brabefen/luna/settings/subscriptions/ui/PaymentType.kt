package com.brabefen.luna.settings.subscriptions.ui

/** The payment methods offered at checkout. */
enum class PaymentType {
    ALIPAY,
    WECHATPAY,
}
