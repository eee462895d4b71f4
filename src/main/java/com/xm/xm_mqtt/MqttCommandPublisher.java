/*
 * Turns device settings and actions into JSON envelopes and publishes them over the shared MQTT
 * client. Each command fills a small payload object and passes it to one of the envelope builders.
 * buildRequest makes a request envelope with a command name, buildPublishPayload makes setting,
 * default and action envelopes and stamps an expiry, and buildResponse makes response envelopes.
 * The envelope then goes to sendWithSeq or sendMessage, which stamps a sequence string, publishes
 * to the topic from the client settings, queues a timeout task keyed by that sequence and reports
 * the publish result. Apart from one default expands object, all state lives in the MqttClient
 * singleton, so its settings, handler and connection must be ready before any command is called.
 */
package com.xm.xm_mqtt;

import android.text.TextUtils;

import com.xm.xm_log_lib.sdk_stat.SDKLog;
import com.xm.xm_mqtt.MqttConstants.ActionKeys;
import com.xm.xm_mqtt.MqttConstants.DeviceKeys;
import com.xm.xm_mqtt.MqttConstants.EventKeys;
import com.xm.xm_mqtt.bean.MqttLogcatBean;
import com.xm.xm_mqtt.bean.PirRadarParams;
import com.xm.xm_mqtt.bean.XmExpands;
import com.xm.xm_mqtt.bean.XmMqttMsgType;
import com.xm.xm_mqtt.bean.XmMqttSetting;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttCommandPublisher implements MqttCommandSender {
    /**
     * Default expands used only by sendActivityPlan and sendActivityPoint, which receive no
     * expands from the caller; one instance serves every such call, so any change made to it
     * carries over to later calls.
     */
    private XmExpands expands = new XmExpands();
    /**
     * Checked in sendMessage before the SDK log is touched, so a wake-up message updates the log's
     * wake state only when that log class can be loaded.
     */
    ClassAvailabilityChecker wakeHelper = new ClassAvailabilityChecker();

    @Override
    public void setChargeMode(int cmd, XmExpands  xmExpands, int data) {
        // A single-key setting: publishKeyValue puts {CHARGE_MODE: data} into a setting envelope,
        // and cmd becomes the message type that drives the timeout task and the response callback
        // in sendMessage.
        publishKeyValue(xmExpands, cmd, DeviceKeys.CHARGE_MODE, data);
    }

    @Override
    public void sendDdTonesTypeCmd(int cmd, XmExpands xmExpands, int value) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.TONES_TYPE,value);
    }
    @Override
    public void setLightStatusCmd(int cmd, XmExpands xmExpands, int value) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.LIGHT_STATUS,value);
    }


    @Override
    public void setVisionModeCmd(int cmd, XmExpands xmExpands, int value) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.VISION_MODE,value);
    }

    @Override
    public void setNotificationMode(int cmd, XmExpands xmExpands, int value) {
            publishKeyValue(xmExpands,cmd,DeviceKeys.NOTIFICATION_MODE,value);

    }
    @Override
    public void setNightVisionMode(int cmd, XmExpands xmExpands, int value) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.NIGHT_VISION_MODE,value);
    }

    @Override
    public void sendKeepAlive(int channelId, XmExpands xmExpands, int heartBeatTimeOs, int IsFullHeartBeat) {
        // The payload is {LEVEL: heartBeatTimeOs, ENABLE: IsFullHeartBeat}, wrapped as a
        // KEEP_ALIVE request.
        JSONObject def = new JSONObject();
        try {

            def.put(DeviceKeys.LEVEL, heartBeatTimeOs);
            def.put(DeviceKeys.ENABLE, IsFullHeartBeat);
            JSONObject jsonObject = buildRequest(DeviceKeys.KEEP_ALIVE, xmExpands, def);
            // The sequence comes from the private nextSeq(), which asks the client with null
            // expands, whereas most other request senders pass xmExpands to the client's nextSeq.
            sendMessage(channelId, getSetting().getPublish(), jsonObject, nextSeq() + "", xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void rebootDevice(int channelId, XmExpands xmExpands) {
        JSONObject def = new JSONObject();
        try {
            def.put(DeviceKeys.ACTION, 1);
            // The command name comes from XmMqttKeys rather than the DeviceKeys and ActionKeys
            // constants used by most other commands; the payload is just {ACTION: 1}.
            sendWithSeq(channelId, getSetting().getPublish(), buildRequest(XmMqttKeys.DeviceKeys.RebootValue, xmExpands, def), xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendOtaUpdate(int channelId, XmExpands xmExpands) {
        JSONObject def = new JSONObject();
        try {
            // A missing or non-positive timeout is raised to 30000 ms on the caller's own expands
            // object, so sendMessage schedules this upgrade's timeout task 30 s after publishing
            // instead of using the settings' outTime. A null xmExpands throws here; the throw is
            // caught below and nothing is sent.
            if (xmExpands.getTimeOut() <= 0) {
                xmExpands.setTimeOut(30000);
            }
            def.put(DeviceKeys.ACTION, 1);
            // Whole seconds: 12345678 ms becomes 12345, because integer division drops the
            // remainder.
            def.put(DeviceKeys.TIMESTAMP, System.currentTimeMillis() / 1000);
            def.put(DeviceKeys.UPGRADE_FLAG, 1);
            JSONObject jsonObject = buildRequest(ActionKeys.OTA_UPGRADE, xmExpands, def);
            sendWithSeq(channelId, getSetting().getPublish(), jsonObject, xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendDeleteDevice(int channelId, XmExpands xmExpands) {
        JSONObject def = new JSONObject();
        try {
            def.put(DeviceKeys.ACTION, 1);
            sendWithSeq(channelId, getSetting().getPublish(), buildRequest(DeviceKeys.DELETE_DEVICE, xmExpands, def), xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPrivacyArea(int channelId, XmExpands xmExpands, JSONObject value) {
        try {
            // The caller's object becomes the payload unchanged, inside a setting envelope with no
            // command or method key, because the action passed is null.
            sendWithSeq(channelId, getSetting().getPublish(), buildWrappedRequest(null, xmExpands, value), xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendLiveAppRecordVideo(int cmd, XmExpands xmExpands, int value) {
        sendLiveAppRecordVideoAction(cmd, xmExpands, value);
    }

    @Override
    public void sendVideoQuality(int cmd, XmExpands xmExpands, int value) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.VIDEO_QUALITY,value);
    }

    @Override
    public void setLogoOn(int cmd, XmExpands xmExpands, int value) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.LOGO_ON,value);
    }
    @Override
    public void sendFormatSdCard(int cmd, XmExpands xmExpands, int value) {
        JSONObject def = new JSONObject();
        try {
            def.put(DeviceKeys.FORMAT_SD, value);
            JSONObject jsonObject = buildRequest(ActionKeys.FORMAT_SD_CARD, xmExpands, def);
            // Unlike sendWithSeq, this draws the sequence from the client with the caller's
            // expands before calling sendMessage directly.
            sendMessage(cmd, getSetting().getPublish(), jsonObject, MqttClient.getInstance().nextSeq(xmExpands) + "", xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setSpeakerVolume(int cmd, XmExpands xmExpands, int value) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.SPEAKER_VOLUME,value);
    }

    @Override
    public void sendQuickReply(int cmd, XmExpands xmExpands, int value) {
        JSONObject def = new JSONObject();
        try {
            def.put(DeviceKeys.ACTION, 1);
            def.put(DeviceKeys.QUICK_REPLY, value);
            JSONObject jsonObject = buildRequest(ActionKeys.QUICK_REPLY, xmExpands, def);
            sendWithSeq(cmd, getSetting().getPublish(), jsonObject, xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendSpotlightType(int cmd, XmExpands xmExpands, int value) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.SPOTLIGHT_TYPE,value);
    }

    @Override
    public void setMotionDetectionSwitchCmd(int cmd, XmExpands xmExpands, int value) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.MOTION_DETECTION_SWITCH,value);
    }

    @Override
    public void setRingVolumeCmd(int cmd, XmExpands xmExpands, int value) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.RING_VOLUME,value);
    }

    @Override
    public void sendMirrorMode(int cmd, XmExpands xmExpands, int value) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.MIRROR_MODE,value);
    }

    @Override
    public void sendDdRingtoneVolumeCmd(int cmd, XmExpands xmExpands, int value) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.RINGTONE_VOLUME,value);
    }

    @Override
    public void setMirrorModeProcCmd(int cmd, XmExpands xmExpands, int value) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.MIRROR_MODE_PROC,value);
    }

    @Override
    public void sendMicStatus(int cmd, XmExpands xmExpands, int value) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.MIC_STATUS,value);
    }

    @Override
    public void sendSpeakerState(int cmd, XmExpands xmExpands, int value) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.SPEAKER_STATE,value);
    }
    @Override
    public void sendAlertVoice(int cmd, XmExpands xmExpands, int value) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.ALERT_VOICE,value);
    }

    @Override
    public void setDetectionTypeCmd(int cmd, XmExpands xmExpands, int value) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.DETECTION_TYPE,value);
    }

    @Override
    public void sendDdAlertStateCmd(int cmd, XmExpands xmExpands, int value) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.ALERT_STATE,value);
    }
    @Override
    public void sendPackageDetectionSwitch(int cmd, XmExpands xmExpands, int value) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.PACKAGE_DETECTION_SWITCH,value);
    }

    @Override
    public void sendLiveMicStatus(int cmd, XmExpands xmExpands, int value) {

        JSONObject def = new JSONObject();
        try {
            // The mic value goes under OPERATION, not under a mic-specific key, in a LIVE_MIC
            // request.
            def.put(DeviceKeys.OPERATION, value);
            JSONObject jsonObject = buildRequest(ActionKeys.LIVE_MIC, xmExpands, def);
            sendMessage(cmd, getSetting().getPublish(), jsonObject, MqttClient.getInstance().nextSeq(xmExpands) + "", xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendLiveStreamQuality(int cmd, XmExpands xmExpands, int value) {
        JSONObject def = new JSONObject();
        try {
            def.put(DeviceKeys.LIVE_STREAM_QUALITY, value);
            JSONObject jsonObject = buildRequest(ActionKeys.LIVE_STREAM_QUALITY, xmExpands, def);
            sendMessage(cmd, getSetting().getPublish(), jsonObject, MqttClient.getInstance().nextSeq(xmExpands) + "", xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void sendSpotlightBrightness(int cmd, XmExpands xmExpands, int value) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.SPOTLIGHT_BRIGHTNESS,value);
    }

    @Override
    public void setHdrOn(int cmd, XmExpands xmExpands, boolean on) {
        // The boolean is sent as an integer flag: true becomes 1 and false becomes 0.
        publishKeyValue(xmExpands,cmd,DeviceKeys.HDR_ON,on ? 1 : 0);
    }

    @Override
    public void sendLedStatus(int cmd, XmExpands xmExpands, int value) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.LED_STATUS,value);
    }
    /**
     * Shared by sendLiveAppRecordVideo; the value is sent as the ACTION field of a LIVE_RECORD
     * request.
     */
    public void sendLiveAppRecordVideoAction(int cmd, XmExpands xmExpands, int value) {
        JSONObject def = new JSONObject();
        try {
            def.put(DeviceKeys.ACTION, value);
            JSONObject jsonObject = buildRequest(ActionKeys.LIVE_RECORD, xmExpands, def);
            sendMessage(cmd, getSetting().getPublish(), jsonObject, MqttClient.getInstance().nextSeq(xmExpands) + "", xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void setMicVolume(int cmd, XmExpands xmExpands, boolean enable, int value) {
        JSONObject def = new JSONObject();
        // The enable flag and the volume are nested under MICROPHONE, so the setting payload looks
        // like {MICROPHONE: {MIC_ENABLE: 1, MIC_VOLUME: value}}.
        JSONObject microphone = new JSONObject();
        try {
            microphone.put(DeviceKeys.MIC_ENABLE, enable ? 1 : 0);
            microphone.put(DeviceKeys.MIC_VOLUME, value);
            def.put(DeviceKeys.MICROPHONE, microphone);
            sendWithSeq(cmd, getSetting().getPublish(), buildWrappedRequest(null, xmExpands, def), xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * This JSONObject overload sends the LED config as the whole setting payload, while the int
     * overload near the end of the class sends a single LED_STATUS key.
     */
    public void sendDdLedCmd(int cmd, XmExpands xmExpands, JSONObject ledModeCfg) {
        try {
            sendWithSeq(cmd, getSetting().getPublish(), buildWrappedRequest(null,xmExpands, ledModeCfg), xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendActivityPlanCmd(int cmd, XmExpands xmExpands) {
        JSONObject def = new JSONObject();
        try {
            def.put(DeviceKeys.ACTION, 1);
            // The ACTIVITY_PLAN request carries only {ACTION: 1}; it differs from
            // sendActivityPlan(int), which sends a response envelope.
            sendWithSeq(cmd, getSetting().getPublish(), buildRequest(DeviceKeys.ACTIVITY_PLAN, xmExpands, def), xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendVisionModeAction(int cmd, XmExpands xmExpands, int index, int mode) {
        JSONObject def = new JSONObject();
        try {
            // Index and mode sit flat in a VISION_MODE request here, whereas setVisionModeConfig
            // nests the same two fields under VISION_CONFIG in a setting envelope.
            def.put(DeviceKeys.VISION_INDEX, index);
            def.put(DeviceKeys.VISION_MODE, mode);
            JSONObject jsonObject = buildRequest(ActionKeys.VISION_MODE, xmExpands, def);
            sendMessage(cmd, getSetting().getPublish(), jsonObject, MqttClient.getInstance().nextSeq(xmExpands) + "", xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSwitchOn(int cmd, XmExpands xmExpands, boolean on) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.SWITCH_ON,on ? 1 : 0);
    }

    public void sendStorageAction(int cmd, XmExpands xmExpands, int type, int value) {
        JSONObject def = new JSONObject();
        try {
            // The type goes under STORAGE_TYPE and the value reuses the FORMAT_SD key, inside a
            // STORAGE request.
            def.put(DeviceKeys.STORAGE_TYPE, type);
            def.put(DeviceKeys.FORMAT_SD, value);
            JSONObject jsonObject = buildRequest(ActionKeys.STORAGE, xmExpands, def);
            sendMessage(cmd, getSetting().getPublish(), jsonObject, MqttClient.getInstance().nextSeq(xmExpands) + "", xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLevelCmd(int cmd, XmExpands xmExpands, int value) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.LEVEL_SETTING,value);
    }

    public void sendDeviceAction(int cmd, XmExpands xmExpands, int action, int level, String sn) {
        JSONObject def = new JSONObject();
        try {
            def.put(DeviceKeys.ACTION, action);
            def.put(DeviceKeys.LEVEL, level);
            // The serial number is written into the payload as well; buildBaseParams also copies
            // it into the expands when the expands carry one.
            def.put(MqttConstants.SnKey, sn);
            JSONObject jsonObject = buildRequest(ActionKeys.DEVICE_ACTION, xmExpands, def);
            sendMessage(cmd, getSetting().getPublish(), jsonObject, MqttClient.getInstance().nextSeq(xmExpands) + "", xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendTimerConfig(int cmd, XmExpands xmExpands, Integer mode, Integer duration, Integer period, Integer count) {
        JSONObject def = new JSONObject();
        JSONObject timerConfig = new JSONObject();
        try {
            // These Integer values are boxed; on Android, putting a null value into a JSONObject
            // removes the key, so a null mode, duration or period is left out of the message.
            timerConfig.put(DeviceKeys.MODE, mode);
            timerConfig.put(DeviceKeys.DURATION, duration);
            timerConfig.put(DeviceKeys.PERIOD, period);
            // the count is optional and only sent when given
            if (count != null) {
                timerConfig.put(DeviceKeys.COUNT, count);
            }
            def.put(DeviceKeys.TIMER_CONFIG, timerConfig);
            // Sent as {TIMER_CONFIG: {...}} inside a setting envelope with no command name.
            sendWithSeq(cmd, getSetting().getPublish(), buildWrappedRequest(null, xmExpands, def), xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOptionCmd(int cmd, XmExpands xmExpands, int value) {
        publishKeyValue(xmExpands,cmd,DeviceKeys.OPTION,value);
    }

    /**
     * Makes an envelope whose event type is DEFAULT; buildPublishPayload adds the command and
     * method names and an expiry.
     */
    private JSONObject buildDefaultRequest(String action, XmExpands extra, JSONObject data) {
        return buildPublishPayload(action, EventKeys.DEFAULT, extra, data);
    }

    public void sendControlAction(int cmd, XmExpands xmExpands, int value) {
        JSONObject def = new JSONObject();
        try {
            def.put(DeviceKeys.ACTION, value);
            // The value is the ACTION field of a CONTROL request.
            JSONObject jsonObject = buildRequest(ActionKeys.CONTROL, xmExpands, def);
            sendMessage(cmd, getSetting().getPublish(), jsonObject, MqttClient.getInstance().nextSeq(xmExpands) + "", xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setVisionModeConfig(int cmd, XmExpands xmExpands, int index, int mode) {
        JSONObject def = new JSONObject();
        JSONObject visionConfig = new JSONObject();
        try {
            visionConfig.put(DeviceKeys.VISION_INDEX, index);
            visionConfig.put(DeviceKeys.VISION_MODE, mode);
            def.put(DeviceKeys.VISION_CONFIG, visionConfig);
            sendWithSeq(cmd, getSetting().getPublish(), buildWrappedRequest(null, xmExpands, def), xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPirConfig(int cmd, XmExpands xmExpands, boolean enable, int sensitivity) {
        JSONObject def = new JSONObject();
        JSONObject pirConfig = new JSONObject();
        try {
            // The state is sent as 1 or 0, and the sensitivity is placed next to it under
            // PIR_CONFIG.
            pirConfig.put(DeviceKeys.PIR_STATE, enable ? 1 : 0);
            pirConfig.put(DeviceKeys.PIR_SENSITIVITY, sensitivity);
            def.put(DeviceKeys.PIR_CONFIG, pirConfig);
            sendWithSeq(cmd, getSetting().getPublish(), buildWrappedRequest(null, xmExpands, def), xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendSceneModeConfig(int cmd, XmExpands xmExpands, JSONObject value) {
        JSONObject def = new JSONObject();
        try {
            // The caller's scene object is nested under SCENE_MODE_CONFIG rather than sent as the
            // payload itself.
            def.put(DeviceKeys.SCENE_MODE_CONFIG, value);

            sendWithSeq(cmd, getSetting().getPublish(), buildWrappedRequest(null,xmExpands, def), xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Every setting command passes a null action, so its envelope carries an event type, expands
     * with an expiry, and a payload, but no command or method key.
     */
    private JSONObject buildWrappedRequest(String action, XmExpands extra, JSONObject data) {
        return buildPublishPayload(action, EventKeys.SETTING, extra, data);
    }
    @Override
    public void sendSceneMode(int code, XmExpands xmExpands, JSONArray sceneConfigArray) {
        JSONObject def = new JSONObject();
        try {

            // The array is placed as-is under SCENE_MODE; sendSceneModeArray uses SCENE_MODE_ARRAY
            // for the same kind of data.
            def.put(DeviceKeys.SCENE_MODE, sceneConfigArray);

            sendWithSeq(code, getSetting().getPublish(), buildWrappedRequest(null,xmExpands, def), xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void sendPirRadar(int channelId, XmExpands xmExpands, PirRadarParams values) {
        JSONObject def = new JSONObject();
        JSONObject pirConfig = new JSONObject();
        JSONObject radarConfig = new JSONObject();
        try {
            // Each sensor block is added only when its state is non-null, and its sensitivity is
            // read from the matching getter. With a pir state of 1 and a radar state of null, only
            // PIR_CONFIG is sent. When both are null the setting is still published, with an empty
            // payload.
            if (values.getPir_state() != null) {
                pirConfig.put(DeviceKeys.PIR_STATE, values.getPir_state());
                pirConfig.put(DeviceKeys.PIR_SENSITIVITY, values.getPir_sen());
                def.put(DeviceKeys.PIR_CONFIG, pirConfig);
            }
            if (values.getRadar_state() != null) {
                radarConfig.put(DeviceKeys.RADAR_STATE, values.getRadar_state());
                radarConfig.put(DeviceKeys.RADAR_SENSITIVITY, values.getRadar_sen());
                def.put(DeviceKeys.RADAR_CONFIG, radarConfig);
            }
            sendWithSeq(channelId, getSetting().getPublish(), buildWrappedRequest(null,xmExpands, def), xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendVisualSwitch(int channelId, XmExpands xmExpands, JSONObject values) {

        // There is no try block because buildDefaultRequest catches JSON errors itself and
        // sendWithSeq declares none; the caller's object is used as the payload of a DEFAULT
        // envelope named VISUAL_SWITCH.
        sendWithSeq(channelId, getSetting().getPublish(), buildDefaultRequest(ActionKeys.VISUAL_SWITCH, xmExpands, values), xmExpands);
    }
    /**
     * Maps the numeric operation code used by sendActivityPoint to its wire name, for example 3
     * becomes "click". Codes outside 1 to 5 match no case and return the initial empty name.
     */
    private String actionName(int actionType) {
        String action = "";
        switch (actionType) {
            case 1:
                action = "show";
                break;
            case 2:
                action = "close";
                break;
            case 3:
                action = "click";
                break;
            case 4:
                action = "destroy";
                break;
            case 5:
                action = "join";
                break;
        }
        return action;
    }
    /**
     * Makes an ACTION event envelope; sendActionData and sendChannelStringCmd pass a null action,
     * so their envelopes have no command or method key.
     */
    private JSONObject buildActionRequest(String action, XmExpands extra, JSONObject data) {
        return buildPublishPayload(action, EventKeys.ACTION, extra, data);
    }

    /**
     * Sequence source for sendWithSeq and sendKeepAlive; it passes no expands to the client.
     */
    private int nextSeq() {
        return MqttClient.getInstance().nextSeq(null);
    }

    public void sendAppControlName(int channelId, XmExpands xmExpands, int index, int action, String name) {

        JSONObject def = new JSONObject();
        JSONObject appControl = new JSONObject();
        try {
            // Index, action and name are grouped under APP_CONTROL in a setting envelope, and the
            // action is sent as its raw integer rather than mapped through actionName.
            appControl.put(DeviceKeys.APP_CONTROL_INDEX, index);
            appControl.put(DeviceKeys.APP_CONTROL_ACTION, action);
            appControl.put(DeviceKeys.APP_CONTROL_NAME, name);
            def.put(DeviceKeys.APP_CONTROL, appControl);

            sendWithSeq(channelId, getSetting().getPublish(), buildWrappedRequest(null,xmExpands, def), xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    @Override
    public void setAutoRespondCmd(int cmd, XmExpands xmExpands, boolean enabled, int mode, int voice, int delay, int duration) {
        JSONObject def = new JSONObject();
        JSONObject autoReplyConfig = new JSONObject();
        try {
            // The boolean enable becomes 1 or 0; mode, voice, delay and duration are copied as
            // given into the AUTO_REPLY object.
            autoReplyConfig.put(DeviceKeys.AUTO_REPLY_ENABLE, enabled ? 1 : 0);
            autoReplyConfig.put(DeviceKeys.AUTO_REPLY_MODE, mode);
            autoReplyConfig.put(DeviceKeys.AUTO_REPLY_VOICE, voice);
            autoReplyConfig.put(DeviceKeys.AUTO_REPLY_DELAY, delay);
            autoReplyConfig.put(DeviceKeys.AUTO_REPLY_DURATION, duration);
            def.put(DeviceKeys.AUTO_REPLY, autoReplyConfig);
            sendWithSeq(cmd, getSetting().getPublish(), buildWrappedRequest(null,xmExpands, def), xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendSceneModeArray(int cmd, XmExpands xmExpands, JSONArray sceneModeConfigArray) {
        JSONObject def = new JSONObject();
        try {
            def.put(DeviceKeys.SCENE_MODE_ARRAY, sceneModeConfigArray);
            sendWithSeq(cmd, getSetting().getPublish(), buildWrappedRequest(null,xmExpands, def), xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void sendScreenParamsCmd(int cmd, XmExpands xmExpands, boolean enabled, int level, int timeout) {
        JSONObject def = new JSONObject();
        try {
            JSONObject screenConfig = new JSONObject();
            // The screen fields are grouped under SCREEN_CONFIG, with enabled sent as 1 or 0.
            screenConfig.put(DeviceKeys.ENABLE, enabled ? 1 : 0);
            screenConfig.put(DeviceKeys.LEVEL, level);
            screenConfig.put(DeviceKeys.TIMEOUT, timeout);
            def.put(DeviceKeys.SCREEN_CONFIG, screenConfig);
            sendWithSeq(cmd, getSetting().getPublish(), buildWrappedRequest(null,xmExpands, def), xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void sendBuzzerSwitch(int channelId, XmExpands xmExpands, int toggle, long delayTime, int sendGid) {
        JSONObject def = new JSONObject();
        try {
            // The toggle goes under OPERATION, the delay under EXPIRE and sendGid under TYPE, in a
            // BUZZER_SWITCH request.
            def.put(DeviceKeys.OPERATION, toggle);
            def.put(DeviceKeys.EXPIRE, delayTime);
            def.put(DeviceKeys.TYPE, sendGid);


            JSONObject jsonObject = buildRequest(ActionKeys.BUZZER_SWITCH, xmExpands, def);

            sendMessage(channelId, getSetting().getPublish(), jsonObject, MqttClient.getInstance().nextSeq(xmExpands) + "", xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void sendTimeLapse(int channelId, XmExpands xmExpands, long startTime, long endTime, long periodTime, long duration) {
        JSONObject def = new JSONObject();
        JSONObject timeLapseConfig = new JSONObject();
        try {
            // The four long values are copied unchanged into TIME_LAPSE; nothing here checks that
            // the start is before the end.
            timeLapseConfig.put(DeviceKeys.START_TIME, startTime);
            timeLapseConfig.put(DeviceKeys.END_TIME, endTime);
            timeLapseConfig.put(DeviceKeys.PERIOD, periodTime);
            timeLapseConfig.put(DeviceKeys.DURATION, duration);
            def.put(DeviceKeys.TIME_LAPSE, timeLapseConfig);
            sendWithSeq(channelId, getSetting().getPublish(), buildWrappedRequest(null,xmExpands, def), xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void sendConfigureWifi(int channelId, XmExpands xmExpands, String ssid, String password, long expireTime) {
        JSONObject def = new JSONObject();
        try {
            def.put(DeviceKeys.SSID, ssid);
            // The password is encrypted with a key built from the expands serial number plus a
            // fixed suffix, so a null xmExpands or null sn sends nothing, because the exception is
            // caught below.
            def.put(DeviceKeys.PASSWORD, SignUtils.encrypt(password, xmExpands.getSn() + "_examplevendor"));
            // The caller's expiry time is sent under the TIMESTAMP key.
            def.put(DeviceKeys.TIMESTAMP, expireTime);
            sendWithSeq(channelId, getSetting().getPublish(), buildRequest(ActionKeys.CONFIGURE_WIFI, xmExpands, def), xmExpands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The common path for single-value settings. The call setSpeakerVolume(7, ex, 60) builds
     * {SPEAKER_VOLUME: 60}, wraps it as a SETTING envelope whose expands hold ex's product id, sn
     * and expiry, and sends it with message type 7. The value may be a number, a JSONObject or a
     * JSONArray; the parameter called listener is the expands.
     */
    public void publishKeyValue(XmExpands listener, int code, String key, Object value) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
            sendWithSeq(code, MqttClient.getInstance().getSettingValue().getPublish(), buildWrappedRequest(null, listener, json), listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendAppControl(XmExpands listener, int code, JSONObject jo) {
        try {
            // The caller's object becomes the payload unchanged, inside a setting envelope with no
            // command name.
            sendWithSeq(code, MqttClient.getInstance().getSettingValue().getPublish(), buildWrappedRequest(null, listener, jo), listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendEvent(XmExpands expands, String cmd, int seqId, JSONObject data) {

        try {
            JSONObject object = buildRequest(cmd, expands, data);
            sendMessage(seqId, getSetting().getPublish(), object, MqttClient.getInstance().nextSeq(expands) + "", expands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendToDefaultTopic(String topic, JSONObject data, XmExpands listener) {
        // Message type 0 never passes the seqid > 0 check in sendMessage, so no timeout task is
        // queued; a result is still posted for type 0.
        MqttCommandPublisher.this.sendWithSeq(0, topic, data, listener);
    }

    /**
     * The first argument is the message type, not the sequence; the sequence string comes from
     * nextSeq() and is generated fresh on each call.
     */
    public void sendWithSeq(int seqId, String topic, JSONObject data, XmExpands listener) {
        sendMessage(seqId, topic, data, nextSeq() + "", listener);
    }

    public void sendActionData(int seqId, XmExpands listener, JSONObject data) {
        // The caller's data becomes the payload of an ACTION envelope with no command name.
        sendWithSeq(seqId, getSetting().getPublish(), buildActionRequest(null, listener, data), listener);
    }
    @Override
    public void sendChannelStringCmd(int channelId, XmExpands reqinfo, String data) {
        try {
            JSONObject def = new JSONObject();
            // The string is sent under CHANNEL_DATA, together with the channel protocol read from
            // the current settings.
            def.put(DeviceKeys.CHANNEL_DATA, data);
            def.put(DeviceKeys.CHANNEL_PROTOCOL, getSetting().getChannelProtocol());
            sendWithSeq(channelId, getSetting().getPublish(), buildActionRequest(null,reqinfo, def), reqinfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    public void sendActivityPlan(int msgType) {
        // A response envelope with an empty payload and empty expands, sent with the shared
        // default expands, so no per-call timeout overrides the settings' outTime.
        JSONObject data = buildResponse(ActionKeys.ACTIVITY_PLAN, new JSONObject(), new JSONObject());
        sendWithSeq(msgType, getSetting().getPublish(), data, expands);

    }



    @Override
    public void sendActivityPoint(int msgType, String entryId, int actionType, String statusType) {
        JSONObject payload = new JSONObject();
        try {
            payload.put(DeviceKeys.ENTRY_ID, entryId);
            // The numeric actionType is turned into its wire name; an unmapped code sends the
            // empty name.
            payload.put(DeviceKeys.OPERATION,actionName(actionType));
            // The status type is added only when it is non-null and non-empty.
            if (!TextUtils.isEmpty(statusType)){
                payload.put(DeviceKeys.STATUS_TYPE,statusType);
            }

        } catch (JSONException e) {
            // Unlike the other commands, a JSON error here is rethrown unchecked, so it reaches
            // the caller and nothing is sent.
            throw new RuntimeException(e);
        }
        JSONObject data = buildResponse(ActionKeys.ACTIVITY_POINT, payload, new JSONObject());
        sendWithSeq(msgType, getSetting().getPublish(), data, expands);
    }

    /**
     * Copies only the fields that are present: empty or null product id, sn or wake key, and a
     * null expire, are skipped. A null extra yields an empty object, so every envelope still has
     * an expands entry.
     */
    private JSONObject buildBaseParams(XmExpands extra) {
        JSONObject params = new JSONObject();
        if (extra != null) {
            try {
                if (!TextUtils.isEmpty(extra.getProductId())) {
                    params.put(MqttConstants.ProductIdKey, extra.getProductId());
                }
                if (!TextUtils.isEmpty(extra.getSn())) {
                    params.put(MqttConstants.SnKey, extra.getSn());
                }
                if (!TextUtils.isEmpty(extra.getWakeKey())) {
                    params.put(DeviceKeys.WAKE_KEY, extra.getWakeKey());
                }
                if (extra.getExpire() != null) {
                    params.put(DeviceKeys.EXPIRE, extra.getExpire());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return params;
    }

    private JSONObject buildRequest(String action, XmExpands extra, JSONObject data) {
        JSONObject json = new JSONObject();
        // A null payload is replaced by an empty object, so the PAYLOAD key is always present in a
        // request.
        if (data == null) {
            data = new JSONObject();
        }
        try {
            json.put(DeviceKeys.EVENT_TYPE, EventKeys.REQUEST);
            json.put(DeviceKeys.COMMAND, action);
            json.put(MqttConstants.ExpandsKey, buildBaseParams(extra));
            json.put(MqttConstants.PayloadKey, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Here the expands argument is a ready JSONObject rather than an XmExpands, and no expiry is
     * added.
     */
    private JSONObject buildResponse(String responseEvent, JSONObject payload, JSONObject extra) {
        JSONObject json = new JSONObject();
        try {
            json.put(DeviceKeys.EVENT_TYPE, EventKeys.RESPONSE);
            json.put(DeviceKeys.RESPONSE_EVENT, responseEvent);
            json.put(MqttConstants.PayloadKey, payload);
            json.put(MqttConstants.ExpandsKey, extra);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
    private JSONObject buildPublishPayload(String action, String type, XmExpands extra, JSONObject data) {
        JSONObject json = new JSONObject();
        JSONObject params = buildBaseParams(extra);
        try {
            json.put(DeviceKeys.EVENT_TYPE, type);
            // When an action name is given, it is written under both COMMAND and METHOD; setting
            // requests pass null and carry neither key.
            if (!TextUtils.isEmpty(action)) {
                json.put(DeviceKeys.COMMAND, action);
                json.put(DeviceKeys.METHOD, action);
            }
            // without an explicit expiry the message expires after the configured timeout
            if (extra != null && extra.getExpire() != null) {
                // buildBaseParams has already copied an explicit expire, so this put writes the
                // same value again.
                params.put(DeviceKeys.EXPIRE, extra.getExpire());
            } else {
                // The expiry is an absolute time in milliseconds: with outTime 10000 and a current
                // time of T ms, the receiver sees T + 10000. This needs the client settings to be
                // non-null.
                params.put(DeviceKeys.EXPIRE, System.currentTimeMillis() + getSetting().getOutTime());
            }
            json.put(MqttConstants.ExpandsKey, params);
            json.put(MqttConstants.PayloadKey, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void sendLogcatMessage(int msgType, String requestId, MqttLogcatBean msgBean) {

        JSONObject data = new JSONObject();
        JSONObject message = new JSONObject();
        JSONObject payload = new JSONObject();
        MqttLogcatBean bean = msgBean;
        // A null bean is replaced by a default one, so the fields are read from its defaults
        // instead of throwing.
        if (bean == null) {
            bean = new MqttLogcatBean();
        }
        try {
            message.put(DeviceKeys.MESSAGE, bean.getMessage());
            message.put(DeviceKeys.CODE, bean.getCode());
            message.put(DeviceKeys.CODE, bean.getCode());
            message.put(DeviceKeys.STEP, bean.getStep());
            message.put(DeviceKeys.DESC, bean.getDesc());
            data.put(DeviceKeys.TYPE, bean.getType());
            if (bean.getAction() != null) {
                payload.put(DeviceKeys.ACTION, bean.getAction());
            }
            data.put(DeviceKeys.OS, bean.getOs());
            payload.put(DeviceKeys.SOURCE, msgType == 1 ? "DEV" : "APP");
            if (requestId != null) {
                payload.put(DeviceKeys.REQUEST_ID, requestId);
            }
            payload.put(MqttConstants.PayloadKey, message);
            payload.put(DeviceKeys.LOG_DATA, data);
            // Sent with message type 0 and no expands, so no timeout task is queued for log
            // messages.
            sendToDefaultTopic(getSetting().getPublish(), payload, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private XmMqttSetting getSetting() {
        return MqttClient.getInstance().getSettingValue();
    }

    /**
     * Reports one of four results through postResponseDelayed: -2 for an empty topic, 0 when the
     * client is not connected, which leaves the initial value, 1 after a successful publish, and
     * -1 when building or publishing throws. The result is posted in every case, including the two
     * where nothing was sent.
     */
    private void sendMessage(int seqid, String topic, JSONObject data, String requestId, XmExpands extra) {
        int result = 0;
        if (TextUtils.isEmpty(topic)) {
            result = -2;
        } else {
            if (MqttClient.getInstance().isConnected()) {
                try {
                    // The sequence is written into the caller's JSONObject before it is
                    // serialised, so the same object seen later, for example by the timeout task,
                    // already carries SEQ.
                    data.put(DeviceKeys.SEQ, requestId);
                    MqttMessage message = new MqttMessage();
                    message.setPayload(data.toString().getBytes());
                    MqttClient.getInstance().log("发送 msgType=" + seqid + " seq=" + requestId + " :" + data.toString());
                    // Publishes through the Paho client with the MqttMessage defaults for QoS and
                    // retain, since neither is set here.
                    MqttClient.getInstance().getClient().publish(topic, message);
                    if (wakeHelper.isSdkLogPresent()) {
                        // Only the wake-up message type resets the SDK log's wake status to -1,
                        // and only after its publish call has returned.
                        if (seqid == XmMqttMsgType.mqtt_wake_up) {
                            SDKLog.get().getP2PWakeBean().setWake_status(-1);
                        }
                    }
                    // queue a timeout task that reports the message as timed out if no reply removes it first
                    if (seqid > 0 && MqttClient.getInstance().getSettingValue().getOutTime() > 0) {
                        // When the task fires, it passes the original request data to onMessage
                        // under that message type, then cancels and removes its own pending entry.
                        // It holds the shared settings object's lock while doing so, so other code
                        // that locks on that object cannot run at the same time.
                        MqttTask task = new MqttTask(requestId, seqid) {

                            @Override
                            public void run() {
                                MqttClient.getInstance().log("超时 cmd=" + seqid + " seq=" + requestId);
                                synchronized (MqttClient.getInstance().getSettingValue()) {
                                    MqttClient.getInstance().onMessage(seqid, topic, data.toString());
                                    MqttClient.getInstance().getHandlerValue().removeCallbacks((Runnable) MqttClient.getInstance().getPendingRequests().get(requestId));
                                    MqttClient.getInstance().getPendingRequests().remove(requestId);
                                }
                            }
                        };
                        // The task is registered under its sequence string, which lets the code
                        // that handles a reply find it and cancel it before it fires.
                        MqttClient.getInstance().getPendingRequests().put(requestId, task);
                        // A positive per-call timeout takes precedence: the OTA upgrade's 30000 ms
                        // wins over an outTime of 10000. Without one, the delay is the settings'
                        // outTime.
                        if (extra != null && extra.getTimeOut() > 0) {
                            MqttClient.getInstance().getHandlerValue().postDelayed(task, extra.getTimeOut());
                        } else {
                            MqttClient.getInstance().getHandlerValue().postDelayed(task, MqttClient.getInstance().getSettingValue().getOutTime());
                        }

                    } else {
                        // Reached for message type 0 or below, or when outTime is 0 or below; such
                        // messages are published but never time out.
                        MqttClient.getInstance().log("该消息不添加队列  msgType：" + seqid + "  OutTime：" + MqttClient.getInstance().getSettingValue().getOutTime());
                    }
                    result = 1;
                } catch (Exception e) {
                    e.printStackTrace();
                    result = -1;
                }
            }
        }

        // Called outside the connection check, so callers get a result even when the topic is
        // empty or the client is disconnected.
        MqttClient.getInstance().postResponseDelayed(result, seqid, data);

    }

    // The commands of the sender interface, each sent through the matching request above.

    @Override
    public void restartDevice(int tid, XmExpands expands) {
        // Same message as rebootDevice, with the tid used as the message type.
        rebootDevice(tid, expands);
    }

    @Override
    public void sendAlertType(int tid, XmExpands expands, int alertType) {
        // A single setting keyed by XmMqttKeys.DeviceKeys.AlertType.
        publishKeyValue(expands, tid, XmMqttKeys.DeviceKeys.AlertType, alertType);
    }

    @Override
    public void sendChangeData(int tid, XmExpands expands, JSONObject obj) {
        // The object becomes the payload of an ACTION envelope, as in sendActionData.
        sendActionData(tid, expands, obj);
    }

    @Override
    public void sendChannelJsonCmd(int tid, XmExpands expands, JSONObject params) {
        // The JSON params are serialised to a string and sent as channel data, together with the
        // current channel protocol.
        sendChannelStringCmd(tid, expands, params.toString());
    }

    @Override
    public void sendCurrentStreamQuality(int tid, XmExpands expands, int liveStream) {
        // Goes through the LIVE_STREAM_QUALITY request, not through a setting envelope.
        sendLiveStreamQuality(tid, expands, liveStream);
    }

    @Override
    public void sendDdLedCmd(int tid, XmExpands expands, int ledStatus) {
        // This int overload sends only {LED_STATUS: ledStatus}, unlike the JSONObject overload
        // that sends a whole LED config.
        publishKeyValue(expands, tid, DeviceKeys.LED_STATUS, ledStatus);
    }

    @Override
    public void sendFormatExpandStorage(int tid, XmExpands expands, int source, int operate) {
        // source becomes STORAGE_TYPE and operate becomes the FORMAT_SD value of the STORAGE
        // request.
        sendStorageAction(tid, expands, source, operate);
    }

    @Override
    public void sendPairedDevice(int tid, XmExpands expands, int getCode, int seconds, String msg) {
        try {
            // A request named PairedDeviceName with payload {CODE, DURATION, MESSAGE}, sent
            // through sendEvent with tid as the message type.
            sendEvent(expands, XmMqttKeys.ActionKeys.PairedDeviceName, tid, new JSONObject()
                    .put(DeviceKeys.CODE, getCode).put(DeviceKeys.DURATION, seconds).put(DeviceKeys.MESSAGE, msg));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendVision(int tid, XmExpands expands, int index, int mode) {
        setVisionModeConfig(tid, expands, index, mode);
    }

    @Override
    public void sendVisualSwitch(int tid, XmExpands expands, int visionIndex, int switchOn) {
        try {
            // Delegates to the JSONObject overload, so the index and switch are sent in a DEFAULT
            // envelope named VISUAL_SWITCH.
            sendVisualSwitch(tid, expands, new JSONObject().put(DeviceKeys.VISION_INDEX, visionIndex).put(DeviceKeys.SWITCH_ON, switchOn));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setCameraOnCmd(int tid, XmExpands expands, boolean isCameraOn) {
        // The camera flag is sent as 1 or 0 under XmMqttKeys.DeviceKeys.CameraOn.
        publishKeyValue(expands, tid, XmMqttKeys.DeviceKeys.CameraOn, isCameraOn ? 1 : 0);
    }

    @Override
    public void setPirProcessCmd(int tid, XmExpands expands, boolean pir, int percent) {
        // pir becomes PIR_STATE as 1 or 0, and percent becomes PIR_SENSITIVITY.
        setPirConfig(tid, expands, pir, percent);
    }

    @Override
    public void setRecordAudioSwitchCmd(int tid, XmExpands expands, int status) {
        publishKeyValue(expands, tid, XmMqttKeys.DeviceKeys.RecordAudioSwitch, status);
    }

    @Override
    public void setRecordWorkModeCmd(int tid, XmExpands expands, Integer poweroffmode, Integer standbytime, Integer videoscope, Integer protect) {
        // Positional mapping into the timer config: poweroffmode becomes MODE, standbytime becomes
        // DURATION, videoscope becomes PERIOD, and protect becomes COUNT, which is sent only when
        // it is non-null.
        sendTimerConfig(tid, expands, poweroffmode, standbytime, videoscope, protect);
    }

    @Override
    public void setSenseAreaCmd(int tid, XmExpands expands, JSONArray senseArea) {
        // The whole array is sent as one setting value under ActivityZoneList.
        publishKeyValue(expands, tid, XmMqttKeys.DeviceKeys.ActivityZoneList, senseArea);
    }

    @Override
    public void setSenseAreaObject(int tid, XmExpands expands, JSONObject param) {
        // The object is sent under the Zone key; setZoneCtrlCmd uses the same key with a built
        // object.
        publishKeyValue(expands, tid, XmMqttKeys.DeviceKeys.Zone, param);
    }

    @Override
    public void setZoneCtrlCmd(int tid, XmExpands expands, int status, int timeout, String zoneName) {
        try {
            // Builds {Status, TIMEOUT, Identifier} and sends it as the Zone setting, using the
            // same path as setSenseAreaObject.
            publishKeyValue(expands, tid, XmMqttKeys.DeviceKeys.Zone, new JSONObject()
                    .put(XmMqttKeys.DeviceKeys.Status, status).put(DeviceKeys.TIMEOUT, timeout)
                    .put(XmMqttKeys.DeviceKeys.Identifier, zoneName));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
