/*
 * Shows the suffix text with a trailing "S", centred in a small label.
 */
package com.brabefen.luna.onboard.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import com.pelnetro.design.composables.PelneTroLabelSmallText

internal class SuffixedLabelContent(
    private val suffix: String
) {
    @Composable
    internal fun RowScope.suffixedLabel() {
        // Example: suffix "30" is shown as "30S".
        PelneTroLabelSmallText(text = "${suffix}S", textAlign = TextAlign.Center)
    }
}
