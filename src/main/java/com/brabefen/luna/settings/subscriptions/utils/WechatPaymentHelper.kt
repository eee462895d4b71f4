package com.brabefen.luna.settings.subscriptions.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import javax.inject.Inject
import javax.inject.Singleton
import org.slf4j.LoggerFactory

/**
 * Stand-in for the messaging app's payment SDK (a billing service that can't be had): it starts no
 * payment, so no order is ever paid through it. The listener added for an order stays in
 * [wechatPaymentListener] until it is cleared; only the payment app (here: a test's own call) reports
 * a result to it.
 */
@Singleton
class WechatPaymentHelper @Inject constructor() {

    var wechatPaymentListener: WechatPaymentResponseListener? = null
        private set

    private var registered = false

    fun registerWechatPaymentListener(context: Activity) {
        registered = true
    }

    fun unRegisterWechatPaymentListener(context: Context) {
        registered = false
    }

    fun addWechatPaymentListener(listener: WechatPaymentResponseListener) {
        wechatPaymentListener = listener
    }

    fun clearWechatPaymentListener() {
        wechatPaymentListener = null
    }

    /** Starts no payment: the order stays unpaid. */
    fun wechatPayment(
        context: Activity,
        appId: String,
        partnerId: String,
        prepayId: String,
        packageValue: String,
        nonceStr: String,
        timeStamp: String,
        sign: String,
    ) {
        logger.info("payment of prepay id {} not started: no payment SDK (registered: {})", prepayId, registered)
    }

    /** Whether the messaging app is installed on this device. */
    fun isWechatAppInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo(WECHAT_PACKAGE, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    private companion object {
        val logger = LoggerFactory.getLogger(WechatPaymentHelper::class.java.simpleName)
        const val WECHAT_PACKAGE = "com.tencent.mm"
    }
}
