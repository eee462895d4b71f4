/*
 * The two kinds of scan error: nothing found, or Wi-Fi disabled.
 */
package com.brabefen.luna.windowactuators.model.setup

enum class ScanErrorType {
    NO_FOUND,
    WIFI_DISABLED
}
