package com.brabefen.luna.ui.setup.common.wifiProvision.driver

/** What the user chose while waiting for the device to come online. */
enum class AwaitDeviceOnlineAction {
    TEST_SIGNAL,
    QUIT,
    SKIP,
    RESTART_PROVISION
}
