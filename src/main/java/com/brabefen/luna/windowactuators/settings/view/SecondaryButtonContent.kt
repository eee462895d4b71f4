/*
 * Composable holding the outlined button that opens the create-custom-location screen.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.pelnetro.design.composables.button.PelneTroSecondaryButton

internal class SecondaryButtonContent(
    private val navController: NavController
) {
    @Composable
    fun invoke() {
        // remember keyed on navController reuses one NavigateToCreateLocation across
        // recompositions, so onClick keeps a stable identity until the controller changes.
        PelneTroSecondaryButton(
            text = stringResource(R.string.create_custom_location),
            onClick = remember(navController) { NavigateToCreateLocation(navController) }
        )
    }
}
