package com.brabefen.luna.cameras.settings.view

import androidx.compose.material.Surface
import androidx.compose.runtime.Composable

@Composable
fun EagleSettingSliderLambda2() {
    // Surface gives the slider a Material background and content colour.
    Surface {
        EagleSettingSliderLambda1()
    }
}
