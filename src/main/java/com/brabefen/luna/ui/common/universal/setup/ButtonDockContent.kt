/*
 * Submit button for the setup screen. Its enabled flag and submitted text come from states the
 * caller owns, so a change to either recomposes the button, and a click always reads the latest
 * text.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.ui.common.universal.setup.viewmodel.UniversalDeviceSetupViewModel
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

class ButtonDockContent(
    private val onSubmit: ((String) -> Unit)?,
    private val focusManager: FocusManager,
    private val viewModel: UniversalDeviceSetupViewModel,
    private val submitEnabledState: MutableState<Boolean>,
    private val textState: MutableState<String>
) {
    @Composable
    fun content() {
        // On click, the optional onSubmit callback runs first, then focus is force-cleared, then
        // the view model's createHouse receives the text, read again from textState.
        PelneTroPrimaryButton(
            text = stringResource(id = R.string.universal_setup_button),
            enabled = submitEnabledState.value,
            onClick = {
                onSubmit?.invoke(textState.value)
                focusManager.clearFocus(force = true)
                viewModel.createHouse(textState.value)
            }
        )
    }
}
