/*
 * Shows the normal-use slider preview on a Material Surface background.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable

@Composable
fun EagleSettingSliderNormalUseSurfacePreview() {
    Surface {
        EagleSettingSliderNormalUsePreview()
    }
}
