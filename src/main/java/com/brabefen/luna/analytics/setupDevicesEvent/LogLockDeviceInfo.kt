package com.brabefen.luna.analytics.setupDevicesEvent

/** The device being set up, sent with each setup-flow event until the flow is cleared. */
data class LogLockDeviceInfo(
    val serialNumber: String?,
    val denomination: String,
    val deviceType: String?
) {
    val deviceName: String get() = denomination
}
