package com.brabefen.luna.ui.setup.bridgeV2.model

/** What the user chose on the permission screen. */
enum class CheckPermissionAction {
    APPROVED,
    QUIT
}
