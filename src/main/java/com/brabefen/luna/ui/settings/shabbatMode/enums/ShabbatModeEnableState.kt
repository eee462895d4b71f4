package com.brabefen.luna.ui.settings.shabbatMode.enums

/** Shabbat mode of a lock. */
enum class ShabbatModeEnableState {
    SHABBAT_MODE_UNKNOWN,
    SHABBAT_MODE_NOT_SUPPORTED,
    SHABBAT_MODE_INACTIVE,
    SHABBAT_MODE_ACTIVE
}
