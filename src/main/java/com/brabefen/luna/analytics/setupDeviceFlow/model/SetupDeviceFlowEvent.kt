package com.brabefen.luna.analytics.setupDeviceFlow.model

/** Which device's setup a timed setup flow was. */
enum class SetupDeviceFlowEvent {
    SETUP_BRIDGE_DURATION,
    SETUP_LOCK_DURATION,
    SETUP_HUB_DURATION,
    SETUP_WA_DURATION
}
