/*
 * Stand-in for the XM MQTT SDK's wire-name table (MqttConstants), which the tree's MQTT publisher
 * imports and the tree lacks. Written from its callers: each name points at the tree's own
 * XmMqttKeys entry where one exists; the rest take the snake_case (keys) or PascalCase (actions)
 * form of their names, so the app and the device stand-in agree on them.
 */
package com.xm.xm_mqtt;

public abstract class MqttConstants extends XmMqttKeys {

    public abstract static class DeviceKeys {
        public static final String ACTION = XmMqttKeys.DeviceKeys.Action;
        public static final String ACTIVITY_PLAN = "activity_plan";
        public static final String ALERT_STATE = XmMqttKeys.DeviceKeys.ChimeAlertState;
        public static final String ALERT_VOICE = XmMqttKeys.DeviceKeys.AlertVoice;
        public static final String APP_CONTROL = "app_control";
        public static final String APP_CONTROL_ACTION = "app_control_action";
        public static final String APP_CONTROL_INDEX = "app_control_index";
        public static final String APP_CONTROL_NAME = "app_control_name";
        public static final String AUTO_REPLY = XmMqttKeys.DeviceKeys.AutoRespond;
        public static final String AUTO_REPLY_DELAY = "auto_reply_delay";
        public static final String AUTO_REPLY_DURATION = "auto_reply_duration";
        public static final String AUTO_REPLY_ENABLE = XmMqttKeys.DeviceKeys.AutoRespondSwitch;
        public static final String AUTO_REPLY_MODE = "auto_reply_mode";
        public static final String AUTO_REPLY_VOICE = XmMqttKeys.DeviceKeys.AutoRespondVoice;
        public static final String CHANNEL_DATA = "channel_data";
        public static final String CHANNEL_PROTOCOL = XmMqttKeys.DeviceKeys.Protocol;
        public static final String CHARGE_MODE = XmMqttKeys.DeviceKeys.SetChargeModeValue;
        public static final String CODE = XmMqttKeys.DeviceKeys.Code;
        public static final String COMMAND = "command";
        public static final String COUNT = "count";
        public static final String DELETE_DEVICE = "delete_device";
        public static final String DESC = XmMqttKeys.DeviceKeys.Description;
        public static final String DETECTION_TYPE = XmMqttKeys.DeviceKeys.DetectionType;
        public static final String DURATION = XmMqttKeys.DeviceKeys.Duration;
        public static final String ENABLE = "enable";
        public static final String END_TIME = XmMqttKeys.DeviceKeys.EndTime;
        public static final String ENTRY_ID = "entry_id";
        public static final String EVENT_TYPE = "event_type";
        public static final String EXPIRE = XmMqttKeys.DeviceKeys.Expire;
        public static final String FORMAT_SD = "format_sd";
        public static final String HDR_ON = XmMqttKeys.DeviceKeys.HighDynaRange;
        public static final String KEEP_ALIVE = XmMqttKeys.DeviceKeys.KeepAliveValue;
        public static final String LED_STATUS = XmMqttKeys.DeviceKeys.LedStatus;
        public static final String LEVEL = "level";
        public static final String LEVEL_SETTING = "level_setting";
        public static final String LIGHT_STATUS = XmMqttKeys.DeviceKeys.LightStatus;
        public static final String LIVE_STREAM_QUALITY = "live_stream_quality";
        public static final String LOGO_ON = XmMqttKeys.DeviceKeys.OsdLogo;
        public static final String LOG_DATA = "log_data";
        public static final String MESSAGE = XmMqttKeys.DeviceKeys.Message;
        public static final String METHOD = XmMqttKeys.DeviceKeys.Method;
        public static final String MICROPHONE = XmMqttKeys.DeviceKeys.MicValue;
        public static final String MIC_ENABLE = XmMqttKeys.DeviceKeys.MicState;
        public static final String MIC_STATUS = XmMqttKeys.DeviceKeys.MicStatus;
        public static final String MIC_VOLUME = XmMqttKeys.DeviceKeys.MicVolume;
        public static final String MIRROR_MODE = XmMqttKeys.DeviceKeys.MirrorMode;
        public static final String MIRROR_MODE_PROC = XmMqttKeys.DeviceKeys.MirrorModeValue;
        public static final String MODE = XmMqttKeys.DeviceKeys.Mode;
        public static final String MOTION_DETECTION_SWITCH = XmMqttKeys.DeviceKeys.MotionDetectionSwitch;
        public static final String NIGHT_VISION_MODE = XmMqttKeys.DeviceKeys.NightVisionMode;
        public static final String NOTIFICATION_MODE = XmMqttKeys.DeviceKeys.NotificationModeValue;
        public static final String OPERATION = "operation";
        public static final String OPTION = XmMqttKeys.DeviceKeys.Option;
        public static final String OS = "os";
        public static final String PACKAGE_DETECTION_SWITCH = XmMqttKeys.DeviceKeys.PackageDetectionSwitch;
        public static final String PASSWORD = XmMqttKeys.DeviceKeys.Password;
        public static final String PERIOD = "period";
        public static final String PIR_CONFIG = XmMqttKeys.DeviceKeys.PirValue;
        public static final String PIR_SENSITIVITY = XmMqttKeys.DeviceKeys.PirSensitivity;
        public static final String PIR_STATE = XmMqttKeys.DeviceKeys.PirState;
        public static final String QUICK_REPLY = "quick_reply";
        public static final String RADAR_CONFIG = XmMqttKeys.DeviceKeys.RadarValue;
        public static final String RADAR_SENSITIVITY = XmMqttKeys.DeviceKeys.RadarSensitivity;
        public static final String RADAR_STATE = XmMqttKeys.DeviceKeys.RadarState;
        public static final String REQUEST_ID = "request_id";
        public static final String RESPONSE_EVENT = "response_event";
        public static final String RINGTONE_VOLUME = XmMqttKeys.DeviceKeys.RingtoneVolume;
        public static final String RING_VOLUME = XmMqttKeys.DeviceKeys.RingVolume;
        public static final String SCENE_MODE = XmMqttKeys.DeviceKeys.SceneModeKey;
        public static final String SCENE_MODE_ARRAY = "scene_mode_array";
        public static final String SCENE_MODE_CONFIG = XmMqttKeys.DeviceKeys.SceneModeValue;
        public static final String SCREEN_CONFIG = XmMqttKeys.DeviceKeys.Screen;
        public static final String SEQ = XmMqttKeys.DeviceKeys.Seq;
        public static final String SOURCE = "source";
        public static final String SPEAKER_STATE = XmMqttKeys.DeviceKeys.SpeakerStateValue;
        public static final String SPEAKER_VOLUME = XmMqttKeys.DeviceKeys.SpeakerVolume;
        public static final String SPOTLIGHT_BRIGHTNESS = XmMqttKeys.DeviceKeys.SpotlightBrightness;
        public static final String SPOTLIGHT_TYPE = XmMqttKeys.DeviceKeys.SpotlightType;
        public static final String SSID = XmMqttKeys.DeviceKeys.Ssid;
        public static final String START_TIME = XmMqttKeys.DeviceKeys.StartTime;
        public static final String STATUS_TYPE = "status_type";
        public static final String STEP = XmMqttKeys.DeviceKeys.Step;
        public static final String STORAGE_TYPE = "storage_type";
        public static final String SWITCH_ON = "switch_on";
        public static final String TIMEOUT = "timeout";
        public static final String TIMER_CONFIG = "timer_config";
        public static final String TIMESTAMP = XmMqttKeys.DeviceKeys.Timestamp;
        public static final String TIME_LAPSE = XmMqttKeys.DeviceKeys.TimeLapseValue;
        public static final String TONES_TYPE = XmMqttKeys.DeviceKeys.TonesType;
        public static final String TYPE = XmMqttKeys.DeviceKeys.Type;
        public static final String UPGRADE_FLAG = "upgrade_flag";
        public static final String VIDEO_QUALITY = XmMqttKeys.DeviceKeys.VideoQuality;
        public static final String VISION_CONFIG = XmMqttKeys.DeviceKeys.VisionState;
        public static final String VISION_INDEX = "vision_index";
        public static final String VISION_MODE = XmMqttKeys.DeviceKeys.Vision;
        public static final String WAKE_KEY = XmMqttKeys.DeviceKeys.WakeKey;
    }

    public abstract static class ActionKeys {
        public static final String ACTIVITY_PLAN = XmMqttKeys.ActionKeys.ActivityReadyName;
        public static final String ACTIVITY_POINT = XmMqttKeys.ActionKeys.ActivityPointName;
        public static final String BUZZER_SWITCH = XmMqttKeys.ActionKeys.BuzzerSwitchName;
        public static final String CONFIGURE_WIFI = XmMqttKeys.ActionKeys.ConfigureWiFiName;
        public static final String CONTROL = XmMqttKeys.ActionKeys.ControlToChannelName;
        public static final String DEVICE_ACTION = "DeviceAction";
        public static final String FORMAT_SD_CARD = XmMqttKeys.ActionKeys.FormatSdCardName;
        public static final String LIVE_MIC = XmMqttKeys.ActionKeys.MicStatusName;
        public static final String LIVE_RECORD = XmMqttKeys.ActionKeys.AppRecordVideoName;
        public static final String LIVE_STREAM_QUALITY = XmMqttKeys.ActionKeys.StreamQualityName;
        public static final String OTA_UPGRADE = XmMqttKeys.ActionKeys.CheckOtaName;
        public static final String QUICK_REPLY = XmMqttKeys.ActionKeys.PlayQuickReplyName;
        public static final String STORAGE = XmMqttKeys.ActionKeys.FormatExpandStorageName;
        public static final String VISION_MODE = "VisionMode";
        public static final String VISUAL_SWITCH = XmMqttKeys.ActionKeys.VisualSwitchName;
    }

    public abstract static class EventKeys {
        public static final String ACTION = XmMqttKeys.EventKeys.AppActionName;
        public static final String DEFAULT = XmMqttKeys.EventKeys.AppEventName;
        public static final String REQUEST = "request";
        public static final String RESPONSE = "response";
        public static final String SETTING = XmMqttKeys.EventKeys.ChangeName;
    }
}
