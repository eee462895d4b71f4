package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

/**
 * A class that represents the content of a primary button.
 *
 * This class is responsible for rendering a primary button with a specified click action.
 * It utilizes a PelneTroPrimaryButton composable to display a button with a localized string.
 *
 * @property onClick The callback to be invoked when the button is clicked.
 */
class PrimaryButtonContent(private val onClick: () -> Unit) {
    /**
     * Renders the primary button composable.
     *
     * This method displays a button with a predefined label and invokes the provided
     * click action when the button is pressed.
     */
    @Composable
    fun PrimaryButtonContent() {
        // Only the click action varies. The label always comes from the pairing string resource,
        // so it follows the current locale and changes on recomposition after a configuration
        // change.
        PelneTroPrimaryButton(
            text = stringResource(R.string.hub_settings_button_title_pairing),
            onClick = onClick
        )
    }
}
