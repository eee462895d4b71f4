/*
 * Stand-in for the XM MQTT SDK's sender of its deprecated calls addressed by device id and product
 * id (absent from the tree). Each call is turned into the tree's own command for that device
 * (XmExpands with sn and product id) with the command id the manager gives the same command.
 */
package com.xm.xm_mqtt;

import com.xm.xm_mqtt.bean.MqttLogcatBean;
import com.xm.xm_mqtt.bean.XmExpands;
import com.xm.xm_mqtt.bean.XmWakeBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LegacyMqttSenderImpl implements LegacyMqttSender {
    private static final int WAKE_UP_ID = 9989;

    private final MqttCommandPublisher publisher = new MqttCommandPublisher();

    private static XmExpands device(String deviceId, String productId) {
        XmExpands expands = new XmExpands();
        expands.setSn(deviceId);
        expands.setProductId(productId);
        return expands;
    }

    @Override public void sendOtaUpdate(String deviceId, String productId) { publisher.sendOtaUpdate(11000, device(deviceId, productId)); }
    @Override public void setVisionMode(String deviceId, String productId, int mode) { publisher.setVisionModeCmd(10002, device(deviceId, productId), mode); }
    @Override public void setRecordWorkMode(String deviceId, String productId, int lowPowerOverMode, int lowPowerCaptureInterval, int lowPowerMaxCaptureTimes) {
        publisher.setRecordWorkModeCmd(10005, device(deviceId, productId), lowPowerOverMode, lowPowerCaptureInterval, lowPowerMaxCaptureTimes, null);
    }
    @Override public void setSceneMode(String deviceId, String productId, int sceneMode, int withLight, int withPhoto, int withRecord, int withAlarm) {
        JSONObject params = new JSONObject();
        try {
            params.put("scene_mode", sceneMode).put("with_light", withLight).put("with_photo", withPhoto)
                    .put("with_record", withRecord).put("with_alarm", withAlarm);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        publisher.sendSceneModeConfig(10024, device(deviceId, productId), params);
    }
    @Override public void setZoneCtrl(String deviceId, String productId, int zoneState, int zoneTimeout, String zoneName) { publisher.setZoneCtrlCmd(10008, device(deviceId, productId), zoneState, zoneTimeout, zoneName); }
    @Override public void setSenseArea(String deviceId, String productId, JSONArray senseArea) { publisher.setSenseAreaCmd(10017, device(deviceId, productId), senseArea); }
    @Override public void sendChannelMessage(String deviceId, String productId, JSONObject params) { publisher.sendChannelJsonCmd(990000, device(deviceId, productId), params); }
    @Override public void sendBindEvent(String event, String clientId, JSONObject params, JSONObject header) {
        try {
            publisher.sendEvent(device(clientId, null), event, 0, new JSONObject(params.toString()).put("header", header));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
    @Override public void setHdrOn(String deviceId, String productId, boolean isOn) { publisher.setHdrOn(10011, device(deviceId, productId), isOn); }
    @Override public void setMicVolume(String deviceId, String productId, boolean mute, int vol) { publisher.setMicVolume(10007, device(deviceId, productId), !mute, vol); }
    @Override public void setScreenParams(String sn, String productId, boolean alwaysOn, int turnOffScreenMode, int turnOffScreenTime) { publisher.sendScreenParamsCmd(10200, device(sn, productId), alwaysOn, turnOffScreenMode, turnOffScreenTime); }
    @Override public void setAutoRespond(String deviceId, String productId, boolean autoRespond, int interval, int delay, int smart, int actionNumber) { publisher.setAutoRespondCmd(10013, device(deviceId, productId), autoRespond, interval, delay, smart, actionNumber); }
    @Override public void setCameraOn(String deviceId, String productId, boolean isCameraOn) { publisher.setCameraOnCmd(10001, device(deviceId, productId), isCameraOn); }
    @Override public void setDetectionType(String deviceId, String productId, int alarmSensitivity) { publisher.setDetectionTypeCmd(10012, device(deviceId, productId), alarmSensitivity); }
    @Override public void setLightStatus(String deviceId, String productId, boolean lightStatus) { publisher.setLightStatusCmd(10003, device(deviceId, productId), lightStatus ? 1 : 0); }
    @Override public void setLogoOn(String deviceId, String productId, boolean bOn) { publisher.setLogoOn(10010, device(deviceId, productId), bOn ? 1 : 0); }
    @Override public void setPirProcess(String deviceId, String productId, boolean onOff, int timePeriod) { publisher.setPirProcessCmd(10006, device(deviceId, productId), onOff, timePeriod); }
    @Override public int sendMessage(String topic, JSONObject body) {
        publisher.sendToDefaultTopic(topic, body, null);
        return 0;
    }
    @Override public void sendArbitraryMessage(String deviceId, JSONObject params) { publisher.sendChannelJsonCmd(990000, device(deviceId, null), params); }
    @Override public void sendBleLogcat(String deviceId, String msg) {
        MqttLogcatBean bean = new MqttLogcatBean();
        bean.setMessage(msg);
        bean.setType("ble");
        publisher.sendLogcatMessage(1, deviceId, bean);
    }
    @Override public void sendQuickReply(String deviceId, String productId, int quickReply) { publisher.sendQuickReply(10018, device(deviceId, productId), quickReply); }
    @Override public void sendDeleteDevice(String deviceId, String productId) { publisher.sendDeleteDevice(9997, device(deviceId, productId)); }
    @Override public void sendDdAlertState(String deviceId, String productId, int mode) { publisher.sendDdAlertStateCmd(10803, device(deviceId, productId), mode); }
    @Override public void sendRestartDevice(String deviceId, String productId) { publisher.restartDevice(9998, device(deviceId, productId)); }
    @Override public void setMirrorMode(String deviceId, String productId, int mirrorMode) { publisher.sendMirrorMode(10027, device(deviceId, productId), mirrorMode); }
    @Override public void sendDdRingtoneVolume(String deviceId, String productId, int volume) { publisher.sendDdRingtoneVolumeCmd(10802, device(deviceId, productId), volume); }
    @Override public void setSpeakerVolume(String deviceId, String productId, int vol) { publisher.setSpeakerVolume(10015, device(deviceId, productId), vol); }
    @Override public void sendDdTonesType(String deviceId, String productId, int toneType) { publisher.sendDdTonesTypeCmd(10801, device(deviceId, productId), toneType); }
    @Override public void setRecordAudioSwitch(String deviceId, String productId, int status) { publisher.setRecordAudioSwitchCmd(10014, device(deviceId, productId), status); }
    @Override public void sendFormatSdCard(String deviceId, String productId, int format) { publisher.sendFormatSdCard(10019, device(deviceId, productId), format); }
    @Override public void sendDdLed(String deviceId, String productId, int ledStatus) { publisher.sendDdLedCmd(10800, device(deviceId, productId), ledStatus); }
    @Override public void setMotionDetectionSwitch(String deviceId, String productId, int status) { publisher.setMotionDetectionSwitchCmd(10100, device(deviceId, productId), status); }
    @Override public void setRingVolume(String deviceId, String productId, int vol) { publisher.setRingVolumeCmd(10016, device(deviceId, productId), vol); }
    @Override public void sendWakeUp(XmWakeBean bean) { sendWakeUpWithFlag(bean, 0); }
    @Override public void sendWakeUpWithFlag(XmWakeBean bean, int flag) {
        JSONObject params = new JSONObject();
        try {
            params.put(XmMqttKeys.P2pProductKey, bean.getP2p_product()).put(XmMqttKeys.P2pNameKey, bean.getP2p_name())
                    .put(XmMqttKeys.DeviceKeys.Mode, bean.getMode()).put("flag", flag);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        publisher.sendEvent(bean, "WakeUp", WAKE_UP_ID, params);
    }
}
