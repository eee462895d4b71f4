/*
 * Stand-in for the WeChat messaging app on the phone (a device-side app, which is not rebuilt). The app's WeChat SDK
 * sends its sign-in request to the messaging app's entry as an intent; the messaging app, signed in with one WeChat
 * account, answers it as the real one does: with the SDK's response intent (an auth code for that account, made by
 * PartnerSignInStandIn, and the request's own state) sent back through the SDK's message channel to the requesting
 * app's <package>.wxapi.WXEntryActivity. It answers sign-in requests only and keeps nothing.
 */
package com.brabefen.luna.standin;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public final class WechatAppStandIn {

    /** The messaging app's package, where the SDK sends its requests. */
    public static final String PACKAGE = ConstantsAPI.WXApp.WXAPP_PACKAGE_NAME;

    private final Context messagingApp;
    private final String openId;

    /** The messaging app on this phone, signed in with the WeChat account of this open id. */
    public WechatAppStandIn(Context phone, String openId) {
        this.messagingApp = new ContextWrapper(phone) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        };
        this.openId = openId;
    }

    /**
     * Answers a request the SDK started for the messaging app's entry: a sign-in request gets an auth code for the
     * signed-in account, with the request's state, sent to the requesting app's entry activity. Any other intent is
     * not answered (false).
     */
    public boolean answer(Intent request) {
        if (request == null || request.getComponent() == null || !PACKAGE.equals(request.getComponent().getPackageName())
                || request.getIntExtra("_wxapi_command_type", 0) != ConstantsAPI.COMMAND_SENDAUTH) {
            return false;
        }
        SendAuth.Req req = new SendAuth.Req(request.getExtras());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.state = req.state;
        if (req.checkArgs()) {
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            resp.code = PartnerSignInStandIn.wechatCode(openId);
        } else {
            resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        }
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = request.getStringExtra(ConstantsAPI.APP_PACKAGE);
        args.content = request.getStringExtra(ConstantsAPI.CONTENT);
        args.bundle = bundle;
        return MMessageActV2.send(messagingApp, args);
    }
}
