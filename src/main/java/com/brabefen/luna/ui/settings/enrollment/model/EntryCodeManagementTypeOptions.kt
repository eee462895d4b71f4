package com.brabefen.luna.ui.settings.enrollment.model

/** Who manages a lock's entry codes: the app, or an outside system through the module. */
enum class EntryCodeManagementTypeOptions {
    YALE,
    EXTERNALSYSTEM,
}
