/*
 * Holds the string constants used as JSON keys, event and action names and setting values, grouped
 * into the nested abstract classes EventKeys, DeviceKeys, AuthKeys and ActionKeys. Nothing here is
 * computed. Every member is a public static String without final, so an assignment anywhere
 * changes the value that all later readers see. Several strings equal field names in the bean
 * classes, such as sn, payload and expands.
 */
package com.xm.xm_mqtt;

/**
 * Abstract, so it cannot be instantiated directly; its nested classes are reached as
 * XmMqttKeys.DeviceKeys and so on.
 */
public abstract class XmMqttKeys {

    /**
     * Same text as the productId field of XmExpands.
     */
    public static String ProductIdKey = "productId";

    /**
     * Same text as the sn field of XmExpands and of XmMqttResponse.ExpandsDTO.
     */
    public static String SnKey = "sn";

    /**
     * This key and P2pNameKey equal the p2p_product and p2p_name fields of XmWakeBean and
     * XmMqttResponse.PayloadDTO.
     */
    public static String P2pProductKey = "p2p_product";
    public static String P2pNameKey = "p2p_name";
    /**
     * This key and ExpandsKey equal the payload and expands field names of XmMqttResponse.
     */
    public static String PayloadKey = "payload";
    public static String ExpandsKey = "expands";

    /**日志上报消息*/
    public static String LogcatPublishTopic = "/sys/logcat/user/publish";

    //SDK版本
    public static String SdkVersion = "V1.2.8-20240913";

    /**
     * Each constant holds its own name minus the Name suffix; for example, AppControlName holds
     * AppControl.
     */
    public abstract static class EventKeys {

        public static String AppControlName = "AppControl";

        public static String AppChannelName = "AppChannel";

        public static String ChangeName = "Change";

        public static String AppEventName = "AppEvent";

        public static String AppActionName = "AppAction";

    }

    /**
     * Two kinds of string sit side by side here: snake_case keys such as mirror_mode, and
     * PascalCase values, most of whose constants end in Value, such as MirrorModeValue holding
     * MirrorMode. The suffix is not a reliable guide, because NightVisionMode and SpotlightType
     * hold PascalCase text without it, Screen holds SCREEN, and AutoRespond and WorkModeName hold
     * camelCase text.
     */
    public abstract static class DeviceKeys {
        //Global
        public static String Status = "status";
        public static String Message = "message";
        public static String Description = "desc";
        public static String Data = "data";
        public static String Action = "action";
        /**
         * Same text as AuthKeys.CodeKey.
         */
        public static String Code = "code";
        public static String Result = "result";
        public static String Option = "option";
        public static String Position = "position";
        public static String Enabled = "enabled";

        //Live
        public static String KeepAliveValue = "KeepAlive";
        public static String RebootValue = "Reboot";
        public static String ResetValue = "Reset";
        public static String Screen = "SCREEN";

        /**
         * pir_state, pir_sen and the two radar keys below equal the field names of PirRadarParams.
         */
        public static String PirState = "pir_state";
        public static String PirSensitivity = "pir_sen";
        public static String RadarState = "radar_state";
        public static String RadarSensitivity = "radar_sen";

        public static String TimeFormat = "time_format";
        public static String TimeZone = "time_zone";

        public static String Protocol = "protocol";
        public static String Extend = "extend";
        public static String Type = "type";

        /**
         * Its text, wake_key, differs from the XmExpands field name wakeKey.
         */
        public static String WakeKey = "wake_key";

        public static String ChimeAlertState = "chime_alert_state";

        //Events
        public static String EventId = "eventId";
        public static String ActivityZoneList = "activity_zone_list";

        public static String ActionId = "actionId";
        public static String ActivityId = "activity_id";
        public static String Mark = "mark";
        public static String Expire = "expire";
        public static String Timestamp = "timestamp";
        public static String StartTime = "start_time";
        public static String EndTime = "end_time";
        public static String ClipLength = "clip_length";
        public static String ReTrigger = "re_trigger";

        //Wi-Fi
        public static String Ssid = "ssid";
        public static String Password = "pwd";

        //Media
        public static String Quality = "quality";

        //Vision
        public static String VisionState = "vision_state";

        //Brightness
        public static String Brightness = "brightness";
        public static String NightVisionMode = "NightVisionMode";

        //Video
        public static String VideoQuality = "video_quality";
        public static String HighDynaRange = "high_dyna_range";
        public static String OsdLogo = "osd_logo";
        /**
         * Holds MirrorMode, while MirrorMode on the next line holds mirror_mode, so the two
         * constants are different strings.
         */
        public static String MirrorModeValue = "MirrorMode";
        public static String MirrorMode = "mirror_mode";

        //Audio
        public static String MicState = "mic_state";
        public static String MicVolume = "mic_vol";
        public static String SpeakerVolume = "speaker_vol";
        public static String MicValue = "Mic";

        //Light
        public static String LightStatus = "light_status";
        public static String RecordAudioSwitch = "record_audio_swi";
        public static String LedStatus = "led_status";
        public static String SpotlightType = "SpotlightType";
        /**
         * SpotlightBrightness holds the shortened spotlight_bri, while SpotlightBrightnessValue
         * holds the PascalCase form.
         */
        public static String SpotlightBrightness = "spotlight_bri";
        public static String SpotlightBrightnessValue = "SpotlightBrightness";

        //Privacy
        public static String CameraOn = "camera_on";

        //Smart detection
        public static String DetectionType = "detection_type";
        public static String MotionDetectionSwitch = "motion_detection_switch";

        //Alert
        public static String AlertType = "alert_type";
        public static String AlertVoice = "alert_voice";

        //ScenesMode
        public static String SceneModeKey = "scene_mode";
        /**
         * SceneModeKey holds scene_mode and SceneModeValue holds SceneMode; in the same way,
         * WorkMode holds work_mode while WorkModeName holds workMode.
         */
        public static String SceneModeValue = "SceneMode";
        public static String WorkMode = "work_mode";
        public static String Step = "step";
        public static String WorkModeName = "workMode";

        //Seq
        public static String Seq = "seq";
        public static String EndClip = "end_clip";
        public static String Vision = "vision";

        //Contacts
        public static String Contacts = "contacts";

        //Quick ID
        public static String QuickId = "quick_id";

        //doorbell
        public static String PackageDetectionSwitch = "package_detection_switch";
        public static String AutoRespond = "autoRespond";
        public static String AutoRespondSwitch = "auto_respond_switch";
        public static String AutoRespondVoice = "auto_respond_voice";
        public static String AutoRespondFrom = "auto_respond_from";
        public static String AutoRespondTo = "auto_respond_to";
        public static String AutoRespondWeek = "auto_respond_week";
        /**
         * Holds just id, the shortest key in this class.
         */
        public static String Identifier = "id";
        public static String TimeLapseValue = "TimeLapse";
        public static String NotificationModeValue = "NotificationMode";
        public static String ZoneCtrlValue = "ZoneCtrl";
        public static String Zone = "zone";
        /**
         * Holds mic_status, whereas ActionKeys.MicStatusName holds MicStatus.
         */
        public static String MicStatus = "mic_status";
        public static String Duration = "duration";
        public static String SpeakerStateValue = "SpeakerState";
        public static String App = "app";
        public static String WatchDeviceValue = "WatchDevice";

        public static String Method = "method";
        public static String From = "from";
        // 扬声器控制
        public static String RingVolume = "ring_vol";
        public static String TonesType = "tones_type";
        public static String RingtoneVolume = "ringtone_volume";
        public static String Mode = "mode";
        /**
         * PirValue holds PIR in capitals while RadarValue holds Radar, so the two differ in
         * casing.
         */
        public static String PirValue = "PIR";
        public static String RadarValue = "Radar";

        public static String SetChargeModeValue = "SetChargeMode";

    }

    /**
     * CodeKey repeats DeviceKeys.Code, and all four strings are snake_case.
     */
    public abstract static class AuthKeys {
        public static String CodeKey = "code";
        public static String AppKeyKey = "app_key";
        public static String SignKey = "sign";
        public static String SignTsKey = "sign_ts";
    }

    /**
     * As in EventKeys, each constant holds its name minus Name, except CheckOtaName and
     * FormatSdCardName, whose strings are CheckOTA and FormatSDCard.
     */
    public abstract static class ActionKeys {


        public static String ControlToChannelName = "ControlToChannel";
        public static String CheckOtaName = "CheckOTA";
        public static String ConfigureWiFiName = "ConfigureWiFi";
        public static String MicStatusName = "MicStatus";
        public static String AppRecordVideoName = "AppRecordVideo";
        public static String CurrentStreamQualityName = "CurrentStreamQuality";
        public static String StreamQualityName = "StreamQuality";
        public static String PlayQuickReplyName = "PlayQuickReply";
        public static String BuzzerSwitchName = "BuzzerSwitch";

        public static String VisualSwitchName = "VisualSwitch";

        public static String PairedDeviceName = "PairedDevice";
        public static String FormatExpandStorageName = "FormatExpandStorage";
        public static String FormatSdCardName = "FormatSDCard";
        public static String ActivityPointName = "ActivityPoint";
        public static String ActivityReadyName = "ActivityReady";

    }


}
