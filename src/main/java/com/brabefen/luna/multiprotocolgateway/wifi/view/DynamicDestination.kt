package com.brabefen.luna.multiprotocolgateway.wifi.view

/** Hub settings destinations reached from a screen's own flow. */
sealed class DynamicDestination(val route: String) {
    /** Connecting the device chosen on the new device list to the hub. */
    data object NetworkSetting : DynamicDestination("HUB_NETWORK_SETTING")
}
