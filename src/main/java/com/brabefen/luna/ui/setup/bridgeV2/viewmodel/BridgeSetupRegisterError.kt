package com.brabefen.luna.ui.setup.bridgeV2.viewmodel

import androidx.annotation.StringRes
import com.brabefen.luna.R

/** Why registering the bridge failed, with the message shown for it. */
enum class BridgeSetupRegisterError(@StringRes val content: Int) {
    SERVER_ERROR(R.string.setup_bridge_register_server_error),
    NETWORK_ERROR(R.string.setup_bridge_register_network_error),
    UNKNOWN_ERROR(R.string.setup_bridge_register_unknown_error)
}
