/*
 * Shows TooltipComposable inside a full-size Surface, which supplies the theme's background and
 * content colours.
 */
package com.brabefen.luna.ui.widgets

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun TooltipTextWrapPreview() {
    Surface(Modifier.fillMaxSize()) {
        TooltipComposable()
    }
}
