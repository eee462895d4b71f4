/*
 * Turns a factory reset confirmation into a no-argument callback: it calls setSuccessShown(false)
 * on the shared flag, then has the view model check its code.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState

import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModel

class ConfirmFactoryResetAction(
    private val model: WADeviceSettingsViewModel,
    private val code: String,
    private val state: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmReset()
    }

    fun confirmReset() {
        state.setSuccessShown(false)
        model.checkFactoryReset(code)
    }
}
