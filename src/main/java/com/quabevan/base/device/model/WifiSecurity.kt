/*
 * Enumerates Wi-Fi security modes, with WPA_WPA2 as a combined mode and UNKNOWN as a separate
 * value.
 */
package com.quabevan.base.device.model

enum class WifiSecurity {
    OPEN, WEP, WPA, WPA2, WPA_WPA2, UNKNOWN
}
