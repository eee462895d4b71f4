/*
 * Holds the current text and the submit callback, and renders a primary confirm button whose
 * enabled state depends on that text.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

internal class SubmitButtonContent(
    private val text: String,
    private val onSubmit: () -> Unit
) {
    @Composable
    fun submitButton() {
        PelneTroPrimaryButton(
            text = stringResource(id = R.string.confirmButton),
            enabled = text.isNotBlank(),
            onClick = onSubmit
        )
    }
}
