/*
 * Holds plain constructor values and draws the primary button from them only when
 * renderPrimaryButton runs.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.runtime.Composable
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

/**
 * Bundles the primary button arguments, which renderPrimaryButton passes unchanged to
 * PelneTroPrimaryButton.
 */
internal class PrimaryButtonContent(
    private val text: String,
    private val enabled: Boolean,
    private val onClick: () -> Unit,
) {
    /**
     * Must be called from composition, and each call emits the button with the stored values.
     */
    @Composable
    fun renderPrimaryButton() {
        PelneTroPrimaryButton(
            text = text,
            enabled = enabled,
            onClick = onClick,
        )
    }
}
