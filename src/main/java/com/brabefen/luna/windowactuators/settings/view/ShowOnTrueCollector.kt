/*
 * Handles each Boolean value by setting a dialog flag on true; false leaves the flag as it is, so
 * this handler never closes the dialog.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState

class ShowOnTrueCollector(
    private val showDialog: MutableState<Boolean>
) {
    suspend operator fun invoke(value: Boolean) {
        if (value) {
            setDialogFlag(showDialog, true)
        }
    }
}

private fun setDialogFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
