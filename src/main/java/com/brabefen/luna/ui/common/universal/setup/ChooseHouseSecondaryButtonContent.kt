/*
 * Renders the dock's skip action as a secondary button labelled from the skip string resource, and
 * passes each click to the given callback.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.button.PelneTroSecondaryButton

internal class ChooseHouseSecondaryButtonContent(
    private val onClick: () -> Unit,
) {
    @Composable
    fun content() {
        PelneTroSecondaryButton(text = stringResource(R.string.skip), onClick = onClick)
    }
}
