// Stand-in for the video-lock vendor's log library (com.xm.xm_log_lib), which no registry serves:
// the registry of the SDK modules' listeners and the current P2P wake-up record.
package com.xm.xm_log_lib.sdk_stat;

import com.xm.xm_log_lib.sdk_stat.p2p.P2PWakeBean;

/** One per process. */
public final class SDKLog {
    private static final SDKLog INSTANCE = new SDKLog();

    private SDKHttpListener httpListener;
    private SDKMqttListener mqttListener;
    private SDKCodecListener codecListener;
    private final P2PWakeBean wakeBean = new P2PWakeBean();

    private SDKLog() {
    }

    public static SDKLog get() {
        return INSTANCE;
    }

    public SDKHttpListener getSDKHttpListener() {
        return httpListener;
    }

    public void setSDKHttpListener(SDKHttpListener listener) {
        httpListener = listener;
    }

    public SDKMqttListener getSDKMqttListener() {
        return mqttListener;
    }

    public void setSDKMqttListener(SDKMqttListener listener) {
        mqttListener = listener;
    }

    public SDKCodecListener getSDKCodecListener() {
        return codecListener;
    }

    public void setSDKCodecListener(SDKCodecListener listener) {
        codecListener = listener;
    }

    public P2PWakeBean getP2PWakeBean() {
        return wakeBean;
    }
}
