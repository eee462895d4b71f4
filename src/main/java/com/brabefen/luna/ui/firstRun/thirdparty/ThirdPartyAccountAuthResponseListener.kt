package com.brabefen.luna.ui.firstRun.thirdparty

import com.brabefen.luna.ui.firstRun.thirdparty.model.LoginType

/** Receives the reply to a third-party auth request: the auth code, or the error. */
interface ThirdPartyAccountAuthResponseListener {
    fun onThirdPartyAccountResponse(loginType: LoginType, code: String)
    fun onWechatAuthError(exception: ThirdPartyAccountAuthException)
}
