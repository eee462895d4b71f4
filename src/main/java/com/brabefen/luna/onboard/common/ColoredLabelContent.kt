/*
 * Shows a small label from a string resource and colours it according to whether the given text is
 * empty.
 */
package com.brabefen.luna.onboard.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.theme.MainTheme

internal class ColoredLabelContent(private val text: String) {
    @Composable
    internal fun RowScope.coloredLabel() {
        PelneTroLabelSmallText(
            text = stringResource(2132087048),
            color = if (text.isEmpty()) {
                MainTheme.colors.contentPrimary
            } else {
                MainTheme.colors.backgroundTertiary
            }
        )
    }
}
