/*
 * Wraps a text and click handler in the design system's tertiary button, which fills the second
 * slot of the two-button dock.
 */
package com.brabefen.luna.ui.common.universal.setup.fingerprint

import androidx.compose.runtime.Composable
import com.pelnetro.design.composables.button.PelneTroTertiaryButton

class DoubleTertiaryButtonContent(private val text: String, private val onClick: () -> Unit) {
    @Composable
    fun Content() {
        PelneTroTertiaryButton(
            text = text,
            onClick = onClick
        )
    }
}
