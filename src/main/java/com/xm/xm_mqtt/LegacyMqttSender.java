/*
 * Contract for the older device commands, addressed by a device id and product id rather than an
 * XmExpands object. XmMqttManager reaches it through its id-string methods, most of them
 * deprecated, and only forwards arguments. sendMessage is the only method that returns a value.
 */
package com.xm.xm_mqtt;

import com.xm.xm_mqtt.bean.XmWakeBean;

import org.json.JSONArray;
import org.json.JSONObject;

public interface LegacyMqttSender {

    void sendOtaUpdate(String deviceId, String productId);

    //设置视野
    void setVisionMode(String deviceId, String productId, int mode);

    /**
     * Only the deprecated XmMqttManager.setRecordWorkModeProc reaches this; the XmExpands form
     * goes to MqttCommandSender.setRecordWorkModeCmd instead.
     */
    void setRecordWorkMode(String deviceId, String productId, int lowPowerOverMode, int lowPowerCaptureInterval, int lowPowerMaxCaptureTimes);

    void setSceneMode(String deviceId, String productId, int sceneMode, int withLight, int withPhoto, int withRecord, int withAlarm);

    void setZoneCtrl(String deviceId, String productId, int zoneState, int zoneTimeout, String zoneName);

    void setSenseArea(String deviceId, String productId, JSONArray senseArea);

    void sendChannelMessage(String deviceId, String productId, JSONObject params);

    /**
     * XmMqttManager.sendBleLogcatExp calls this with the event "ble_bind", the device id as
     * clientId, a body {"msg": text} and a header {"type": "app_operate"}.
     */
    void sendBindEvent(String event, String clientId, JSONObject params, JSONObject header);

    void setHdrOn(String deviceId, String productId, boolean isOn);

    void setMicVolume(String deviceId, String productId, boolean mute, int vol);

    void setScreenParams(String sn, String product_id, boolean alwaysOn, int turnOffScreenMode, int turnOffScreenTime);

    void setAutoRespond(String deviceId, String productId, boolean autoRespond, int interval, int delay, int smart, int actionNumber);

    void setCameraOn(String deviceId, String productId, boolean isCameraOn);

    void setDetectionType(String deviceId, String productId, int alarm_sensitivity);

    void setLightStatus(String deviceId, String productId, boolean lightStatus);

    void setLogoOn(String deviceId, String productId, boolean bOn);

    void setPirProcess(String deviceId, String productId, boolean onOff, int timePeriod);

    /**
     * XmMqttManager.sendMqttMessage discards the int this returns.
     */
    int sendMessage(String topic, JSONObject body);

    void sendArbitraryMessage(String deviceId, JSONObject params);

    void sendBleLogcat(String deviceId, String msg);

    void sendQuickReply(String deviceId, String productId, int quickReply);

    void sendDeleteDevice(String deviceId, String productId);

    void sendDdAlertState(String deviceId, String productId, int mode);

    void sendRestartDevice(String deviceId, String productId);

    void setMirrorMode(String deviceId, String productId, int mirrorMode);

    void sendDdRingtoneVolume(String deviceId, String productId, int volume);

    void setSpeakerVolume(String deviceId, String productId, int vol);

    void sendDdTonesType(String deviceId, String productId, int toneType);

    void setRecordAudioSwitch(String deviceId, String productId, int status);

    void sendFormatSdCard(String deviceId, String productId, int format);

    void sendDdLed(String deviceId, String productId, int ledStatus);

    void setMotionDetectionSwitch(String deviceId, String productId, int status);

    void setRingVolume(String deviceId, String productId, int vol);

    /**
     * Reached from both XmMqttManager.sendWakeUp(XmWakeBean) and wakeupMode, which forward in the
     * same way.
     */
    void sendWakeUp(XmWakeBean bean);

    /**
     * XmMqttManager.sendWakeUp(bean, retry) passes its retry count as flag.
     */
    void sendWakeUpWithFlag(XmWakeBean bean, int flag);
}
