/*
 * Collects the connection settings for an MQTT client: broker host, port, client id, credentials,
 * app id, topics, timing values, logging switches and a log callback. isConfig decides readiness
 * from five of these, and clearSetting wipes those five plus the two topics. Values are stored as
 * given, since no setter checks its argument.
 */
package com.xm.xm_mqtt.bean;

import android.text.TextUtils;

import com.xm.xm_mqtt.callback.XmMqttLogCallback;

public class XmMqttSetting {


    private String subscribe;
    private String publish;

    /**
     * Setting XmMqtt Callback
     */
    private XmMqttLogCallback mXmMqttLogCallback;
    /**
     * MQTT params
     */
    private String host;
    private int port;
    private String clientId;
    private String userName;
    private String password;
    private String appId;
    private boolean isAutoConnect;
    /**
     * Defaults are written as seconds times 1000, giving 20000 for outTime and 5000 for both auto
     * times.
     */
    private int outTime = 20 * 1000;
    private int auto_disconnect_time = 5 * 1000;
    /***自动重连时间间隔*/
    private int auto_connect_time = 5 * 1000;

    private boolean isLinkedHttpToken;

    /**
     * isLog and isLogger are separate flags, each with its own getter and setter.
     */
    private boolean isLog;
    /**
     * Print MQTT Log
     */
    private boolean isLogger;
    /**
     * MQTT Log level
     */
    private MqttLogLevel mMqttLogLevel = MqttLogLevel.DEBUG;

    /**
     * Read and written through getChannelProtocol and setChannelProtocol rather than accessors
     * named after the field; it defaults to 0.
     */
    private int protocol = 0;

    /**
     * Exposed as getServiceVersion and setServiceVersion, defaulting to the string 1.0.
     */
    private String service_version = "1.0";

    /**
     * Starts at 86 rather than the int default 0, and clearSetting leaves it unchanged.
     */
    private int code = 86;

    /**
     * Resets host, clientId, userName and password to null and port to 0, so isConfig returns
     * false afterwards; subscribe and publish are nulled too. appId, the timing values, flags, log
     * level, callback, protocol, service version and code keep their current values.
     */
    public void clearSetting() {
        this.host = null;
        this.port = 0;
        this.clientId = null;
        this.userName = null;
        this.password = null;
        this.subscribe = null;
        this.publish = null;
    }

    public String getAppId() {
        return appId;
    }

    public int getAuto_connect_time() {
        return auto_connect_time;
    }

    public int getAuto_disconnect_time() {
        return auto_disconnect_time;
    }

    public int getChannelProtocol() {
        return protocol;
    }

    public String getClientId() {
        return clientId;
    }

    public int getCode() {
        return code;
    }

    public String getHost() {
        return host;
    }

    public MqttLogLevel getMqttLogLevel() {
        return mMqttLogLevel;
    }

    public int getOutTime() {
        return outTime;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    /**
     * 发送消息的topic
     */
    public String getPublish() {
        return publish;
    }

    /***APP服务版本号*/
    public String getServiceVersion() {
        return service_version;
    }

    /**
     * 订阅的topic
     */
    public String getSubscribe() {
        return subscribe;
    }

    public String getUserName() {
        return userName;
    }

    public XmMqttLogCallback getXmMqttLogCallback() {
        return mXmMqttLogCallback;
    }

    public boolean isAutoConnect() {
        return isAutoConnect;
    }

    /**
     * 判断是否已经初始化状态
     */
    public boolean isConfig() {
        // Requires host, clientId, userName and password to be non-empty and port to be non-zero,
        // where TextUtils.isEmpty treats null and the empty string alike. appId and the topics are
        // not checked, so a setting can pass with null subscribe and publish. Example: port 8883
        // with an empty password still returns false.
        return !TextUtils.isEmpty(host)
                && !TextUtils.isEmpty(clientId)
                && port != 0
                && !TextUtils.isEmpty(userName)
                && !TextUtils.isEmpty(password);
    }

    public boolean isLinkedHttpToken() {
        return isLinkedHttpToken;
    }

    public boolean isLog() {
        return isLog;
    }

    /**
     * Print MQTT Log
     */
    public boolean isLogger() {
        return isLogger;
    }

    public void setAuto_connect_time(int auto_connect_time) {
        this.auto_connect_time = auto_connect_time;
    }

    public void setAuto_disconnect_time(int auto_disconnect_time) {
        this.auto_disconnect_time = auto_disconnect_time;
    }

    public void setChannelProtocol(int protocol) {
        this.protocol = protocol;
    }

    public void setLinkedHttpToken(boolean linkedHttpToken) {
        isLinkedHttpToken = linkedHttpToken;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAutoConnect(boolean autoConnect) {
        isAutoConnect = autoConnect;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setLog(boolean log) {
        isLog = log;
    }

    /**
     * Setting XmMqtt Callback
     */
    public void setLogCallback(XmMqttLogCallback xmMqttLogCallback) {
        mXmMqttLogCallback = xmMqttLogCallback;
    }

    /**
     * Print MQTT Log
     */
    public void setLogger(boolean logger) {
        isLogger = logger;
    }

    /**
     * Setting MQTT log level
     */
    public void setMqttLogLevel(MqttLogLevel mqttLogLevel) {
        mMqttLogLevel = mqttLogLevel;
    }

    public void setOutTime(int outTime) {
        this.outTime = outTime;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * 发送消息的topic
     */
    public void setPublish(String publish) {
        this.publish = publish;
    }

    public void setServiceVersion(String service_version) {
        this.service_version = service_version;
    }

    /**
     * 订阅的topic
     */
    public void setSubscribe(String subscribe) {
        this.subscribe = subscribe;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        // Lists the timings, appId, topics and two flags only, leaving host, port, clientId,
        // userName and password out of the string.
        return "XmMqttSetting{" +
                "outTime=" + outTime +
                ", auto_disconnect_time=" + auto_disconnect_time +
                ", auto_connect_time=" + auto_connect_time +
                ", appId='" + appId + '\'' +
                ", subscribe='" + subscribe + '\'' +
                ", publish='" + publish + '\'' +
                ", isAutoConnect=" + isAutoConnect +
                ", isLinkedHttpToken=" + isLinkedHttpToken +
                '}';
    }
}
