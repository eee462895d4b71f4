package com.brabefen.luna.ui.settings.shabbatMode.model

import android.view.View
import com.brabefen.luna.ui.settings.shabbatMode.enums.ConnectionDependency
import com.brabefen.luna.ui.settings.shabbatMode.enums.ShabbatModeViewEnableState

/** One entry of the lock settings screen as the Shabbat mode helper tracks it. */
data class LockSettingsEntryModel(
    val id: Int,
    val reference: View,
    val connectionDependency: ConnectionDependency,
    val shabbatModeViewEnableState: ShabbatModeViewEnableState
)
