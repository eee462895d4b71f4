/*
 * Defines the integer codes for outgoing MQTT message types and the result codes of a send
 * callback, as static final int constants. Most setup codes are startNumber plus an offset, others
 * are literals in the same 10000 range, and a few sit below it (9988 to 9998) or far above it (the
 * multiplied channel codes). The values listed are all distinct, so a new code must be checked
 * against both kinds, since a derived name does not show its number.
 */
package com.xm.xm_mqtt.bean;

public class XmMqttMsgType {
    /**
     * Scales startNumber, and with 1 the base is 10000. Changing it moves every derived code but
     * no literal one; with 2, for example, mqtt_setup_vision_proc becomes 20002 while
     * mqtt_setup_alert_type stays 10029.
     */
    private static final int startNumber_send_type = 1;
    private static final int startNumber = 10000 * startNumber_send_type;
    // 设置是否打开摄像头
    public static final int mqtt_setup_camera_switch = startNumber + 1;
    /**
     * Delete, restart and the two wake-up codes are literals below startNumber, so they do not
     * move with startNumber_send_type.
     */
    public static final int mqtt_device_delete = 9997;
    // 设备重启
    public static final int mqtt_device_restart = 9998;
    public static final int mqtt_wake_up_cs = 9988;
    public static final int mqtt_wake_up = 9989;
    //=========================== MQTT SET =========================================
    // 设置视觉
    public static final int mqtt_setup_vision = startNumber + 30;
    //设置视觉算法
    public static final int mqtt_setup_vision_proc = startNumber + 2;
    // 设置灯
    public static final int mqtt_setup_light_status_proc = startNumber + 3;
    // 设置水平镜像
    public static final int mqtt_setup_mirror_mode_proc = startNumber + 4;
    // 设置录像模式
    public static final int mqtt_setup_record_work_mode_proc = startNumber + 5;
    // 设置音频
    public static final int mqtt_setup_mic_proc = startNumber + 7;
    // 设置移动侦测
    public static final int mqtt_setup_pir_proc = startNumber + 6;
    // 设置安防区域
    public static final int mqtt_setup_zone_ctrl_proc = startNumber + 8;
    public static final int mqtt_setup_scene_mode_proc = startNumber + 9;
    public static final int mqtt_setup_logo_proc = startNumber + 10;
    // 设置固件升级
    public static final int mqtt_request_ota_update = startNumber + 1000;
    //设置 HDR
    public static final int mqtt_setup_hdr_proc = startNumber + 11;
    // 设置自动回复
    public static final int mqtt_setup_auto_respond = startNumber + 13;
    // 设置录音开关
    public static final int mqtt_setup_record_audio_swi_pro = startNumber + 14;
    // 设置扬声器音量
    public static final int mqtt_setup_speaker_vol = startNumber + 15;
    // 设置铃声音量
    public static final int mqtt_setup_ring_vol = startNumber + 16;
    // 设置快速回复
    public static final int mqtt_setup_quick_reply = startNumber + 18;
    // 设置隐私区域 AreaPrivacy
    public static final int mqtt_setup_area_privacy_rect = startNumber + 23;
    // 镜像模式
    public static final int mqtt_setup_mirror_mode = startNumber + 27;
    public static final int mqtt_setup_time_lapse = startNumber + 28;
    /**
     * Equals 10900, and mqtt_request_ota_update above is 11000; both lie past the 100xx run of
     * setup codes.
     */
    public static final int mqtt_notification_mode = startNumber + 900;
    //=========================== MQTT Expand Channel =========================================
    public static final int mqtt_expand_channel = startNumber * 99;
    //=========================== MQTT Change Data =========================================
    public static final int mqtt_change_data = startNumber * 98;
    //=========================== MQTT Callback =========================================
    public static final int mqtt_send_callback_succeed = 1;
    /**
     * The callback results 1, -1, 0 and -2 form a separate set from the message types, which are
     * all 9988 or greater, so a callback result never equals a message type code.
     */
    public static final int mqtt_send_callback_fail = -1;
    public static final int mqtt_send_callback_disconnect = 0;
    // 错误数据
    public static final int mqtt_send_callback_error_data = -2;
    /**
     * startNumber + 34 is 10034; the live-stream codes that follow run from 10035 to 10038, and
     * mqtt_video_quality below is 10039.
     */
    public static final int mqtt_setup_pir_radar = startNumber + 34;
    /***主码流处理*/
    public static final int mqtt_live_stream_quality = startNumber + 35;
    /***获取当前码流*/
    public static final int mqtt_live_current_stream_quality = startNumber + 36;
    /***视频app 录像*/
    public static final int mqtt_live_app_record_video = startNumber + 37;
    /***视频app 声音*/
    public static final int mqtt_live_mic_status = startNumber + 38;
    /**
     * mqtt_setup_time_lapse is 10028 and mqtt_setup_vision is 10030 through startNumber, so this
     * literal fills the gap between them.
     */
    public static final int mqtt_setup_alert_type = 10029;
    public static final int mqtt_setup_configure_wifi = 10045;
    //=========================== MQTT Setting =========================================
    public static final int mqtt_setup_spotlight_brightness = 10042;
    public static final int mqtt_setup_spotlight_type = 10043;
    public static final int mqtt_setup_format_expand_storage = 10044;
    /**
     * 12000 stands apart from the 10012 to 10803 range that holds every other setup literal.
     */
    public static final int mqtt_setup_paired_device = 12000;
    public static final int mqtt_setup_alert_voice = 10046;
    public static final int mqtt_setup_buzzer_switch = 10025;
    public static final int mqtt_setup_visual_switch = 10026;
    public static final int mqtt_setup_scene_mode = 10024;
    /**
     * The dd codes form their own run: led 10800, tones 10801, ringtone volume 10802 and alert
     * state 10803.
     */
    public static final int mqtt_setup_dd_alert_state = 10803;
    public static final int mqtt_video_quality = startNumber + 39;
    public static final int mqtt_setup_keep_alive = 10022;
    public static final int mqtt_setup_led_status = 10041;
    public static final int mqtt_setup_package_detection_switch = 10031;
    public static final int mqtt_setup_detection_type = 10012;
    public static final int mqtt_setup_mic_status = 10032;
    public static final int mqtt_setup_SpeakerState = 10033;
    public static final int mqtt_setup_charge_mode = 10040;
    public static final int mqtt_setup_dd_led_state = 10800;
    public static final int mqtt_setup_area_point = 10017;
    public static final int mqtt_setup_dd_ringtone_volume = 10802;
    public static final int mqtt_setup_dd_tones_type = 10801;
    public static final int mqtt_setup_format_sd_card = 10019;
    public static final int mqtt_setup_motion_detection_switch = 10100;
    public static final int mqtt_setup_screen = 10200;
}
