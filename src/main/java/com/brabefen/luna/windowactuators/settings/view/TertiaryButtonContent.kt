/*
 * Shows a help tertiary button whose label comes from a string resource; each click calls
 * model.getHelpIntent().
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModel
import com.pelnetro.design.composables.button.PelneTroTertiaryButton

internal class TertiaryButtonContent(private val model: WADeviceSettingsViewModel) {
    @Composable
    fun content() {
        // stringResource is read during composition, so the label follows the current
        // configuration.
        val helpText = stringResource(id = R.string.aae_window_actuators_settings_help_tertiary_button_label)
        PelneTroTertiaryButton(
            text = helpText,
        ) { model.getHelpIntent() }
    }
}
