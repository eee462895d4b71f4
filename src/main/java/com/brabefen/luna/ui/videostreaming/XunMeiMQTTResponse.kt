package com.brabefen.luna.ui.videostreaming

/** The P2P status notices of the video lock's MQTT link, by the command number ([cmd]) they carry. */
enum class XunMeiMQTTResponse(val cmd: Int) {
    DEVICE_STATUS(1),
    DEVICE_P2P_INFO(2),
    DEVICE_LATEST_P2P_INFO(3),
}
