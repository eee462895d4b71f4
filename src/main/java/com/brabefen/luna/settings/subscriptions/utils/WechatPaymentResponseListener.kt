package com.brabefen.luna.settings.subscriptions.utils

import com.brabefen.luna.settings.subscriptions.model.WechatPayResultType

/** Told how a payment started by [WechatPaymentHelper.wechatPayment] ended. */
interface WechatPaymentResponseListener {
    fun onWechatPaymentResponse(result: WechatPayResultType)
}
