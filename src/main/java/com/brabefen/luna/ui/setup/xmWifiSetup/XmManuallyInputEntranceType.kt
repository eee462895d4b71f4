package com.brabefen.luna.ui.setup.xmWifiSetup

/** How the user reached the manual Wi-Fi entry screen. */
enum class XmManuallyInputEntranceType {
    NO_NEARBY_WIFI,
    NO_SCAN_WIFI
}
