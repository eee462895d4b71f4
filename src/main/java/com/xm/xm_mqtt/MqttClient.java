/*
 * Keeps one process-wide MQTT session. It fetches broker parameters over the network on a
 * background thread, opens an SSL MqttAsyncClient from them, and passes connection, status, send
 * and message events to registered XmMqttListener objects by posting to a Handler. The setting
 * object holds the broker parameters and is also the lock that guards the listener list, message
 * parsing and shutdown. The flags connecting, fetchingConfig, resumed and paramsRequested decide
 * whether connect actually starts a connection. Callers must call init and setHandler first, and
 * setAppKey before asking for parameters. With auto connect on, activity pause and resume, network
 * changes and the self-reposting reconnect task drive connecting and disconnecting.
 */
package com.xm.xm_mqtt;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.orhanobut.logger.Logger;
import com.xm.xm_log_lib.LogFileManager;
import com.xm.xm_log_lib.sdk_stat.SDKLog;
import com.xm.xm_log_lib.sdk_stat.SDKMqttListener;
import com.xm.xm_mqtt.bean.XmExpands;
import com.xm.xm_mqtt.bean.XmMqttInfo;
import com.xm.xm_mqtt.bean.XmMqttMsgType;
import com.xm.xm_mqtt.bean.XmMqttSetting;
import com.xm.xm_mqtt.callback.XmMqttListener;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

/**
 * MQTT 服务
 *
 */

public class MqttClient {
    /**
     * Created lazily by getInstance; the private constructor leaves that as the only way to obtain
     * an instance.
     */
    private static MqttClient instance;
    /**
     * Final, so the object used as a monitor in every synchronized (setting) block never changes
     * while the client lives.
     */
    private final XmMqttSetting setting = new XmMqttSetting();
    /**
     * Null whenever no session exists; connectMqtt builds a client only when this is null, and
     * disconnect closes it and sets it back to null.
     */
    protected MqttAsyncClient client;
    /**
     * Raw list whose elements are cast to XmMqttListener on every notification; add, remove and
     * iteration all hold the setting lock.
     */
    protected List listeners = new ArrayList();
    /**
     * Topics subscribed on the current client; connect clears it before building a new client so
     * the same topic can be subscribed again.
     */
    protected List topics = new ArrayList();
    /**
     * Maps a seq string to an MqttTask; onMessage looks up the seq of each incoming payload here
     * and cancels or keeps the task's Handler callback.
     */
    protected Map pendingRequests = new HashMap();
    /**
     * Last value handed out by nextSeq, compared against the next random draw.
     */
    int lastSeq;
    private SDKMqttListener sdkListener;
    /**
     * When true, each listener call for arrived messages and send results is wrapped on its own,
     * so one throwing listener does not skip the rest.
     */
    private boolean safeCallback = true;
    /**
     * -1 means the Logger class has not been probed yet, 1 means it was found, 0 means it was not;
     * printLog resets it to -1 when Logger output is switched off.
     */
    private int loggerState = -1;
    private String activityName = "";


    private String appKey, appSecret;
    private Application application;
    /**
     * Every listener notification is posted to this Handler, so it must be set before any status,
     * message or send event occurs.
     */
    private Handler handler;
    private String authorization;
    /**
     * Set when connect schedules connectTask and cleared by the connect result or a connect
     * exception; connect returns early while it is true.
     */
    private boolean connecting;
    private long connectStartTime;
    /**
     * Cleared when an activity pauses; connect refuses to run while it is false, and
     * onPausedDisconnect disconnects only while it is false.
     */
    private boolean resumed = true;
    /**
     * Set once getMqttParams passes its guards; connect fetches parameters again only when this is
     * true, and shutdown clears it.
     */
    boolean paramsRequested;
    /**
     * Set by connectionLost so that the next successful parameter fetch connects at once instead
     * of only reporting status 1101.
     */
    boolean reconnectPending;
    /**
     * Time of the last accepted getMqttParams call, used to drop calls that arrive within 500 ms
     * of it.
     */
    long lastParamsTime;
    /**
     * True only while the blocking host request runs, so connect calls during that time return
     * early.
     */
    private boolean fetchingConfig;
    /**
     * Non-null exactly while setAutoConnect(true) has registered both this receiver and the
     * lifecycle callbacks; used as the marker for both.
     */
    private NetworkReceiver networkReceiver;
    private boolean firstRun = true;
    /**
     * Set by setAuthorization; the next getMqttParams disconnects the current client before the
     * connected check, so a new fetch is not skipped.
     */
    private boolean needReset;


    /**
     * Checks for optional log library classes before any call into LogFileManager or SDKLog.
     */
    private ClassAvailabilityChecker moduleChecker = new ClassAvailabilityChecker();
    /**
     * Attached to each new client; disconnect detaches it first, so closing a client on purpose
     * does not arrive here as connectionLost.
     */
    private MqttCallback mqttCallback = new MqttCallback() {
        // Clears connecting and the stored setting, marks reconnectPending, reports status 1001,
        // then arms reconnectTask after auto_connect_time. Any exception raised in this handler is
        // swallowed.
        @Override
        public void connectionLost(Throwable throwable) {
            log("connectionLost:" + (client == null ? 0 : client.hashCode()));
            logThrowable(throwable);
            try {
                setConnecting(false);
                reconnectPending = true;
                XmMqttSetting setting = getSetting();
                if (setting != null) {
                    setting.clearSetting();
                }
                //更新状态
                postStatusChange(1001);
                // Removing the task before posting it keeps a single pending reconnectTask in the
                // Handler queue.
                getHandler().removeCallbacks(getReconnectTask());
                getHandler().postDelayed(getReconnectTask(), getSetting().getAuto_connect_time());
                log("Reconnect In " + getSetting().getAuto_connect_time() + " milliseconds");
                if (throwable != null) {
                    throwable.printStackTrace();
                }
            } catch (Exception e) {
            }
        }

        // Runs on the client's thread; the listener callbacks are moved onto the Handler thread.
        @Override
        public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
            log("发送完成");
            postSendComplete();
        }

        // Passes message id 0; onMessage may replace it with the priority of a pending request
        // whose seq matches.
        @Override
        public void messageArrived(String topic, MqttMessage mqttMessage) {
            log("messageArrived:  " + mqttMessage.toString());
            onMessage(0, topic, mqttMessage.toString());
        }
    };

    /**
     * Every connectivity broadcast that the receiver reports ends up in onNetworkChanged.
     */
    private NetworkReceiver.Listener networkListener = state -> onNetworkChanged(state);

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        // resumed is set before connect because connect returns early while it is false; flag 2
        // only appears in the log.
        @Override
        public void onActivityResumed(Activity activity) {
            try {
                setResumed(true);
                setActivityName(activity.getClass().getName());
                log("---- onActivityResumed: " + activity);
                if (getSetting().isAutoConnect()) {
                    connect(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // resumed is cleared before the delayed disconnect is queued; if an activity resumes
        // before the delay ends, onPausedDisconnect finds resumed true and keeps the connection.
        @Override
        public void onActivityPaused(Activity activity) {
            try {
                setResumed(false);
                log("---- onActivityPaused: " + activity.getClass().getName());
                if (getSetting().isAutoConnect()) {
                    scheduleAutoDisconnectNow();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };
    /**
     * Run through TaskScheduler, which connect cancels before scheduling so at most one build is
     * queued.
     */
    private Runnable connectTask = () -> connectMqtt();
    private Runnable disconnectTask = () -> onPausedDisconnect();
    /**
     * Polls every auto_connect_time milliseconds until connected. While a connect is in flight it
     * only re-arms itself. When idle with auto connect on, it calls connect(4) and re-arms. With
     * auto connect off and no connect in flight it stops. For example, with a 10000 ms interval a
     * dropped session is retried every 10 s.
     */
    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            if (!isConnected()) {
                getHandler().removeCallbacks(getReconnectTask());
                if (isConnecting()) {
                    getHandler().postDelayed(getReconnectTask(), getSetting().getAuto_connect_time());
                } else if (getSetting().isAutoConnect()) {
                    connect(4);
                    getHandler().postDelayed(getReconnectTask(), getSetting().getAuto_connect_time());
                }
            }
        }
    };

    /**
     * 获取连接参数
     *
     * @param requestMode
     */
    public void getMqttParams(int requestMode) {
        // Mode 0 is ignored once parameters were requested and auto connect is on; in every other
        // case resumed is forced true so a pause cannot block the connect that follows.
        if (requestMode == 0 && paramsRequested && getSettingValue().isAutoConnect()) {
            log("getMqttParams 忽略  flag:" + requestMode);
            return;
        } else {
            resumed = true;
        }
        long currentTime = System.currentTimeMillis();
        // Calls within 500 ms of the last accepted one are dropped: accepted at t=1000, dropped at
        // t=1300, accepted at t=1600.
        if (currentTime - lastParamsTime < 500) {
            return;
        } else {
            lastParamsTime = currentTime;
        }
        // The first request logs the version and reapplies the current auto connect value, which
        // registers the receivers when that value is true.
        if (!paramsRequested) {
            log("mqtt sdk version:" + XmMqttManager.get().getVersion());
            setAutoConnect(setting.isAutoConnect(), 1);
        }
        log("getMqttParams:" + requestMode);
        if (needReset) {
            disconnect(1);
            needReset = false;
        }
        if (isConnected()) {
            log("已连接，忽略连接");
            return;
        }

        // Set before the thread starts, so a connect that finds the config invalid calls
        // getMqttParams(2) again.
        paramsRequested = true;
        // doPost blocks, so the request runs on its own thread and reports back only through
        // posted status changes or connect.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Missing app key or secret reports 1200 and schedules no retry.
                    if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
                        postStatusChange(1200);
                        return;
                    }
                    fetchingConfig = true;
                    String str = MqttHostResolver.doPost();
                    fetchingConfig = false;
                    // The plain replies "no_host" and "110400" are matched before JSON parsing.
                    // Both post a status and re-arm reconnectTask, whose connect(4) requests
                    // parameters again while the config is still invalid.
                    if ("no_host".equals(str)) {
                        postStatusChange(1102);
                        getHandler().removeCallbacks(getReconnectTask());
                        getHandler().postDelayed(getReconnectTask(), getSetting().getAuto_connect_time());
                        return;
                    }
                    if ("110400".equals(str)) {
                        postStatusChange(1200);
                        getHandler().removeCallbacks(getReconnectTask());
                        getHandler().postDelayed(getReconnectTask(), getSetting().getAuto_connect_time());
                        return;
                    }
                    // A null reply throws here and is handled by the catch below, which reports
                    // 1100.
                    log("mqtt info size:" + str.length());
                    XmMqttInfo mqttInfo = GsonProvider.getGson().fromJson(str, XmMqttInfo.class);
                    // On success the payload overwrites host, port, credentials and topics, and
                    // the timeout and reconnect interval are fixed at 10000. Only the auto connect
                    // flag inside setting is turned on; no receivers are registered here.
                    if (mqttInfo.isResult()) {
                        getSetting().setOutTime(10000);
                        getSetting().setHost(mqttInfo.getPayload().getHost());
                        getSetting().setPort(mqttInfo.getPayload().getPort());

                        getSetting().setClientId(mqttInfo.getPayload().getClient_id());
                        getSetting().setUserName(mqttInfo.getPayload().getUsername());
                        getSetting().setPublish(mqttInfo.getPayload().getPublish());
                        getSetting().setSubscribe(mqttInfo.getPayload().getSubscribe());
                        getSetting().setPassword(mqttInfo.getPayload().getPassword());

                        getSetting().setAuto_connect_time(10000);
                        getSetting().setAutoConnect(true);

                        // After a lost connection this connects right away; otherwise it only
                        // reports 1101 and leaves connecting to a caller.
                        if (reconnectPending) {
                            reconnectPending = false;
                            MqttClient.this.connect(6);
                        } else {
                            postStatusChange(1101);
                        }
                    } else if (mqttInfo.getCode() == 100401) {
                        postStatusChange(1200);
                    } else if (mqttInfo.getCode() == 110400) {
                        postStatusChange(1200);
                    } else {
                        postStatusChange(1100);
                    }
                    // Only the parsed copy loses its password before logging; the setting keeps
                    // the value it was given above.
                    if (mqttInfo.getPayload() != null) {
                        mqttInfo.getPayload().setPassword("");
                    }
                    logMessage(GsonProvider.getGson().toJson(mqttInfo), true);
                } catch (Exception exception) {
                    fetchingConfig = false;
                    log("get mqtt info:" + exception.getMessage());
                    exception.printStackTrace();
                    try {
                        // A message containing "401" posts 1200, and 1100 is posted after it
                        // anyway, so listeners receive both codes. A null message throws inside
                        // this inner try and is caught there.
                        if (exception.getMessage().contains("401")) {
                            postStatusChange(1200);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    postStatusChange(1100);
                }

            }
        }.start();

    }

    /**
     * With a client present it sends an app-control message with an empty JSON body through
     * XmMqttManager; without one it calls connect(8), which is still subject to all of connect's
     * guards.
     */
    private void onNetworkChanged(int state) {
        log("网络监听发生 变化：" + state + " isResumed:" + resumed + " isAutoConnect" + setting.isAutoConnect());
        if (client != null) {
            XmMqttManager.get().sendAppControl(null, 0, new JSONObject());

        } else {
            connect(8);
        }
    }

    private void connectMqtt() {
        try {
            if (client != null) {
                return;
            }
            connectStartTime = System.currentTimeMillis();
            String uri = "ssl://" + setting.getHost() + ":" + setting.getPort();
            String clientId = setting.getClientId();
            client = new MqttAsyncClient(uri, clientId, new MemoryPersistence());
            client.setCallback(mqttCallback);

            MqttConnectOptions options = new MqttConnectOptions();
            options.setSocketFactory(createSslSocketFactory());
            options.setCleanSession(true);
            options.setConnectionTimeout(10);
            options.setKeepAliveInterval(60);
            options.setAutomaticReconnect(false);
            options.setUserName(setting.getUserName());
            options.setPassword(setting.getPassword().toCharArray());
            // The client's hash code is given to ConnectListener so its log lines can be matched
            // to this client.
            client.connect(options, setting.getClientId(), new ConnectListener(client.hashCode()));

            log("连接中：" + client.hashCode() + setting.toString());
        } catch (Exception e) {
            e.printStackTrace();
            log("连接异常：" + e.getLocalizedMessage());
            connecting = false;
        }
    }

    /**
     * resumed is checked again when the delayed task runs, not when it was posted.
     */
    private void onPausedDisconnect() {
        if (!resumed) {
            if (client != null) {
                disconnect(6);
            }
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void release() {
    }

    public void setSafeCallback(boolean safeCallback) {
        this.safeCallback = safeCallback;
    }

    public String getAppKeyValue() {
        return appKey;
    }

    public String getAppSecretValue() {
        return appSecret;
    }

    public Application getApplication() {
        return application;
    }

    public String getAuthorization() {
        return authorization;
    }

    public MqttAsyncClient getClient() {
        return client;
    }

    public Handler getHandlerValue() {
        return handler;
    }

    public Map getPendingRequests() {
        return pendingRequests;
    }

    public XmMqttSetting getSettingValue() {
        return setting;
    }

    /**
     * Passing null key and trust managers makes the context use the platform default managers;
     * null is returned if the context cannot be created.
     */
    public SSLSocketFactory createSslSocketFactory() {
        try {
            SSLContext sslCtx = SSLContext.getInstance("SSL");
            sslCtx.init(null, null, new SecureRandom());
            return sslCtx.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * False both when there is no client and when the client exists but is not connected.
     */
    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    /**
     * Logs each listener's flag and hash code; a listener of another type stops the loop through
     * the caught ClassCastException.
     */
    public void logListeners() {
        if (listeners.isEmpty()) return;
        try {
            for (Object listener : listeners) {
                XmMqttListener myListener = (XmMqttListener) listener;
                log("XmMqttListener flag:" + myListener.getFlag() + " hascode=" + myListener.hashCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void postSendComplete() {
        handler.post(() -> notifySendComplete());
    }

    /**
     * Order matters here. Turning auto connect off unregisters the receiver and lifecycle
     * callbacks and normally nulls networkReceiver. Then the session is closed and the listeners
     * are cleared. The receiver branch below runs only if that unregister did not complete.
     */
    public void shutdown() {
        synchronized (setting) {
            try {
                this.setAutoConnect(false, 3);
                this.disconnect(3);
                this.clearListeners();
                paramsRequested = false;
                if (networkReceiver != null) {
                    this.application.unregisterReceiver(networkReceiver);
                }
                networkReceiver = null;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    public void clearListeners() {
        synchronized (setting) {
            this.listeners.clear();
        }
    }

    /**
     * Synchronized so two threads asking at the same time cannot create two instances.
     */
    public static synchronized MqttClient getInstance() {
        if (instance == null) {
            instance = new MqttClient();
        }
        return instance;
    }

    private MqttClient() {
    }

    public void log(String message) {
        this.logMessage(message, true);
    }

    /**
     * The log callback receives every non-null message, even when output is off. After that,
     * output goes to Logger when it is enabled and its class can be loaded, and to
     * android.util.Log otherwise. The configured level picks the method; an unmatched level prints
     * nothing.
     */
    private void printLog(String message) {
        if (message == null)
            return;
        XmMqttSetting mqttConfigSetting = XmMqttManager.get().getMqttConfigSetting();
        if (mqttConfigSetting.getXmMqttLogCallback() != null)
            mqttConfigSetting.getXmMqttLogCallback().onLog("xmmqtt", message);
        if (!mqttConfigSetting.isLog())
            return;
        if (mqttConfigSetting.isLogger()) {
            if (loggerState == -1) {
                try {
                    // The probe runs once per enable and its result is cached in loggerState, so
                    // later messages skip the reflection.
                    Class.forName("com.orhanobut.logger.Logger");
                    loggerState = 1;
                } catch (ClassNotFoundException e) {
                    loggerState = 0;
                }
            }
        } else {
            loggerState = -1;
        }
        if (loggerState == 1) {
            switch (mqttConfigSetting.getMqttLogLevel()) {
                case DEBUG: {
                    Logger.d("xmmqtt\n" + message);
                    break;
                }
                case ERROR: {
                    Logger.e("xmmqtt\n" + message);
                    break;
                }
                case INFO: {
                    Logger.i("xmmqtt\n" + message);
                    break;
                }
                case VERBOSE: {
                    Logger.v("xmmqtt\n" + message);
                    break;
                }
                case WARN: {
                    Logger.w("xmmqtt\n" + message);
                    break;
                }
                default:
                    break;
            }
        } else {
            switch (mqttConfigSetting.getMqttLogLevel()) {
                case DEBUG: {
                    Log.d("xmmqtt", message);
                    break;
                }
                case ERROR: {
                    Log.e("xmmqtt", message);
                    break;
                }
                case INFO: {
                    Log.i("xmmqtt", message);
                    break;
                }
                case VERBOSE: {
                    Log.v("xmmqtt", message);
                    break;
                }
                case WARN: {
                    Log.w("xmmqtt", message);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Skips when the client is not connected, the topic is null, or the topic is already in
     * topics. The QoS passed is topics.size() after the add, so the first topic on a fresh client
     * is requested at QoS 1.
     */
    public void subscribe(String pid) {
        if (!this.client.isConnected() || pid == null || this.topics.contains(pid)) {
            log("忽略订阅");
            return;
        }
        try {
            log("开始订阅:" + pid);
            this.topics.add(pid);
            this.client.subscribe(pid, this.topics.size(), null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    log("订阅成功");
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    log("订阅失败");
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始连接
     */
    public synchronized void connect(int flag) {
        // The guards are checked in order: init done, no fetch running, no connect in flight, app
        // resumed. The flag value only appears in the log.
        if (application == null) {
            log("请先初始化 init()");
            return;
        }
        if (fetchingConfig) {
            log("获取配置中");
            return;
        }
        if (connecting) {
            log("Connecting");
            return;
        }
        if (!resumed) {
            log("pause");
            return;
        }
        synchronized (setting) {
            if (setting.isConfig()) {
                // 如果配置有效，尝试连接
                log("开始连接 :" + flag + " isConnect:" + isConnected());
                // A valid config with no live session closes any leftover client, forgets its
                // topics, marks connecting, and queues exactly one connectTask.
                if (!isConnected()) {
                    log("\nMQTT参数:" + setting.toString());
                    this.disconnect(2);
                    topics.clear();
                    connecting = true;
                    TaskScheduler.cancel(connectTask);
                    TaskScheduler.schedule(connectTask);
                }
            } else {
                log((setting.isAutoConnect() ? "自动连接 配置无效" : "配置无效") + "isGetMqttParams:" + paramsRequested + " type:" + flag);
                // 如果配置无效，获取配置
                if (paramsRequested) {
                    getMqttParams(2);
                }
            }
        }
    }

    /**
     * 断开连接
     */
    public void disconnect(int flag) {
        // Status 1002 is posted only when a client exists. The callback is detached before
        // disconnecting so closing does not run connectionLost and its reconnect. close runs even
        // when the client was not connected, and the field is nulled so connectMqtt can build a
        // new client.
        log("stopMqtt flag: " + flag + " client==null:" + (client == null ? "true" : client.hashCode()));
        if (client != null) {
            postStatusChange(1002);
            try {
                client.setCallback(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isConnected()) {
                try {
                    client.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                log("disconnect mqtt");
            }
            try {
                client.close();
                log("close mqtt");
            } catch (Exception e) {
                e.printStackTrace();
            }
            client = null;

            this.release();
        }
    }

    /**
     * fromLog additionally writes the message to the log file, but only when the LogFileManager
     * class is present.
     */
    public void logMessage(String message, boolean fromLog) {
        if (message == null)
            return;
        printLog(message);
        if (fromLog && moduleChecker.isClassPresent("com.xm.xm_log_lib.LogFileManager")) {
            LogFileManager.get().putMqttLog(message);
        }
    }

    /**
     * 重置mqtt Authorization 值
     *
     * @param authorization
     */
    public void setAuthorization(String authorization) {
        // Takes effect on the next getMqttParams, which disconnects first.
        this.needReset = true;
        this.authorization = authorization;
        log("setAuthorization");
    }


    /**
     * 打印异常信息
     *
     * @param ex
     */
    public void logThrowable(Throwable ex) {
        // Logs the full stack trace text so it also reaches the log callback and the file log.
        try {
            if (ex == null) {
                log("logThrowable: ex=null");
            } else {
                StringWriter errors = new StringWriter();
                ex.printStackTrace(new PrintWriter(errors));
                log(errors.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on the Handler thread under the setting lock, so add or remove cannot change the list
     * mid-loop; an exception from one listener skips the remaining ones.
     */
    private void notifySendComplete() {
        synchronized (setting) {
            try {
                for (Object listener : listeners) {
                    ((XmMqttListener) listener).onMessageSendComplete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyStatusChange(int code) {
        synchronized (setting) {
            try {
                for (Object listener : listeners) {
                    ((XmMqttListener) listener).onStatusChange(code);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callers on any thread reach listeners only through the Handler, so handler must already be
     * set.
     */
    public void postStatusChange(int code) {
        handler.post(() -> notifyStatusChange(code));
    }


    /**
     * Stores the application that connect and setAutoConnect require, and hooks the SDK statistics
     * listener only when that library is present.
     */
    public void init(Application application) {
        this.application = application;
        if (moduleChecker.isSdkLogPresent()) {
            initSdkListener();
            SDKLog.get().setSDKMqttListener(sdkListener);
        }

    }

    /**
     * The flag holds the hash code of the client that started the connect, for logging only.
     */
    public class ConnectListener implements IMqttActionListener {
        private int flag;

        public ConnectListener(int flag) {
            this.flag = flag;
        }

        /**
         * Stops the reconnect loop and clears connecting, subscribes to the configured topic, then
         * posts onConnect(true) and status 1000.
         */
        @Override
        public void onSuccess(IMqttToken iMqttToken) {
            log("onSuccess: flag:" + flag + " " + iMqttToken.getClient().getClientId());
            getHandler().removeCallbacks(getReconnectTask());
            setConnecting(false);
            log("连接成功  time:" + (System.currentTimeMillis() - getConnectStartTime()));
            // 连接成功后订阅
            subscribe(getSetting().getSubscribe());
            // 更新连接状态
            postConnectResult(true);
            postStatusChange(1000);
        }

        /**
         * Clears the client id and closes the failed client so the next connect builds a new one;
         * onConnect(false) is posted and reconnectTask, if armed, keeps retrying.
         */
        @Override
        public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
            setConnecting(false);
            log("连接失败：" + throwable.getMessage());
            getSetting().setClientId(null);
            disconnect(4);
            throwable.printStackTrace();
            postConnectResult(false);
        }
    }

    /**
     * Empty key or secret reports 1200 at once; the version is logged only on the first call.
     */
    public void setAppKey(String appKey, String appSecret) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
            this.postStatusChange(1200);
        }
        if (firstRun) {
            MqttClient.getInstance().log("mqtt version:" + XmMqttManager.get().getVersion());
            firstRun = false;
        }
        log("configAppKey");

    }

    /**
     * Same locking and exception behaviour as notifySendComplete.
     */
    private void notifyConnect(boolean remoteConnected) {
        synchronized (setting) {
            try {
                for (Object listener : listeners) {
                    ((XmMqttListener) listener).onConnect(remoteConnected);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void postConnectResult(boolean remoteConnected) {
        handler.post(() -> notifyConnect(remoteConnected));
    }

    /**
     * Scratch state for the message being parsed, written under the setting lock; onMessage copies
     * it into finals before posting because the next message overwrites it.
     */
    int cmd;
    boolean responseFlag;
    JSONObject lastResponse = null;
    MqttTask pendingCallback = null;


    /**
     * 收到消息
     *
     * @param messageId
     * @param topic
     * @param payload
     */
    public void onMessage(int messageId, String topic, String payload) {
        // Parses the payload and, when its Seq value matches a pending request, replaces the
        // message id with that request's priority. Responses whose ActionId is not the
        // watch-device value complete the request: its callback is cancelled and the entry
        // removed. A watch-device response completes only a wake-up request, which also records
        // wake time and status. Any other watch-device response keeps the entry and is reported as
        // mqtt_wake_up_cs. For example, a matching seq whose task has priority 7 reaches listeners
        // as id 7.
        synchronized (setting) {
            cmd = messageId;
            responseFlag = false;
            lastResponse = null;
            pendingCallback = null;
            String seq = null;
            // A payload that is not valid JSON leaves lastResponse null, so listeners receive an
            // empty JSONObject and the original message id.
            if (payload != null) {
                try {
                    lastResponse = new JSONObject(payload);
                    if (lastResponse.has(XmMqttKeys.DeviceKeys.Seq)) {
                        seq = lastResponse.getString(XmMqttKeys.DeviceKeys.Seq);
                    }
                    if (lastResponse.has(XmMqttKeys.DeviceKeys.Result)) {
                        responseFlag = lastResponse.getBoolean(XmMqttKeys.DeviceKeys.Result);
                    }
                    if (seq != null && pendingRequests.containsKey(seq)) {
                        pendingCallback = (MqttTask) pendingRequests.get(seq);
                        cmd = pendingCallback.getPriority();
                        if (!lastResponse.has(XmMqttKeys.DeviceKeys.ActionId) || !XmMqttKeys.DeviceKeys.WatchDeviceValue.equals(lastResponse.getString(XmMqttKeys.DeviceKeys.ActionId))) {
                            handler.removeCallbacks(pendingCallback);
                            pendingRequests.remove(seq);
                        } else if (cmd == XmMqttMsgType.mqtt_wake_up) {
                            handler.removeCallbacks(pendingCallback);
                            pendingRequests.remove(seq);
                            if (moduleChecker.isSdkLogPresent()) {
                                SDKLog.get().getP2PWakeBean().setWake_up_time(System.currentTimeMillis());
                                try {
                                    JSONObject jsonObject = lastResponse.getJSONObject(XmMqttKeys.PayloadKey);
                                    if (jsonObject.has(XmMqttKeys.DeviceKeys.Status)) {
                                        SDKLog.get().getP2PWakeBean().setWake_status(jsonObject.getInt(XmMqttKeys.DeviceKeys.Status));

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            cmd = XmMqttMsgType.mqtt_wake_up_cs;
                        }
                    }
                    log("seq响应：" + seq + "  cmd:" + cmd);

                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            final int cmdSnapshot = cmd;
            final boolean flagSnapshot = responseFlag;
            final JSONObject dataSnapshot = lastResponse;
            handler.post(() -> notifyMessageArrived(cmdSnapshot, flagSnapshot, topic, dataSnapshot));
        }
    }

    /**
     * Runs on the Handler thread; a null response is replaced by an empty JSONObject so listeners
     * never receive null.
     */
    private void notifyMessageArrived(int messageId, boolean flag, String topic, JSONObject response) {
        synchronized (setting) {
            try {
                for (Object listener : listeners) {
                    XmMqttListener myListener = (XmMqttListener) listener;
                    if (safeCallback) {
                        try {
                            myListener.onMessageArrived(messageId, flag, topic, response == null ? new JSONObject() : response);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        myListener.onMessageArrived(messageId, flag, topic, response == null ? new JSONObject() : response);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delivered as (flag, result, task) to each listener, under the same safeCallback wrapping as
     * arrived messages.
     */
    private void notifySendResult(int flag, int result, JSONObject task) {
        synchronized (setting) {
            try {
                for (Object listener : listeners) {
                    XmMqttListener myListener = (XmMqttListener) listener;
                    if (safeCallback) {
                        try {
                            myListener.onMessageSendResult(flag, result, task);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        myListener.onMessageSendResult(flag, result, task);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Arguments are swapped on the way through: the listener's first argument is flag and its
     * second is cmd, delivered 500 ms later.
     */
    public void postResponseDelayed(int cmd, int flag, JSONObject task) {
        handler.postDelayed(() -> notifySendResult(flag, cmd, task), 500);
    }

    /**
     * 添加mqtt资料信息监听
     *
     * @param listener
     * @return
     */
    public int addListener(XmMqttListener listener) {
        // Returns 1 when the listener is added, and 0 for null or a listener already in the list.
        synchronized (setting) {
            if (listener == null || listeners.contains(listener)) {
                return 0;
            }
            listeners.add(listener);
            log("mqtt 消息监听数量：" + listeners.size());
            return 1;
        }
    }

    /**
     * 移除mqtt资料信息监听
     *
     * @param listener
     * @return
     */
    public int removeListener(XmMqttListener listener) {
        // Returns 1 only when a listener that was present is removed.
        synchronized (setting) {
            if (listener != null && listeners.contains(listener)) {
                listeners.remove(listener);
                log("mqtt 消息监听数量：" + listeners.size());
                return 1;
            }
            return 0;
        }
    }


    /**
     * 设置自动连接
     *
     * @param flag
     */
    public int setAutoConnect(boolean autoConnect, int flag) {
        // Returns -1 before init has set the application.
        if (application == null) {
            log("请先初始化 init()");
            return -1;
        }
        // Turning on registers the lifecycle callbacks and the CONNECTIVITY_CHANGE receiver once,
        // using networkReceiver as the marker; turning off unregisters both. Either way it returns
        // 0.
        setting.setAutoConnect(autoConnect);
        log("setAutoConnect:" + autoConnect + " flag:" + flag);
        if (!autoConnect) {
            try {
                if (networkReceiver != null) {
                    application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                    log("unregisterReceiver：android.net.conn.CONNECTIVITY_CHANGE");
                    application.unregisterReceiver(networkReceiver);
                    networkReceiver = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            try {
                if (networkReceiver == null) {
                    application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
                    networkReceiver = new NetworkReceiver();
                    networkReceiver.setListener(networkListener);
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                    application.registerReceiver(networkReceiver, filter);
                    log("registerReceiver：android.net.conn.CONNECTIVITY_CHANGE");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Cancels a queued connect so a paused app does not connect afterwards. Earlier disconnect
     * posts are not removed, and each one re-checks resumed when it runs.
     */
    private void scheduleAutoDisconnect() {
        TaskScheduler.cancel(connectTask);
        handler.postDelayed(disconnectTask, setting.getAuto_disconnect_time());
    }

    /**
     * A non-zero seq from expands is returned as given; otherwise a random value in [0,
     * 1000000000) is drawn. For example, with lastSeq 123 a draw of 123 is redrawn.
     */
    public int nextSeq(XmExpands expands) {
        int nextSeq;
        if (expands == null || expands.getSeq() == 0) {
            nextSeq = random.nextInt(1000000000);
        } else {
            nextSeq = expands.getSeq();
        }
        // A random value equal to the previous seq is drawn again.
        if (lastSeq == nextSeq && (expands == null || expands.getSeq() == 0)) {
            nextSeq = nextSeq(expands);
        }
        lastSeq = nextSeq;
        return nextSeq;
    }

    Random random = new Random();

    public Runnable getReconnectTask() {
        return reconnectTask;
    }

    public XmMqttSetting getSetting() {
        return setting;
    }

    public Handler getHandler() {
        return handler;
    }

    public long getConnectStartTime() {
        return connectStartTime;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public String getResumedActivityName() {
        return activityName;
    }

    public void setResumed(boolean resumed) {
        this.resumed = resumed;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
    }

    public void setFetchingConfig(boolean fetchingConfig) {
        this.fetchingConfig = fetchingConfig;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    /**
     * Public entry used by the lifecycle pause callback.
     */
    public void scheduleAutoDisconnectNow() {
        this.scheduleAutoDisconnect();
    }

    /**
     * Built once; it reports the last resumed activity name, while its context is always null.
     */
    private void initSdkListener() {
        if (sdkListener == null)
            sdkListener = new SDKMqttListener() {
                @Override
                public Context getContext() {
                    return null;
                }

                @Override
                public String getActivityName() {
                    return getResumedActivityName();
                }
            };
    }
}
