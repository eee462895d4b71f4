package com.brabefen.luna.ui.settings.accessManagement.kibana

/** How one entry-code change sent to a lock ended, and whether it went through the bridge or the phone. */
data class BridgeOperationMetricsModel(
    val deviceType: String,
    val deviceSerial: String,
    val entryCodeType: String,
    val prevState: String,
    val newState: String,
    val level: String?,
    val operationStatus: Boolean,
    val checkForOfflineBridge: Boolean,
    val isHyperBridge: Boolean,
    val usePhoneAsBridge: Boolean
)
