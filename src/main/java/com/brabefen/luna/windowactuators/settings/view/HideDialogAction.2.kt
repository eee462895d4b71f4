package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState

/**
 * Can be passed directly as a lambda; invoke and hide do the same thing.
 */
class HideDialogAction(private val state: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        hide()
    }

    fun hide() {
        state.setSuccessShown(false)
    }
}
