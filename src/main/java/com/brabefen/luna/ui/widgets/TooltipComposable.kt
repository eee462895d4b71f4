/*
 * Fills all available space and pins a fixed-text tooltip to the top-start corner, with no arrow.
 */
package com.brabefen.luna.ui.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

/**
 * Renders a [Tooltip].
 */
@Composable
fun TooltipComposable() {
    Box(
        Modifier.fillMaxSize(),
        Alignment.TopStart
    ) {
        // The onDismiss lambda is empty, so dismissing the tooltip runs no code here. The text is
        // start-aligned.
        Tooltip(
            text = "Tap the areas of the grid that you do not want to be seen, recorded, or detect motion. Tap Save when you are done.",
            arrowPosition = ArrowPosition.NO_ARROW,
            onDismiss = {},
            textAlign = TextAlign.Start
        )
    }
}
