package com.brabefen.luna.ui.setup.common.wifiProvision.driver

/** What the user chose on the permission screen. */
enum class CheckPermissionAction {
    APPROVED,
    QUIT
}
