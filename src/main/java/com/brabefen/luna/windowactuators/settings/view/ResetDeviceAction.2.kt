package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState

import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModel

class ResetDeviceAction(
    private val model: WADeviceSettingsViewModel,
    private val state: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        resetDevice()
    }

    fun resetDevice() {
        // This clears the linked-lock flag, not the success flag, and does so before
        // model.reset().
        state.setLinkedLockShown(false)
        model.reset()
    }
}
