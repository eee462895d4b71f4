package com.brabefen.luna.multiprotocolgateway.wifi.model

/** Why the hub's device list could not be loaded, as the screen shows it. */
enum class FailedType {
    NetworkError,
    OtherError
}
