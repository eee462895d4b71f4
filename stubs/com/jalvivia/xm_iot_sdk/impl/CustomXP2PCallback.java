package com.jalvivia.xm_iot_sdk.impl;

import org.json.JSONObject;

/** Stand-in for the vendor IoT video SDK's P2P callback (see IotManager): what the link reports to the app. */
public abstract class CustomXP2PCallback {

    public abstract void xp2pEventNotify(String id, String msg, int event);

    public abstract JSONObject onDeviceMsgArrived(String id, JSONObject json);

    public abstract String onDeviceMsgArrived(String id, byte[] data, int len);

    public abstract void commandRequest(String id, String msg);

    public abstract void avDataRecvHandle(String id, byte[] data, int len);

    public abstract void avDataCloseHandle(String id, String msg, int errorCode);

    public abstract void fail(String msg, int errorCode);
}
