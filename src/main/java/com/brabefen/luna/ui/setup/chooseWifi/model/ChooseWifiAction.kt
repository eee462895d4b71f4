package com.brabefen.luna.ui.setup.chooseWifi.model

/** Paths offered on the choose Wi-Fi screen. */
enum class ChooseWifiAction {
    SETUP_INTEGRATED_WIFI,
    START_BRIDGE_SETUP,
    START_EXIST_BRIDGE_AND_HUB,
    FINISH_PAGE
}
