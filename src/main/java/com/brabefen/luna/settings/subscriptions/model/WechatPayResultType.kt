package com.brabefen.luna.settings.subscriptions.model

/** How a payment in the messaging app's wallet ended. */
enum class WechatPayResultType {
    SUCCESS,
    FAILURE,
    CANCEL,
}
