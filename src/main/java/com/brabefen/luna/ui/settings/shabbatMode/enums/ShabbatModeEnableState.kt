package com.brabefen.luna.ui.settings.shabbatMode.enums

/**
 * Shabbat mode of a lock. [canEnableAllViews]: whether every settings entry may be used, which holds only when
 * Shabbat mode is known to be off (or the lock has none).
 */
enum class ShabbatModeEnableState(val canEnableAllViews: Boolean) {
    SHABBAT_MODE_UNKNOWN(false),
    SHABBAT_MODE_NOT_SUPPORTED(true),
    SHABBAT_MODE_INACTIVE(true),
    SHABBAT_MODE_ACTIVE(false)
}
