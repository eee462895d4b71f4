/*
 * Wraps a text and click handler in the design system's primary button, which fills the only slot
 * of the single-button dock.
 */
package com.brabefen.luna.ui.common.universal.setup.fingerprint

import androidx.compose.runtime.Composable
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

class SinglePrimaryButtonContent(private val text: String, private val onClick: () -> Unit) {
    @Composable
    fun Content() {
        PelneTroPrimaryButton(
            text = text,
            onClick = onClick
        )
    }
}
