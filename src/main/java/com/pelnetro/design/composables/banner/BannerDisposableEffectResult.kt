package com.pelnetro.design.composables.banner

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.google.accompanist.systemuicontroller.SystemUiController

/**
 * Runs when the effect leaves composition; it reapplies the status bar color with performChange =
 * true, and only while visibleState still reports visible.
 */
internal class BannerDisposableEffectResult(
    private val visibleState: MutableState<Boolean>,
    private val color: Color,
    private val systemUiController: SystemUiController,
    private val statusBarColorState: MutableState<Color>,
) : DisposableEffectResult {
    override fun dispose() {
        if (visibleState.isVisible()) {
            applyStatusBarColor(
                color = color,
                systemUiController = systemUiController,
                visibleState = visibleState,
                statusBarColorState = statusBarColorState,
                performChange = true,
            )
        }
    }
}
