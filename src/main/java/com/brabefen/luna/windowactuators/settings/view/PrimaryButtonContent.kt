/*
 * Button content for the settings screen: a primary button that raises a dialog flag, and an
 * outlined save button whose click comes from the caller.
 */
package com.brabefen.luna.windowactuators.settings.view

import com.brabefen.luna.R
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton

internal class PrimaryButtonContent(private val state: MutableState<Boolean>) {
    @Composable
    fun content() {
        // Resolved inside the composable, so the label follows the current configuration's
        // resources.
        val text = stringResource(id = R.string.aae_window_actuators_common_restart_message_button_label)
        // The trailing lambda is the click handler, and it calls setDialogToShow(true) on the
        // shared state.
        PelneTroPrimaryButton(
            text = text,
        ) { state.setDialogToShow(true) }
    }
}

internal class OutlinedSaveButtonContent(
    private val onClick: () -> Unit
) {
    @Composable
    fun invoke() {
        // Shown outlined (the design system's outlined button is its secondary one), and its click
        // is passed through unchanged.
        PelneTroSecondaryButton(
            text = stringResource(R.string.save),
            onClick = onClick
        )
    }
}
