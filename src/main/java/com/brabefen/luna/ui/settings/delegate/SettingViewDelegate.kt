package com.brabefen.luna.ui.settings.delegate

import com.brabefen.luna.settings.base.model.SettingModel

/** Told when the user changes a setting row; the row's setting already holds the new value. */
interface SettingViewDelegate {
    fun onUpdateTriggered(setting: SettingModel, position: Int)
}
