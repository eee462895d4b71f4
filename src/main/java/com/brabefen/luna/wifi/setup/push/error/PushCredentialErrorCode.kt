package com.brabefen.luna.wifi.setup.push.error

/** Why the device refused the Wi-Fi credentials. */
enum class PushCredentialErrorCode {
    INCORRECT_CREDENTIALS,
    UNKNOWN,
    SSID_NOT_FOUND
}
