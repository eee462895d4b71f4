/*
 * Public entry point of the SDK: a lazily created process-wide singleton that forwards connection,
 * listener, logging and configuration calls to MqttClient's shared instance and device commands to
 * one of two senders. Calls that name a device by id strings go to the LegacyMqttSender. Calls
 * that take XmExpands go to MqttCommandSender, each with an XmMqttMsgType constant chosen here as
 * the message id, so callers never pick it. Building the manager also gives MqttClient a Handler
 * on the main looper. Several method names are overloaded, with an id-string form and an XmExpands
 * form.
 */
package com.xm.xm_mqtt;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.IntRange;

import com.xm.xm_mqtt.bean.MqttLogcatBean;
import com.xm.xm_mqtt.bean.PirRadarParams;
import com.xm.xm_mqtt.bean.XmExpands;
import com.xm.xm_mqtt.bean.XmMqttMsgType;
import com.xm.xm_mqtt.bean.XmMqttSetting;
import com.xm.xm_mqtt.bean.XmWakeBean;
import com.xm.xm_mqtt.callback.XmMqttListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mqtt管理类
 *
 */

public class XmMqttManager {
    /**
     * Created on the first get() call; nothing in this class resets it, so get() keeps returning
     * the same manager after releaseMqtt or stopMqtt.
     */
    private static XmMqttManager inst;

    /**
     * Receives every call that addresses a device by id strings; created once in the constructor
     * and never replaced.
     */
    private LegacyMqttSender legacySender;
    /**
     * Receives every XmExpands-addressed call, plus the activity, logcat, event and app-control
     * calls.
     */
    private MqttCommandSender commandSender;

    private XmMqttManager() {
        legacySender = new LegacyMqttSenderImpl();
        commandSender = new MqttCommandPublisher();

        // Either branch hands MqttClient a Handler bound to the main looper. The no-argument
        // Handler binds to the current thread's looper, which here is the main one. A background
        // thread needs the explicit main looper, because it may have no looper and the no-argument
        // constructor would then throw.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            MqttClient.getInstance().setHandler(new Handler());
        } else {
            MqttClient.getInstance().setHandler(new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * Synchronized so that two threads making the first call cannot both construct a manager and
     * each install a Handler.
     */
    public static synchronized XmMqttManager get() {
        if (null == inst) {
            inst = new XmMqttManager();
        }
        return inst;
    }

    /**
     * Listeners are held by MqttClient, not by this manager; removeXmMqttListener and
     * removeAllXmMqttListener undo this.
     */
    public void addXmMqttListener(XmMqttListener listener) {
        MqttClient.getInstance().addListener(listener);
    }

    public void configAppKey(String url, String secretKey) {
        MqttClient.getInstance().setAppKey(url, secretKey);
    }

    /**
     * Hands the flag to MqttClient.setSafeCallback without keeping it here.
     */
    public void enableCaptureCrash(boolean enable) {
        MqttClient.getInstance().setSafeCallback(enable);
    }

    /**
     * The setLog overloads call setters on the object returned here, fetching it anew for each
     * setter.
     */
    public XmMqttSetting getMqttConfigSetting() {
        return MqttClient.getInstance().getSettingValue();
    }

    /**
     * Always passes 0 and returns nothing to the caller.
     */
    public void getMqttParams() {
        MqttClient.getInstance().getMqttParams(0);
    }

    /**
     * Reports the constant XmMqttKeys.SdkVersion without querying the client.
     */
    public String getVersion() {
        return XmMqttKeys.SdkVersion;
    }

    public void init(Application app) {
        MqttClient.getInstance().init(app);
    }

    public boolean isConnected() {
        return MqttClient.getInstance().isConnected();
    }

    public void logMqttListenerFlag() {
        MqttClient.getInstance().logListeners();
    }

    /**
     * Calls MqttClient.shutdown, which is a separate call from the disconnect that stopMqtt makes;
     * the manager and its senders stay in place afterwards.
     */
    public void releaseMqtt() {
        MqttClient.getInstance().shutdown();
    }

    public void removeAllXmMqttListener() {
        MqttClient.getInstance().clearListeners();
    }

    public void removeXmMqttListener(XmMqttListener listener) {
        MqttClient.getInstance().removeListener(listener);
    }

    /**
     * Forwards the same way as sendEvent: the topic argument becomes the event keyword and the
     * caller's tid passes unchanged.
     */
    public void sendAction(XmExpands expands, String topic, int tid, JSONObject actionController) {
        commandSender.sendEvent(expands, topic, tid, actionController);
    }

    /**
     * Uses tid 0 here instead of an XmMqttMsgType constant.
     */
    public void sendActivityPlan() {
        commandSender.sendActivityPlan(0);
    }

    /**
     * Also uses tid 0; the device id goes as deviceSn, type as actionType and name as
     * activityPoint.
     */
    public void sendActivityPoint(String deviceId, int type, String name) {
        commandSender.sendActivityPoint(0, deviceId, type, name);
    }

    public void sendAlertType(XmExpands expands, int msg) {
        commandSender.sendAlertType(XmMqttMsgType.mqtt_setup_alert_type, expands, msg);
    }

    public void sendAlertVoice(XmExpands expands, int msg) {
        commandSender.sendAlertVoice(XmMqttMsgType.mqtt_setup_alert_voice, expands, msg);
    }

    /**
     * Keeps the caller's tid, unlike the typed senders below that fix it from XmMqttMsgType.
     */
    public void sendAppControl(final XmExpands expands, final int tid, final JSONObject JsonObj) {
        commandSender.sendAppControl(expands, tid, JsonObj);
    }

    public void sendArbitrarilyMessage(String deviceId, JSONObject params) {
        legacySender.sendArbitraryMessage(deviceId, params);
    }

    @Deprecated
    public void sendBleLogcatDev(String deviceId, String msg) {
        legacySender.sendBleLogcat(deviceId, msg);
    }

    /**
     * Wraps a text message as a bind event for the legacy sender. For msg "scan ok" the body is
     * {"msg":"scan ok"} and the header is {"type":"app_operate"}, the event is "ble_bind", and the
     * device id goes as clientId.
     */
    public void sendBleLogcatExp(String deviceId, String msg) {
        try {
            final JSONObject header = new JSONObject();
            header.put("type", "app_operate");

            final JSONObject body = new JSONObject();
            body.put("msg", msg);

            legacySender.sendBindEvent("ble_bind", deviceId, body, header);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * enable goes out as state and actionType as buzzerMillsecond, following the sender's
     * parameter order.
     */
    public void sendBuzzerSwitch(XmExpands expands, int enable, long sourceType, int actionType) {
        commandSender.sendBuzzerSwitch(XmMqttMsgType.mqtt_setup_buzzer_switch, expands, enable, sourceType, actionType);
    }

    public void sendChangeData(XmExpands expands, JSONObject obj) {
        commandSender.sendChangeData(XmMqttMsgType.mqtt_change_data, expands, obj);

    }

    @Deprecated
    public void sendChannelString(String deviceId, String productId, JSONObject param) {
        legacySender.sendChannelMessage(deviceId, productId, param);
    }

    public void sendConfigureWiFI(XmExpands expands, String type, String wifiContent, long start_converse_time) {
        commandSender.sendConfigureWifi(XmMqttMsgType.mqtt_setup_configure_wifi, expands, type, wifiContent, start_converse_time);
    }

    public void sendCurrentStreamQuality(XmExpands expands, int msg) {
        commandSender.sendCurrentStreamQuality(XmMqttMsgType.mqtt_live_current_stream_quality, expands, msg);
    }

    @Deprecated
    public void sendDDAlertState(String deviceId, String productId, int mode) {
        legacySender.sendDdAlertState(deviceId, productId, mode);
    }

    @Deprecated
    public void sendDDLed(String deviceId, String productId, int ledStatus) {
        legacySender.sendDdLed(deviceId, productId, ledStatus);
    }

    @Deprecated
    public void sendDDRingtoneVolume(String deviceId, String productId, int volume) {
        legacySender.sendDdRingtoneVolume(deviceId, productId, volume);
    }

    @Deprecated
    public void sendDDTonesType(String deviceId, String productId, int toneType) {
        legacySender.sendDdTonesType(deviceId, productId, toneType);
    }

    @Deprecated
    public void sendDeleteDevice(String deviceId, String productId) {
        legacySender.sendDeleteDevice(deviceId, productId);
    }

    public void sendEvent(XmExpands expands, String event, int tid, JSONObject params) {
        commandSender.sendEvent(expands, event, tid, params);
    }

    public void sendFormatExpandStorage(XmExpands expands, int sdcardSourceType, int operateType) {
        commandSender.sendFormatExpandStorage(XmMqttMsgType.mqtt_setup_format_expand_storage, expands, sdcardSourceType, operateType);
    }

    @Deprecated
    public void sendFormatSDCard(String deviceId, String productId, int format) {
        legacySender.sendFormatSdCard(deviceId, productId, format);
    }

    public void sendKeepAlive(XmExpands expands, int dataMode, int duration) {
        commandSender.sendKeepAlive(XmMqttMsgType.mqtt_setup_keep_alive, expands, dataMode, duration);
    }

    public void sendLedStatus(XmExpands expands, int mode) {
        commandSender.sendLedStatus(XmMqttMsgType.mqtt_setup_led_status, expands, mode);
    }

    /**
     * Same id and sender method as the deprecated setLightStatusProc(XmExpands, boolean); this
     * form passes the int through unchanged.
     */
    public void sendLightStatus(XmExpands expands, int lightStatus) {
        commandSender.setLightStatusCmd(XmMqttMsgType.mqtt_setup_light_status_proc, expands, lightStatus);
    }

    public void sendLiveAppRecordVideo(XmExpands expands, int msg) {
        commandSender.sendLiveAppRecordVideo(XmMqttMsgType.mqtt_live_app_record_video, expands, msg);
    }

    public void sendLiveMicStatus(XmExpands expands, int msg) {
        commandSender.sendLiveMicStatus(XmMqttMsgType.mqtt_live_mic_status, expands, msg);
    }

    public void sendLiveStreamQuality(XmExpands expands, int msg) {
        commandSender.sendLiveStreamQuality(XmMqttMsgType.mqtt_live_stream_quality, expands, msg);
    }

    /**
     * The device id is passed as the topic, and the caller's tid is kept.
     */
    public void sendLogcatMessage(int tid, String deviceId, MqttLogcatBean bean) {
        commandSender.sendLogcatMessage(tid, deviceId, bean);
    }

    public void sendMicStatus(XmExpands expands, int mode) {
        commandSender.sendMicStatus(XmMqttMsgType.mqtt_setup_mic_status, expands, mode);
    }

    public void sendMirrorMode(XmExpands expands, int mode) {
        commandSender.sendMirrorMode(XmMqttMsgType.mqtt_setup_mirror_mode, expands, mode);
    }

    /**
     * Returns nothing: the int that sendMessage reports is discarded here.
     */
    public void sendMqttMessage(String topic, JSONObject msg) {
        legacySender.sendMessage(topic, msg);
    }

    /**
     * Sends mqtt_setup_vision_proc through setNightVisionMode, while setVisionProc sends the same
     * id through setVisionModeCmd.
     */
    public void sendNightVisionMode(XmExpands expands, int mode) {
        commandSender.setNightVisionMode(XmMqttMsgType.mqtt_setup_vision_proc, expands, mode);
    }

    public void sendNotificationMode(XmExpands expands, int mode) {
        commandSender.setNotificationMode(XmMqttMsgType.mqtt_notification_mode, expands, mode);
    }

    /**
     * The second argument, named params, is passed as the productId.
     */
    @Deprecated
    public void sendOTAUpdate(String deviceId, String params) {
        legacySender.sendOtaUpdate(deviceId, params);
    }

    public void sendPackageDetectionSwitch(XmExpands expands, int msg) {
        commandSender.sendPackageDetectionSwitch(XmMqttMsgType.mqtt_setup_package_detection_switch, expands, msg);
    }

    public void sendPairedDevice(XmExpands expands, int pairedDevice, int seconds, String message) {
        commandSender.sendPairedDevice(XmMqttMsgType.mqtt_setup_paired_device, expands, pairedDevice, seconds, message);
    }

    public void sendPirRadar(XmExpands expands, PirRadarParams params) {
        commandSender.sendPirRadar(XmMqttMsgType.mqtt_setup_pir_radar, expands, params);
    }

    @Deprecated
    public void sendQuickReply(String deviceId, String productId, int quickReply) {
        legacySender.sendQuickReply(deviceId, productId, quickReply);
    }

    /**
     * sendRebootDevice and sendRestartDevice(XmExpands) send the same mqtt_device_restart id,
     * through rebootDevice and restartDevice respectively.
     */
    public void sendRebootDevice(XmExpands expands) {
        commandSender.rebootDevice(XmMqttMsgType.mqtt_device_restart, expands);
    }

    @Deprecated
    public void sendRestartDevice(String deviceId, String productId) {
        legacySender.sendRestartDevice(deviceId, productId);
    }

    /**
     * Array form; the JSONObject overload sends the same id through sendSceneModeConfig, so a call
     * with a literal null is ambiguous and does not compile without a cast.
     */
    public void sendSceneMode(XmExpands expands, JSONArray jsonArray) {
        commandSender.sendSceneMode(XmMqttMsgType.mqtt_setup_scene_mode, expands, jsonArray);
    }

    @Deprecated
    public void sendScreenParams(String deviceId, String productId, boolean on, int type, int period) {
        legacySender.setScreenParams(deviceId, productId, on, type, period);
    }

    public void sendSetChargeMode(XmExpands expands, int chargeMode) {
        commandSender.setChargeMode(XmMqttMsgType.mqtt_setup_charge_mode, expands, chargeMode);
    }

    public void sendSpeakerState(XmExpands expands, int msg) {
        commandSender.sendSpeakerState(XmMqttMsgType.mqtt_setup_SpeakerState, expands, msg);
    }

    public void sendSpeakerVol(XmExpands expands, @IntRange(from = 0, to = 100) int msg) {
        commandSender.setSpeakerVolume(XmMqttMsgType.mqtt_setup_speaker_vol, expands, msg);
    }

    public void sendSpotlightBrightness(XmExpands expands, int msg) {
        commandSender.sendSpotlightBrightness(XmMqttMsgType.mqtt_setup_spotlight_brightness, expands, msg);
    }

    public void sendSpotlightType(XmExpands expands, int msg) {
        commandSender.sendSpotlightType(XmMqttMsgType.mqtt_setup_spotlight_type, expands, msg);
    }

    public void sendTimeLapse(XmExpands expands, long creatTime, long duration, long period, long resolution) {
        commandSender.sendTimeLapse(XmMqttMsgType.mqtt_setup_time_lapse, expands, creatTime, duration, period, resolution);
    }

    public void sendVideoQuality(XmExpands expands, int msg) {
        commandSender.sendVideoQuality(XmMqttMsgType.mqtt_video_quality, expands, msg);
    }

    public void sendVision(XmExpands expands, int index, int mode) {
        commandSender.sendVision(XmMqttMsgType.mqtt_setup_vision, expands, index, mode);
    }

    public void sendVisualSwitch(XmExpands expands, int visionIndex, int switchOn) {
        commandSender.sendVisualSwitch(XmMqttMsgType.mqtt_setup_visual_switch, expands, visionIndex, switchOn);
    }

    /**
     * Forwards the same way as wakeupMode; the two-argument sendWakeUp adds a retry count.
     */
    public void sendWakeUp(XmWakeBean wakeBean) {
        legacySender.sendWakeUp(wakeBean);
    }

    public void setAuthorization(final String value) {
        MqttClient.getInstance().setAuthorization(value);
    }

    /**
     * Returns whatever the client's setAutoConnect reports.
     */
    public int setAutoConnect(boolean auto) {
        // Passes a fixed 2 alongside the flag.
        return MqttClient.getInstance().setAutoConnect(auto, 2);
    }

    /**
     * Not deprecated although it uses the id-string sender. Arguments map by position, so mode
     * arrives as interval, on_interval as delay, off_interval as smart and duration as
     * actionNumber.
     */
    public void setAutoRespond(String deviceId, String productId, boolean onOff, int mode, int on_interval, int off_interval, int duration) {
        legacySender.setAutoRespond(deviceId, productId, onOff, mode, on_interval, off_interval, duration);
    }

    @Deprecated
    public void setCameraOn(String deviceId, String productId, boolean on) {
        legacySender.setCameraOn(deviceId, productId, on);
    }

    @Deprecated
    public void setDetectionType(String deviceId, String productId, int detectionType) {
        legacySender.setDetectionType(deviceId, productId, detectionType);
    }

    @Deprecated
    public void setHDROn(String deviceId, String productId, boolean hdrMode) {
        legacySender.setHdrOn(deviceId, productId, hdrMode);
    }

    @Deprecated
    public void setLightStatusProc(String deviceId, String productId, boolean lightStatus) {
        legacySender.setLightStatus(deviceId, productId, lightStatus);
    }

    /**
     * Changes only the log flag; the two-argument overload also sets the logger flag.
     */
    @Deprecated
    public void setLog(boolean log) {
        getMqttConfigSetting().setLog(log);
    }

    @Deprecated
    public void setLogoOn(String deviceId, String productId, boolean logoOn) {
        legacySender.setLogoOn(deviceId, productId, logoOn);
    }

    @Deprecated
    public void setMicVol(String deviceId, String productId, boolean open, @IntRange(from = 0, to = 100) int vol) {
        legacySender.setMicVolume(deviceId, productId, open, vol);
    }

    @Deprecated
    public void setMirrorModeProc(final String deviceId, final String productId, @IntRange(from = 0, to = 3) int mirrorMode) {
        legacySender.setMirrorMode(deviceId, productId, mirrorMode);
    }

    @Deprecated
    public void setMotionDetectionSwitch(String deviceId, String productId, @IntRange(from = 0, to = 1) int status) {
        legacySender.setMotionDetectionSwitch(deviceId, productId, status);
    }

    @Deprecated
    public void setPirProc(final String deviceId, final String productId, final boolean onOff, @IntRange(from = 0, to = 100) int timePeriod) {
        legacySender.setPirProcess(deviceId, productId, onOff, timePeriod);
    }

    public void setPrivacyArea(XmExpands expands, JSONObject obj) {
        commandSender.setPrivacyArea(XmMqttMsgType.mqtt_setup_area_privacy_rect, expands, obj);
    }

    @Deprecated
    public void setRecordAudioSwiProc(final String deviceId, final String productId, @IntRange(from = 0, to = 1) final int status) {
        legacySender.setRecordAudioSwitch(deviceId, productId, status);
    }

    @Deprecated
    public void setRecordWorkModeProc(final String deviceId, final String productId, @IntRange(from = 0, to = 3) final int poweroffmode, @IntRange(from = 8, to = 120) final int standbytime,
                                      @IntRange(from = 3, to = 60) final int videoscope) {
        legacySender.setRecordWorkMode(deviceId, productId, poweroffmode, standbytime, videoscope);
    }

    @Deprecated
    public void setRing_volProc(String deviceId, String productId, @IntRange(from = 0, to = 100) int vol) {
        legacySender.setRingVolume(deviceId, productId, vol);
    }

    @Deprecated
    public void setSceneModeProc(String deviceId, String productId, @IntRange(from = 0, to = 2) int sceneMode, @IntRange(from = 0, to = 1) int withLight,
                                 @IntRange(from = 0, to = 1) int withPhoto, @IntRange(from = 0, to = 1) int withRecord, @IntRange(from = 0, to = 1) int withAlarm) {
        legacySender.setSceneMode(deviceId, productId, sceneMode, withLight, withPhoto, withRecord, withAlarm);
    }

    @Deprecated
    public void setSenseArea(String deviceId, String productId, JSONArray senseArea) {
        legacySender.setSenseArea(deviceId, productId, senseArea);
    }

    @Deprecated
    public void setSpeaker_volProc(final String deviceId, final String productId, @IntRange(from = 0, to = 100) int percentage1_10) {
        legacySender.setSpeakerVolume(deviceId, productId, percentage1_10);
    }

    @Deprecated
    public void setVisionProc(final String deviceId, final String productId, @IntRange(from = 0, to = 3) int visionMode) {
        legacySender.setVisionMode(deviceId, productId, visionMode);
    }

    @Deprecated
    public void setZoneCtrlProc(final String deviceId, final String productId, @IntRange(from = 0, to = 1) final int status, final int timeInterval, String zoneName) {
        legacySender.setZoneCtrl(deviceId, productId, status, timeInterval, zoneName);
    }

    /**
     * connect here and disconnect in stopMqtt each get a fixed argument from this class; callers
     * cannot pass their own.
     */
    public void startConnect() {
        MqttClient.getInstance().connect(3);
    }

    public void stopMqtt() {
        MqttClient.getInstance().disconnect(7);
    }

    public void wakeupMode(XmWakeBean wake) {
        legacySender.sendWakeUp(wake);
    }


    /**
     * JSONObject form; the String overload sends the same mqtt_expand_channel id through
     * sendChannelStringCmd, so a call with a literal null will not compile without a cast.
     */
    public void sendChannelString(XmExpands expands, JSONObject params) {
        commandSender.sendChannelJsonCmd(XmMqttMsgType.mqtt_expand_channel, expands, params);
    }

    /**
     * Most methods from here on share a name with an id-string method above; overload resolution
     * on argument types decides at compile time which sender a call reaches.
     */
    public void sendDDAlertState(XmExpands expands, int mode) {
        commandSender.sendDdAlertStateCmd(XmMqttMsgType.mqtt_setup_dd_alert_state, expands, mode);
    }

    public void sendDDLed(XmExpands expands, int ledStatus) {
        commandSender.sendDdLedCmd(XmMqttMsgType.mqtt_setup_dd_led_state, expands, ledStatus);
    }

    public void sendDDRingtoneVolume(XmExpands expands, int volume) {
        commandSender.sendDdRingtoneVolumeCmd(XmMqttMsgType.mqtt_setup_dd_ringtone_volume, expands, volume);
    }

    public void sendDDTonesType(XmExpands expands, int toneType) {
        commandSender.sendDdTonesTypeCmd(XmMqttMsgType.mqtt_setup_dd_tones_type, expands, toneType);
    }

    public void sendDeleteDevice(XmExpands expands) {
        commandSender.sendDeleteDevice(XmMqttMsgType.mqtt_device_delete, expands);
    }

    public void sendFormatSDCard(XmExpands expands, int format) {
        commandSender.sendFormatSdCard(XmMqttMsgType.mqtt_setup_format_sd_card, expands, format);
    }

    public void sendOTAUpdate(XmExpands expands) {
        commandSender.sendOtaUpdate(XmMqttMsgType.mqtt_request_ota_update, expands);
    }

    public void sendQuickReply(XmExpands expands, int quickReply) {
        commandSender.sendQuickReply(XmMqttMsgType.mqtt_setup_quick_reply, expands, quickReply);
    }

    public void sendRestartDevice(final XmExpands expands) {
        commandSender.restartDevice(XmMqttMsgType.mqtt_device_restart, expands);
    }

    public void sendSceneMode(XmExpands expands, JSONObject params) {
        commandSender.sendSceneModeConfig(XmMqttMsgType.mqtt_setup_scene_mode, expands, params);
    }

    public void sendScreenParams(XmExpands expands, boolean on, int type, int period) {
        commandSender.sendScreenParamsCmd(XmMqttMsgType.mqtt_setup_screen, expands, on, type, period);
    }

    /**
     * retry is forwarded as the flag of sendWakeUpWithFlag.
     */
    public void sendWakeUp(XmWakeBean wakeBean, int retry) {
        legacySender.sendWakeUpWithFlag(wakeBean, retry);
    }

    public void setAutoRespond(XmExpands expands, boolean onOff, int mode, int on_interval, int off_interval, int duration) {
        commandSender.setAutoRespondCmd(XmMqttMsgType.mqtt_setup_auto_respond, expands, onOff, mode, on_interval, off_interval, duration);
    }

    public void setCameraOn(XmExpands expands, boolean on) {
        commandSender.setCameraOnCmd(XmMqttMsgType.mqtt_setup_camera_switch, expands, on);
    }

    public void setDetectionType(XmExpands expands, int detectionType) {
        commandSender.setDetectionTypeCmd(XmMqttMsgType.mqtt_setup_detection_type, expands, detectionType);
    }

    public void setHDROn(XmExpands expands, boolean hdrMode) {
        commandSender.setHdrOn(XmMqttMsgType.mqtt_setup_hdr_proc, expands, hdrMode);
    }

    @Deprecated
    public void setLightStatusProc(XmExpands expands, boolean lightStatus) {
        // Converts the boolean to 1 or 0 and sends the same id as sendLightStatus.
        commandSender.setLightStatusCmd(XmMqttMsgType.mqtt_setup_light_status_proc, expands, lightStatus ? 1 : 0);
    }

    @Deprecated
    public void setLog(boolean log, boolean io) {
        getMqttConfigSetting().setLog(log);
        getMqttConfigSetting().setLogger(io);
    }

    /**
     * Forwards an int, where the deprecated id-string overload takes a boolean.
     */
    public void setLogoOn(XmExpands expands, int logoOn) {
        commandSender.setLogoOn(XmMqttMsgType.mqtt_setup_logo_proc, expands, logoOn);
    }

    public void setMicVol(XmExpands expands, boolean open, @IntRange(from = 0, to = 100) int vol) {
        commandSender.setMicVolume(XmMqttMsgType.mqtt_setup_mic_proc, expands, open, vol);
    }

    @Deprecated
    public void setMirrorModeProc(XmExpands expands, @IntRange(from = 0, to = 3) int mirrorMode) {
        // Sends mqtt_setup_mirror_mode_proc through setMirrorModeProcCmd, which is a separate id
        // and method from the ones sendMirrorMode uses.
        commandSender.setMirrorModeProcCmd(XmMqttMsgType.mqtt_setup_mirror_mode_proc, expands, mirrorMode);
    }

    public void setMotionDetectionSwitch(XmExpands expands, @IntRange(from = 0, to = 1) int status) {
        commandSender.setMotionDetectionSwitchCmd(XmMqttMsgType.mqtt_setup_motion_detection_switch, expands, status);
    }

    public void setPirProc(XmExpands expands, final boolean onOff, @IntRange(from = 0, to = 100) int timePeriod) {
        commandSender.setPirProcessCmd(XmMqttMsgType.mqtt_setup_pir_proc, expands, onOff, timePeriod);
    }

    public void setRecordAudioSwiProc(XmExpands expands, @IntRange(from = 0, to = 1) final int status) {
        commandSender.setRecordAudioSwitchCmd(XmMqttMsgType.mqtt_setup_record_audio_swi_pro, expands, status);
    }

    /**
     * Shorthand for the five-argument overload with protect left null.
     */
    public void setRecordWorkModeProc(XmExpands expands, final int poweroffmode, final int standbytime, final int videoscope) {
        setRecordWorkModeProc(expands, poweroffmode, standbytime, videoscope, null);
    }

    public void setRing_volProc(XmExpands expands, @IntRange(from = 0, to = 100) int vol) {
        commandSender.setRingVolumeCmd(XmMqttMsgType.mqtt_setup_ring_vol, expands, vol);
    }

    public void setSenseArea(XmExpands expands, JSONArray senseArea) {
        commandSender.setSenseAreaCmd(XmMqttMsgType.mqtt_setup_area_point, expands, senseArea);
    }

    /**
     * Same id and sender call as sendSpeakerVol; only the name differs.
     */
    public void setSpeaker_volProc(XmExpands expands, @IntRange(from = 0, to = 100) int percentage1_32) {
        commandSender.setSpeakerVolume(XmMqttMsgType.mqtt_setup_speaker_vol, expands, percentage1_32);
    }

    public void setVisionProc(XmExpands expands, int visionMode) {
        commandSender.setVisionModeCmd(XmMqttMsgType.mqtt_setup_vision_proc, expands, visionMode);
    }

    public void setZoneCtrlProc(XmExpands expands, @IntRange(from = 0, to = 1) final int status, final int timeInterval, String zoneName) {
        commandSender.setZoneCtrlCmd(XmMqttMsgType.mqtt_setup_zone_ctrl_proc, expands, status, timeInterval, zoneName);
    }

    public void sendChannelString(XmExpands expands, String params) {
        commandSender.sendChannelStringCmd(XmMqttMsgType.mqtt_expand_channel, expands, params);
    }

    /**
     * protect stays an Integer so that the four-argument overload can pass null through, while the
     * three ints are autoboxed on the way to setRecordWorkModeCmd.
     */
    public void setRecordWorkModeProc(XmExpands expands, final int poweroffmode, final int standbytime, final int videoscope, Integer protect) {
        commandSender.setRecordWorkModeCmd(XmMqttMsgType.mqtt_setup_record_work_mode_proc, expands, poweroffmode, standbytime, videoscope, protect);
    }

    /**
     * JSONObject form of setSenseArea, sent through setSenseAreaObject under the same
     * mqtt_setup_area_point id as the JSONArray form.
     */
    public void setSenseArea(XmExpands expands, JSONObject senseArea) {
        commandSender.setSenseAreaObject(XmMqttMsgType.mqtt_setup_area_point, expands, senseArea);
    }
}
