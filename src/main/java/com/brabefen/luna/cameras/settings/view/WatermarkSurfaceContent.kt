/*
 * Wraps WatermarkContent in a Material Surface, which supplies its background and content color.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable

@Composable
internal fun WatermarkSurfaceContent() {
    Surface {
        WatermarkContent()
    }
}
