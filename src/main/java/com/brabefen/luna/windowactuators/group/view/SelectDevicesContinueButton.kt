/*
 * Renders the primary Continue button, whose enabled flag comes from a MutableState shared with
 * its owner, so writing that state turns the button on or off.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.pelnetro.design.composables.button.PelneTroPrimaryButton

class SelectDevicesContinueButton(private val onClick: () -> Unit, private val enabledState: MutableState<Boolean>) {
    @Composable
    fun PrimaryButton() {
        PelneTroPrimaryButton(
            text = stringResource(R.string.common_continue_button),
            enabled = isConfirmEnabled(),
            onClick = onClick
        )
    }

    /**
     * This is read during composition, so a change to the state recomposes the button.
     */
    private fun isConfirmEnabled() = enabledState.value
}
