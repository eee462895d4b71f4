/*
 * Draws the secondary button with a fixed string resource label and the stored click handler.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.button.PelneTroSecondaryButton

internal class SecondaryButtonContent(
    private val onClick: () -> Unit,
) {
    @Composable
    fun renderSecondaryButton() {
        // The label is looked up by resource ID during composition, each time this runs.
        PelneTroSecondaryButton(
            text = stringResource(2132088143),
            onClick = onClick,
        )
    }
}
