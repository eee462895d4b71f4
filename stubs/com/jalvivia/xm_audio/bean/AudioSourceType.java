package com.jalvivia.xm_audio.bean;

/** Stand-in for the vendor IoT video SDK's microphone sources (see com.jalvivia.xm_iot_sdk.IotManager). */
public enum AudioSourceType {
    VOICE_COMMUNICATION,
    MIC
}
