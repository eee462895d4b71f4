package com.brabefen.luna.ui.setup.bridgeV2.viewmodel

/** Why registering the bridge failed. */
enum class BridgeSetupRegisterError {
    SERVER_ERROR,
    NETWORK_ERROR,
    UNKNOWN_ERROR
}
