package com.brabefen.luna.ui.settings.enrollment.model

/** The rows of the module settings list. */
enum class SettingTitle {
    YALE_REMOVABLE_MODULE,
    ENTRY_CODE_MANAGEMENT,
}
