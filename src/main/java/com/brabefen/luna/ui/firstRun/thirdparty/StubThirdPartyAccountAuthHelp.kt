/*
 * Connects the app's third-party login interface to the WeChat OpenSDK. A single IWXAPI is created
 * lazily with the context of the first call that needs it and is shared by every method after
 * that. registerThirdPartyAccount registers the app id and a receiver for the SDK's refresh
 * broadcast, and unRegisterThirdPartyAccount removes that receiver. bindThirdPartyAccount sends a
 * SendAuth request tagged with reqState. Response listeners are kept per reqState in a map in the
 * companion object, so all instances share them.
 */
package com.brabefen.luna.ui.firstRun.thirdparty

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import javax.inject.Inject

import org.slf4j.LoggerFactory

class StubThirdPartyAccountAuthHelp @Inject constructor(
) : ThirdPartyAccountAuthHelper {

    /**
     * Runs on each ACTION_REFRESH_WXAPP broadcast once registerThirdPartyAccount has registered
     * it, and registers the app id again.
     */
    val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context != null) {
                initWxApi(context)
                wxApi.registerApp(APP_ID)
            } else {
                logger.error("context is null in the BroadcastReceiver")
            }
        }
    }

    override fun addThirdPartyAccountAuthResponseListener(reqState: String?, listener: ThirdPartyAccountAuthResponseListener) {
        // A second listener for the same reqState replaces the first. A null reqState stores
        // nothing.
        reqState?.run {
            listeners[this] = listener
        } ?: kotlin.run {
            logger.error("should set a nonnull for the reqState")
        }
    }

    override fun bindThirdPartyAccount(context: Context, reqState: String?) {
        initWxApi(context)
        val req = SendAuth.Req()
        req.scope = REQ_SCOPE
        req.state = reqState
        // The sendReq result is only logged. A failed send does not reach the caller.
        val result = wxApi.sendReq(req)
        logger.debug("send auth to wechat, result is $result")
    }

    override fun isThirdPartyAppInstalled(context: Context): Boolean {
        initWxApi(context)
        return wxApi.isWXAppInstalled
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    override fun registerThirdPartyAccount(context: Context) {
        initWxApi(context)
        val result = wxApi.registerApp(APP_ID)
        logger.debug("register app, result is $result")
        val filter = IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
        // From API 33 on, a receiver for non-system broadcasts must declare whether it is
        // exported. RECEIVER_EXPORTED lets the broadcast from the other app arrive, and older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                receiver,
                filter,
                Context.RECEIVER_EXPORTED
            )
        } else {
            context.registerReceiver(
                receiver,
                filter
            )
        }
    }

    override fun removeThirdPartyAccountAuthResponseListener(reqState: String?) {
        // A null reqState and one that was never stored log the same error.
        if (reqState == null || listeners.remove(reqState) == null) {
            logger.error("should set a nonnull for the reqState")
        }
    }

    override fun thirdPartyAccountAuthResponseListener(reqState: String?): ThirdPartyAccountAuthResponseListener? {
        // A listener is returned only when reqState is non-null and present in the map. An unknown
        // reqState falls through to the null log as well.
        reqState?.run {
            logger.debug("get response listener for $this")
            listeners[reqState]?.apply {
                return this
            }
        }
        logger.debug("the reqState is null")
        return null
    }

    override fun unRegisterThirdPartyAccount(context: Context) {
        logger.debug("un register wechat")
        // Android throws IllegalArgumentException here if the receiver was not registered on this
        // context.
        context.unregisterReceiver(receiver)
    }

    private fun initWxApi(context: Context) {
        // Only the first context passed in is used to build the API object. Later contexts are
        // ignored.
        if (!this::wxApi.isInitialized) {
            logger.debug("create Wechat api.")
            wxApi = WXAPIFactory.createWXAPI(context, APP_ID, true)
        }
    }

    lateinit var wxApi: IWXAPI
    companion object {
        @JvmField
        val logger = LoggerFactory.getLogger(StubThirdPartyAccountAuthHelp::class.java.simpleName)

        const val REQ_SCOPE = "snsapi_userinfo"

        const val APP_ID = "YOUR_WECHAT_APP_ID"

        /**
         * Because the map lives in the companion object, its entries outlive any single helper
         * instance.
         */
        private val listeners = hashMapOf<String, ThirdPartyAccountAuthResponseListener>()
    }
}
