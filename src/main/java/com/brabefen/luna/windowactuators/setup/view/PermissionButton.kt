/*
 * Wraps one primary button for the setup hub: its label comes from the hub_setup_step_5 string
 * resource, and each click is forwarded to the view model's checkPermissionAndNextScreen.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

class PermissionButton(
    private val model: WindowActuatorSetupHubViewModel,
) {

    @Composable
    fun Content() {
        PelneTroPrimaryButton(
            label = stringResource(R.string.hub_setup_step_5),
            onClick = { model.checkPermissionAndNextScreen() },
        )
    }
}
