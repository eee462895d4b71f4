/*
 * Wraps the big-step slider preview in a Material Surface so it draws on themed colours.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable

internal object EagleSettingSliderBigStepSurfacePreview {
    @Composable
    fun Content() {
        Surface {
            EagleSettingSliderBigStepPreview.Content()
        }
    }
}
