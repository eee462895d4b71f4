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

/** Whether the banner this state belongs to is showing. */
internal fun MutableState<Boolean>.isVisible() = value

/**
 * Records [color] as the status bar colour and, when [performChange] is set, paints the status bar with it; the
 * visible state is the banner's, whose colour this is.
 */
internal fun applyStatusBarColor(
    color: Color,
    systemUiController: SystemUiController,
    visibleState: MutableState<Boolean>,
    statusBarColorState: MutableState<Color>,
    performChange: Boolean,
) {
    statusBarColorState.value = color
    if (performChange && visibleState.isVisible()) systemUiController.setStatusBarColor(color)
}
