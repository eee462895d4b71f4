package com.brabefen.luna.model

/** Whether the app checks devices for firmware upgrades (a debug setting). */
enum class UpgradeCheckMode {
    ENABLE_CHECK,
    DISABLE_CHECK
}
