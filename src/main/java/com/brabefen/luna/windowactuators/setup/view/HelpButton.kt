/*
 * Renders the tertiary help button for the window setup screen, using a localized label and an
 * OpenHelpAction bound to the shared view model.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.windowactuators.R
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel
import com.pelnetro.design.composables.button.PelneTroTertiaryButton

internal class HelpButton(
    private val viewModel: WindowActuatorSetupHubViewModel
) {

    @Composable
    fun renderButton() {
        // Keying remember on viewModel reuses one OpenHelpAction across recompositions and builds
        // a new one only when the view model instance changes.
        PelneTroTertiaryButton(
            text = stringResource(R.string.setup_windows_help),
            onClick = remember(viewModel) { OpenHelpAction(viewModel) }
        )
    }

}
