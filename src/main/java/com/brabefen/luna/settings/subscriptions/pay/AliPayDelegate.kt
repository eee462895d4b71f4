package com.brabefen.luna.settings.subscriptions.pay

import android.app.Activity
import com.brabefen.luna.settings.subscriptions.model.AliPayResultType
import kotlinx.coroutines.flow.SharedFlow

/** Pays an order with the wallet app and reports how the payment ended on [aliPayResultFlow]. */
interface AliPayDelegate {
    val aliPayResultFlow: SharedFlow<AliPayResultType>

    fun aliPayV2(context: Activity, orderInfo: String)

    fun clear()
}
