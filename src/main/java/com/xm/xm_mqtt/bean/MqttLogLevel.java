package com.xm.xm_mqtt.bean;

/**
 * MQTT Log level
 */
public enum MqttLogLevel {
    /**
     * Log level
     */
    DEBUG,
    /**
     * Log level
     */
    INFO,
    /**
     * Log level
     */
    WARN,
    /**
     * Log level
     */
    VERBOSE,
    /**
     * Log level
     */
    ERROR
}
