/*
 * Turns a boolean toggle into UI state: true raises the first flag and reports the view model's
 * current device to onSelect, while false raises only the second flag.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.runtime.MutableState

import com.brabefen.luna.alarms.deviceSettings.AlarmDeviceSettingsViewModel
import com.brabefen.luna.alarms.model.KeyFob

class KeyFobSelectionCollector(
    private val onSelect: (KeyFob) -> Unit,
    private val model: AlarmDeviceSettingsViewModel,
    private val state: MutableState<Boolean>,
    private val otherState: MutableState<Boolean>
) {
    suspend fun collectToggle(toggle: Boolean) {
        if (toggle) {
            state.setBooleanStateValue(value = true)
            // Precondition: currentDevice must hold a KeyFob at this point, or the cast throws.
            onSelect(model.currentDevice.value as KeyFob)
        } else {
            otherState.setOtherBooleanStateValue(value = true)
        }
    }
}
