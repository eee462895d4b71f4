package com.brabefen.luna.analytics.setupDeviceFlow.model

/** How the device to set up was picked. */
enum class SetupDeviceFlowAttributeValue {
    DEVICE_PICKER,
    SCAN_QR
}
