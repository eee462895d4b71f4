package com.brabefen.luna.ui.settings.enrollment.model

import androidx.annotation.DrawableRes

/** One row of the entry code management choice: its label, the mark it shows and whether it is chosen. */
data class EntryCodeManagementType(
    val type: String,
    @DrawableRes val icon: Int,
    val currentActive: Boolean,
    val option: EntryCodeManagementTypeOptions,
)
