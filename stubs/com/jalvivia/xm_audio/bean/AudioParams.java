package com.jalvivia.xm_audio.bean;

/** Stand-in for the vendor IoT video SDK's talk-back audio settings (see com.jalvivia.xm_iot_sdk.IotManager). */
public class AudioParams {
    public AudioSourceType audioSource;
    public int lv_target_dbfs;
    public int lv_compression_gain_db;
    public boolean aec;
    public boolean aecm;
    public boolean isApm;
}
