package com.brabefen.luna.ui.firstRun.thirdparty

import android.content.Context

/**
 * Third-party (WeChat) sign-in: registers the app with the partner SDK, sends the auth request and
 * keeps the listener that receives the reply, keyed by the request's state value.
 */
interface ThirdPartyAccountAuthHelper {
    fun addThirdPartyAccountAuthResponseListener(reqState: String?, listener: ThirdPartyAccountAuthResponseListener)
    fun bindThirdPartyAccount(context: Context, reqState: String?)
    fun isThirdPartyAppInstalled(context: Context): Boolean
    fun registerThirdPartyAccount(context: Context)
    fun removeThirdPartyAccountAuthResponseListener(reqState: String?)
    fun thirdPartyAccountAuthResponseListener(reqState: String?): ThirdPartyAccountAuthResponseListener?
    fun unRegisterThirdPartyAccount(context: Context)
}
