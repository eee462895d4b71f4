package com.brabefen.luna.wifi.setup.model

/** Which Wi-Fi workflow is running. */
enum class WorkFlowType {
    TITAN_CONNECT,
    BRIDGE_SET_UP
}
