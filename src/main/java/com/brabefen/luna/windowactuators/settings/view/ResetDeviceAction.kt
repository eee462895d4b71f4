/*
 * Two zero-argument callables for reset dialogs that can be passed directly as click lambdas. Each
 * first updates the shared MutableState<Boolean> through its setter and only then calls the view
 * model.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModel

internal class ResetDeviceAction(
    private val model: WADeviceSettingsViewModel,
    private val type: AAEDeviceType,
    private val mac: String,
    private val name: String?,
    private val state: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        resetDevice()
    }

    private fun resetDevice() {
        // The dialog state is updated before the reset call, so the dialog is closed even if
        // resetDevice throws.
        state.setDialogToShow(false)
        // A null name is sent as an empty string, because resetDevice gets a non-null value here.
        model.resetDevice(type, mac, name.orEmpty())
    }
}

/** Confirms the linked-lock notice of a factory reset: the notice is hidden and the reset's state cleared. */
class DismissLinkedLockAction(
    private val model: WADeviceSettingsViewModel,
    private val state: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        resetDevice()
    }

    fun resetDevice() {
        state.setLinkedLockShown(false)
        model.reset()
    }
}
