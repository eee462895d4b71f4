package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

internal class PrimaryButtonContent(
    private val onClick: () -> Unit
) {
    @Composable
    fun invoke() {
        // Shown outlined, and its click is passed through unchanged.
        PelneTroPrimaryButton(
            text = stringResource(R.string.save),
            outlined = true,
            onClick = onClick
        )
    }
}
