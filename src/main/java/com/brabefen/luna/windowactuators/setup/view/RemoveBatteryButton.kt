/*
 * Renders a primary continue button whose click sets the caller-owned setup step to
 * SETUP_REMOVE_BATTERY. It uses the same label resource as PressHubButton; only the target step
 * differs.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.windowactuators.R
import com.brabefen.luna.windowactuators.model.setup.HubSetupStep
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

internal class RemoveBatteryButton(
    private val currentStep: MutableState<HubSetupStep>
) {

    @Composable
    fun renderRemoveBatteryButton() {
        // Because the action is remembered against currentStep, a new SetRemoveBatteryStepAction
        // is created only if a different state object is passed.
        PelneTroPrimaryButton(
            text = stringResource(R.string.setup_windows_press_continue),
            onClick = remember(currentStep) { SetRemoveBatteryStepAction(currentStep) }

        )
    }
}
