/*
 * Device settings screens: WA, remote and hub settings, and the device location.
 */
package com.brabefen.luna.windowactuators.navroute

enum class WADeviceSettingsRoute {
    WA_SETTINGS,
    REMOTE_SETTINGS,
    HUB_SETTINGS,
    DEVICE_LOCATION
}
