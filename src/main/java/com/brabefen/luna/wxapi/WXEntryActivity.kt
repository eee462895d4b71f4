/*
 * Hands the messaging app's reply to a login request on to the waiting screen. Each creation or
 * new intent builds the SDK handle with the app id, lets the SDK parse the intent and call back
 * into onReq or onResp, then finishes the activity. onResp keeps only auth replies, looks up the
 * listener the helper holds for the reply's state string, and passes that listener the code or an
 * error.
 */
package com.brabefen.luna.wxapi

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import com.brabefen.luna.ui.firstRun.thirdparty.StubThirdPartyAccountAuthHelp
import com.brabefen.luna.ui.firstRun.thirdparty.ThirdPartyAccountAuthException
import com.brabefen.luna.ui.firstRun.thirdparty.ThirdPartyAccountAuthHelper
import com.brabefen.luna.ui.firstRun.thirdparty.model.LoginType
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

/**
 * The entry the WeChat SDK answers the app through (`<package>.wxapi.WXEntryActivity`): the SDK reads the messaging
 * app's answer from the intent, and the auth code (or the error) goes to the listener [ThirdPartyAccountAuthHelper]
 * keeps for the request's state.
 */
@AndroidEntryPoint
class WXEntryActivity : ComponentActivity(), IWXAPIEventHandler {

    /**
     * Hilt fills this by the time super.onCreate returns, so onResp can use it while handleIntent
     * runs.
     */
    @Inject
    lateinit var thirdPartyAccountAuthHelper: ThirdPartyAccountAuthHelper

    private lateinit var wxApi: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        wxApi = WXAPIFactory.createWXAPI(this, StubThirdPartyAccountAuthHelp.APP_ID, true)
        wxApi.handleIntent(intent, this)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        wxApi.handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        if (resp !is SendAuth.Resp) return
        // Null when the helper holds no listener for this state, in which case both branches below
        // do nothing.
        val listener = thirdPartyAccountAuthHelper.thirdPartyAccountAuthResponseListener(resp.state)
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            listener?.onThirdPartyAccountResponse(LoginType.WECHAT, resp.code)
        } else {
            // Any code other than ERR_OK becomes Unknown carrying the SDK's error text, so a user
            // cancel is reported the same way as a failure.
            listener?.onWechatAuthError(ThirdPartyAccountAuthException.Unknown(resp.errStr))
        }
    }
}
