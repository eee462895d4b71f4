package com.quabevan

/** Debug and tracing switches of the device library; all off unless the app turns one on. */
class SdkConfig {
    var debug: Boolean = false
    var maskSensitiveData: Boolean = true
    var traceBleOperations: Boolean = false
    var traceDeviceEvents: Boolean = false
    var traceDeviceScanRecords: Boolean = false
    var verboseLoggingEnabled: Boolean = false
}

val sdkConfig = SdkConfig()
