package com.brabefen.luna.ui.setup.bridgeV2.model

/** What the user chose on a bridge setup error. */
enum class BridgeErrorAction {
    RETRY,
    QUIT,
    NO_DEVICE_MULTI_DEVICE_BRIDGE_GET_HELP
}
