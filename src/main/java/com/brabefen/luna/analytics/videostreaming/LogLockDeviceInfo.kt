package com.brabefen.luna.analytics.videostreaming

/** The lock whose video is shown, sent with each video-screen event. */
data class LogLockDeviceInfo(
    val deviceId: String?,
    val deviceName: String?,
)
