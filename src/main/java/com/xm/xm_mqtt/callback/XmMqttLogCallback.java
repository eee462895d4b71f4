/*
 * Receives internal MQTT log entries as a type and content pair.
 */
package com.xm.xm_mqtt.callback;

/**
 * desc: mqtt相机内部日志
 */

public interface XmMqttLogCallback {
    void onLog(String type, String content);
}
