package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState

/**
 * Dismisses the dialog only; unlike ResetDeviceAction, it leaves the device untouched.
 */
internal class HideDialogAction(private val state: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        hideDialog()
    }

    private fun hideDialog() {
        state.setDialogToShow(false)
    }
}

/**
 * Dismisses the factory reset's success dialog; can be passed directly as a lambda, and invoke and hide do the
 * same thing.
 */
class HideSuccessDialogAction(private val state: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        hide()
    }

    fun hide() {
        state.setSuccessShown(false)
    }
}
