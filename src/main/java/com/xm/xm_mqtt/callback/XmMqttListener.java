package com.xm.xm_mqtt.callback;

import org.json.JSONObject;

/**
 * Base listener with empty defaults, so subclasses override only the callbacks they need.
 */
public abstract class XmMqttListener {
    private String flag = "XmMqttListener";

    public String getFlag() {
        return flag;
    }

    public XmMqttListener() {
    }

    /**
     * A null flag becomes an empty string, so getFlag never returns null.
     */
    public XmMqttListener(String flag) {
        this.flag = flag;
        if (this.flag == null) {
            this.flag = "";
        }
    }

    /**
     * 连接的返回
     *
     * @param connected 连接结果
     */
    public void onConnect(boolean connected) {
    }

    /**
     * 连接的状态
     *
     * @param status 连接状态
     */
    public void onStatusChange(int status) {
    }

    /**
     * 接收到消息
     *
     * @param level   消息等级
     * @param retain  是否残留
     * @param topic   消息的topic
     * @param message 消息体
     */
    public void onMessageArrived(int level, boolean retain, String topic, JSONObject message) {

    }

    /**
     * 消息发送结果（type代表的什么消息发送结果）
     *
     * @param mid  消息发送结果
     * @param type 消息类型
     */
    public void onMessageSendResult(int mid, int type) {

    }

    /**
     * 消息发送结果（type代表的什么消息发送结果），带有设备返回的数据
     *
     * @param mid  消息发送结果
     * @param type 消息类型
     */
    public void onMessageSendResult(int mid, int type, JSONObject deliveryToken) {
        // Unless overridden, this forwards to the two-argument form and drops the delivery token.
        onMessageSendResult(mid, type);
    }


    public void onMessageSendComplete() {

    }
}
