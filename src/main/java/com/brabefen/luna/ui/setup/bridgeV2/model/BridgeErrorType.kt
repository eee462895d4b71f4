package com.brabefen.luna.ui.setup.bridgeV2.model

/** Why bridge setup cannot go on. */
enum class BridgeErrorType {
    NO_LOCKS
}
