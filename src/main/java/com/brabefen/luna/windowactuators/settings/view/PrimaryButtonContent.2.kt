package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

internal class PrimaryButtonContent(private val state: MutableState<Boolean>) {
    @Composable
    fun content() {
        val text = stringResource(id = R.string.aae_window_actuators_common_restart_message_button_label)
        // Pressing the button sets the shared dialog state to true; HideDialogAction and
        // ResetDeviceAction set it back to false.
        PelneTroPrimaryButton(
            text = text,
        ) { state.setDialogToShow(true) }
    }
}
