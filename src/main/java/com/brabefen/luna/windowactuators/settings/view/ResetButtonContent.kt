/*
 * Draws a primary button labelled with the dialog reset string; clicking it calls
 * setSuccessShown(true) on the shared state.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.pelnetro.design.composables.button.PelneTroPrimaryButton

class ResetButtonContent(private val state: MutableState<Boolean>) {
    @Composable
    fun resetButtonContent() {
        PelneTroPrimaryButton(
            text = stringResource(id = R.string.dialog_reset_label),
            action = remember { { state.setSuccessShown(true) } }
        )
    }
}
