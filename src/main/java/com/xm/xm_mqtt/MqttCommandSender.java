/*
 * Contract for the newer device commands, each addressed through an XmExpands object and tagged
 * with an integer message id. XmMqttManager fills that id from an XmMqttMsgType constant chosen
 * per method, so the pairing in the manager decides the message type. A few calls instead take the
 * id as a plain argument or a fixed 0.
 */
package com.xm.xm_mqtt;

import com.xm.xm_mqtt.bean.MqttLogcatBean;
import com.xm.xm_mqtt.bean.PirRadarParams;
import com.xm.xm_mqtt.bean.XmExpands;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The first int of most methods, whatever its name (tid, buzzerSwitchCmd, timeLapseCmd,
 * sceneMode), is the slot that receives the message id from XmMqttManager.
 */
public interface MqttCommandSender {

    void setChargeMode(int tid, XmExpands expands, int chargeMode);

    void sendDdTonesTypeCmd(int tid, XmExpands expands, int toneType);

    /**
     * Takes an int status; XmMqttManager's deprecated boolean overload converts true to 1 and
     * false to 0 before calling.
     */
    void setLightStatusCmd(int tid, XmExpands expands, int lightStatus);

    //设置模式
    void setVisionModeCmd(int tid, XmExpands expands, int visionMode);

    void setNotificationMode(int tid, XmExpands expands, int mode);

    //夜视开关
    void setNightVisionMode(int tid, XmExpands expands, int mode);

    /**
     * XmMqttManager.sendActivityPlan always passes 0 as tid.
     */
    void sendActivityPlan(int tid);

    void restartDevice(int tid, XmExpands expands);

    /**
     * The last four parameters are boxed, so protect can be null; the four-argument
     * XmMqttManager.setRecordWorkModeProc passes null for it.
     */
    void setRecordWorkModeCmd(int tid, XmExpands expands, Integer poweroffmode, Integer standbytime, Integer videoscope, Integer protect);

    void setSenseAreaCmd(int tid, XmExpands expands, JSONArray senseArea);

    void sendChannelJsonCmd(int tid, XmExpands expands, JSONObject params);

    void sendPirRadar(int tid, XmExpands expands, PirRadarParams pirRadarParams);

    void sendChannelStringCmd(int tid, XmExpands expands, String params);

    /**
     * XmMqttManager.sendConfigureWiFI passes its type and wifiContent arguments as ssid and
     * passcode.
     */
    void sendConfigureWifi(int tid, XmExpands expands, String ssid, String passcode, long start_converse_time);

    void setCameraOnCmd(int tid, XmExpands expands, boolean isCameraOn);

    /**
     * XmMqttManager.setPirProc passes its onOff flag as pir and its 0 to 100 timePeriod as
     * percent.
     */
    void setPirProcessCmd(int tid, XmExpands expands, final boolean pir, int percent);

    void sendScreenParamsCmd(int tid, XmExpands expands, boolean alwaysOn, int timeoutMode, int timingTime);

    void setAutoRespondCmd(int tid, XmExpands expands, boolean autoRespond, int interval, int delay, int smart, int actionNumber);

    void setRecordAudioSwitchCmd(int tid, XmExpands expands, int status);

    /**
     * XmMqttManager.sendKeepAlive passes dataMode as keepAlive and duration as pushType.
     */
    void sendKeepAlive(int tid, XmExpands expands, int keepAlive, int pushType);

    void setZoneCtrlCmd(int tid, XmExpands expands, int status, int timeout, String zoneName);

    void sendBuzzerSwitch(int buzzerSwitchCmd, XmExpands expands, int state, long sourceType, int buzzerMillsecond);

    void sendTimeLapse(int timeLapseCmd, XmExpands expands, long creatTime, long duration, long period, long resolution);

    /**
     * actionType receives the activity point type, and activityPoint receives its name.
     */
    void sendActivityPoint(int tid, String deviceSn, int actionType, String activityPoint);

    /**
     * Takes an explicit topic instead of an XmExpands, and its tid comes from the caller rather
     * than a fixed constant.
     */
    void sendLogcatMessage(int tid, String topic, MqttLogcatBean log);

    /**
     * Unlike most methods, expands comes first and the tid is whatever the caller supplies;
     * XmMqttManager.sendAction and sendEvent both land here.
     */
    void sendEvent(XmExpands expands, String keyword, int tid, JSONObject params);

    void sendAppControl(XmExpands expands, int tid, JSONObject params);

    /**
     * 重启设备
     */
    void rebootDevice(int tid, XmExpands expands);

    void sendSceneMode(int tid, XmExpands expands, JSONArray sceneArray);

    void sendChangeData(int tid, XmExpands expands, JSONObject obj);

    void setHdrOn(int tid, XmExpands expands, boolean on);

    /**
     * 麦克风音量调节
     *
     * @param on      麦克风开关
     * @param vol     音量
     */
    void setMicVolume(int tid, XmExpands expands, boolean on, int vol);

    /**
     * led状态
     */
    void sendLedStatus(int tid, XmExpands expands, int mode);

    void sendVision(int tid, XmExpands expands, int index, int mode);

    void sendPairedDevice(int tid, XmExpands expands, int getCode, int seconds, String msg);

    /**
     * 触发ota升级
     */
    void sendOtaUpdate(int tid, XmExpands expands);

    void sendSceneModeConfig(int sceneMode, XmExpands expands, JSONObject params);

    /**
     * 控制当前直播/录放流的分辨率
     */
    void sendCurrentStreamQuality(int tid, XmExpands expands, int liveStream);

    /**
     * 格式化扩展存储
     */
    void sendFormatExpandStorage(int tid, XmExpands expands, int source, int operate);

    /**
     * 删除设备
     */
    void sendDeleteDevice(int tid, XmExpands expands);

    /**
     * 设置绘制防区
     */
    void setSenseAreaObject(int tid, XmExpands expands, JSONObject param);

    void sendAlertType(int tid, XmExpands expands, int alertType);

    void sendVisualSwitch(int tid, XmExpands expands, int visionIndex, int switchOn);

    /**
     * 隐私防区控制
     */
    void setPrivacyArea(int tid, XmExpands expands, JSONObject param);

    void sendLiveAppRecordVideo(int tid, XmExpands expands, int state);

    void sendDdLedCmd(int tid, XmExpands expands, int ledStatus);

    void sendVideoQuality(int tid, XmExpands expands, int quality);

    void setLogoOn(int tid, XmExpands expands, int bOn);

    void sendFormatSdCard(int tid, XmExpands expands, int format);

    //设置扬声器音量
    void setSpeakerVolume(int tid, XmExpands expands, int vol);

    void sendQuickReply(int tid, XmExpands expands, int quickReply);

    //用户端上报Spotlight类型
    void sendSpotlightType(int tid, XmExpands expands, int status);

    void setMotionDetectionSwitchCmd(int tid, XmExpands expands, int status);

    void setRingVolumeCmd(int tid, XmExpands expands, int vol);

    void sendMirrorMode(int tid, XmExpands expands, int mode);

    void sendDdRingtoneVolumeCmd(int tid, XmExpands expands, int vol);

    void setMirrorModeProcCmd(int tid, XmExpands expands, int mode);

    void sendMicStatus(int tid, XmExpands expands, int status);

    void sendSpeakerState(int tid, XmExpands expands, int status);

    void sendAlertVoice(int tid, XmExpands expands, int msg);

    void setDetectionTypeCmd(int tid, XmExpands expands, int type);

    void sendDdAlertStateCmd(int tid, XmExpands expands, int mode);

    void sendPackageDetectionSwitch(int tid, XmExpands expands, int status);

    void sendLiveMicStatus(int tid, XmExpands expands, int status);

    void sendLiveStreamQuality(int tid, XmExpands expands, int quality);

    // 调节Spotlight灯强度
    void sendSpotlightBrightness(int tid, XmExpands expands, int brightness);

}
