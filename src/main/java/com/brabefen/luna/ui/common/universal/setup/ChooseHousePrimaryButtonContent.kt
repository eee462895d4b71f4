/*
 * Renders the dock's forward action as a primary button labelled from the next string resource.
 * The button is enabled as the caller decides and passes clicks to the callback.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

internal class ChooseHousePrimaryButtonContent(
    private val enabled: Boolean,
    private val onClick: () -> Unit,
) {
    @Composable
    fun content() {
        PelneTroPrimaryButton(text = stringResource(R.string.next), enabled = enabled, onClick = onClick)
    }
}
