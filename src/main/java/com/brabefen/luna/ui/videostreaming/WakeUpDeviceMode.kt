package com.brabefen.luna.ui.videostreaming

/** Why the video lock is woken over MQTT; [mode] is the value the wake-up message carries. */
enum class WakeUpDeviceMode(val mode: Int) {
    WAKE_UP_LIVE(1),
}
