package com.brabefen.luna.ui.settings.enrollment.model

/** One row of the module settings list. */
data class ModuleSettingsAdapterModel(
    val leftText: SettingTitle,
    val rightText: EnrollmentState?,
    val isRightIconVisible: Boolean,
    val isItemClickable: Boolean,
)
