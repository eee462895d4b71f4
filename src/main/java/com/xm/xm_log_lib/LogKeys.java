/*
 * Holds the JSON key names and event-type values that the recorders and the header filler write
 * into stat reports.
 */
package com.xm.xm_log_lib;

public abstract class LogKeys {
    /**
     * Keys inside the header object.
     */
    public static String KEY_HEADER = "header";
    public static String KEY_OS = "os";
    public static String KEY_OS_VER = "os_ver";
    public static String KEY_OS_MODEL = "os_model";
    public static String KEY_APP_ID = "app_id";
    public static String KEY_AGENT = "agent";
    public static String KEY_OS_MFR = "os_mfr";
    public static String KEY_VERSION = "version";



    /**
     * Top-level report keys, followed by the keys of the properties session block.
     */
    public static String KEY_EVENT_TYPE = "event_type";
    public static String KEY_PAGE = "page";
    public static String KEY_PAGE_NAME = "page_name";
    public static String KEY_PROPERTIES = "properties";
    public static String KEY_SESSION = "session";
    public static String KEY_START_TIME = "start_time";
    public static String KEY_END_TIME = "end_time";
    public static String KEY_DURATION = "duration";
    public static String KEY_DEVICE_ID = "device_id";
    public static String KEY_MAC = "mac";
    public static String KEY_BLE_NAME = "ble_name";
    public static String KEY_P2P = "p2p";
    public static String KEY_REMOTE = "remote";
    public static String KEY_PRODUCT = "product";
    /**
     * Wake fields are written only when a wake record was taken at build time.
     */
    public static String KEY_WAKE_STATUS = "wake_status";
    public static String KEY_WAKE_UP_TIME = "wake_up_time";
    public static String KEY_DURATION_CONNECT = "duration_connect";
    public static String KEY_MODEL = "model";
    /**
     * Aggregation holds audio, video and keepalive objects; keepalive carries min, max and avg,
     * and the media objects carry frame and byte totals.
     */
    public static String KEY_AGGREGATION = "aggregation";
    public static String KEY_VIDEO = "video";
    public static String KEY_AUDIO = "audio";
    public static String KEY_KEEPALIVE = "keepalive";
    public static String KEY_MIN = "min";
    public static String KEY_MAX = "max";
    public static String KEY_AVG = "avg";
    public static String KEY_FRAME_TOTAL = "frame_total";
    public static String KEY_RECEIVE_BYTES = "receive_bytes";
    public static String KEY_SEND_BYTES = "send_bytes";


    /**
     * Key of the function-call array and the fields of each entry in it.
     */
    public static String KEY_FUNCTION = "function";
    public static String KEY_RECEIVE_STATUS = "receive_status";
    public static String KEY_SEND_STATUS = "send_status";
    public static String KEY_CONTROL = "control";
    public static String KEY_DESCRIBE = "describe";
    public static String KEY_RECEIVE_BODY = "receive_body";
    public static String KEY_SEND_BODY = "send_body";

    /**
     * Values written under event_type: the P2P recorder writes P2P and the event recorder writes
     * LAN-UDP.
     */
    public abstract static class EventType {
        public static String EVENT_P2P = "P2P";


        public static String EVENT_BLE = "BLE";
        public static String EVENT_LAN_UDP = "LAN-UDP";
    }
}
