/*
 * Wraps a cancel callback in a secondary button labelled with the cancel string, and each click of
 * the button calls onCancel.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.button.PelneTroSecondaryButton

class CancelButtonContent(private val onCancel: () -> Unit) {
    @Composable
    fun cancelButton() {
        PelneTroSecondaryButton(
            text = stringResource(R.string.cancel),
            onClick = onCancel
        )
    }
}
