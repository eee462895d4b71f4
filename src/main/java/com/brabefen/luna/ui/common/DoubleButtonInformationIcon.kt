/*
 * Draws a 64 dp icon using the design library's SPIRAL_ARROW. The class holds no state, so callers
 * reach it through the shared companion instance.
 */
package com.brabefen.luna.ui.common

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.theme.Icons

class DoubleButtonInformationIcon {

    @Composable
    fun draw() {
        PelneTroIcon(
            modifier = Modifier.size(64.dp),
            Icons.SPIRAL_ARROW
        )
    }

    companion object {
        val instance = DoubleButtonInformationIcon()
    }
}
