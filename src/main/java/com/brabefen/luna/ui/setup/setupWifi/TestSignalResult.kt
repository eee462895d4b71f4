package com.brabefen.luna.ui.setup.setupWifi

/** Result of a signal test. */
enum class TestSignalResult {
    FAILED,
    GOOD,
    POOR
}
