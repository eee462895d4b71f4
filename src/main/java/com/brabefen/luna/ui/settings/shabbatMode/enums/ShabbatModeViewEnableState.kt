package com.brabefen.luna.ui.settings.shabbatMode.enums

/** How a lock settings entry behaves while Shabbat mode is on. */
enum class ShabbatModeViewEnableState {
    ALWAYS_ENABLED,
    DISABLED_IN_SHABBAT_MODE,
    /** The entry's own code sets its state; the helper leaves it alone. */
    SELF_MANAGED
}
