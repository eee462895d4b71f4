/*
 * Shows a primary button with the go-to-group-control label that forwards each press to the
 * onClick callback given at construction.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

internal class ActionButton(
    private val onClick: () -> Unit
) {

    @Composable
    fun content() {
        // The callback is wrapped in a lambda, so it runs only when the button is pressed, never
        // during composition.
        PelneTroPrimaryButton(
            text = stringResource(R.string.group_remote_management_go_to_group_control_btn),
            onClick = {
                onClick()
            }
        )
    }
}
