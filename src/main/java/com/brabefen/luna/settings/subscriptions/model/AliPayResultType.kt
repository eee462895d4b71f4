package com.brabefen.luna.settings.subscriptions.model

/** How a wallet payment ended. */
enum class AliPayResultType {
    SUCCESS,
    FAILURE,
    CANCEL,
}
