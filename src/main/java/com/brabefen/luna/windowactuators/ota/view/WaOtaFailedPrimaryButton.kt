/*
 * Shows a primary button labelled with the retry string and forwards each click to the supplied
 * callback.
 */
package com.brabefen.luna.windowactuators.ota.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

internal class WaOtaFailedPrimaryButton(private val onClick: () -> Unit) {
    @Composable
    fun primaryButtonContent() = PelneTroPrimaryButton(text = stringResource(id = R.string.waota_retry_primarybutton)) {
        onClick()
    }
}
