/*
 * Renders the primary continue button that moves the setup flow to the press-hub step. The step
 * state is passed in as a MutableState, so the caller owns it and sees the change.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.windowactuators.R
import com.brabefen.luna.windowactuators.model.setup.HubSetupStep
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

internal class PressHubButton(private val currentStep: MutableState<HubSetupStep>) {

    @Composable
    fun renderPressHubButton() {
        // remember keyed on currentStep keeps one SetPressHubStepAction per state object instead
        // of allocating a new callback on every recomposition.
        PelneTroPrimaryButton(
            text = stringResource(R.string.setup_windows_press_continue),
            onClick = remember(currentStep) { SetPressHubStepAction(currentStep) }
        )
    }
}
