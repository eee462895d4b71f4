/*
 * Shows a tertiary button labelled with the feedback string, passing every click on to the
 * callback given at construction.
 */
package com.brabefen.luna.windowactuators.ota.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.button.PelneTroTertiaryButton

internal class WaOtaFailedTertiaryButton(private val onClick: () -> Unit) {
    @Composable
    fun tertiaryButtonContent() = PelneTroTertiaryButton(text = stringResource(id = R.string.waota_feedback_primarybutton)) {
        onClick()
    }
}
