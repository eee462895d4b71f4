package com.brabefen.luna.ui.setup.common.wifiProvision.driver

/** What the user chose on a provisioning error. */
enum class ErrorStateAction {
    RETRY,
    QUIT,
    RETRY_TEST_SIGNAL
}
