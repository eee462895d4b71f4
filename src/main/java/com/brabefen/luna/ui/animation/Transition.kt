package com.brabefen.luna.ui.animation

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith

object Transition {

    /**
     * A full-height offset: content enters from below and exits downward, entirely off its bounds.
     */
    private fun enterOffset(height: Int) = height

    private fun exitOffset(height: Int) = height

    /**
     * 400 ms with no delay.
     */
    private val verticalEnterTransition = slideInVertically(
        animationSpec = tween(400, 0)
    ) { enterOffset(it) }

    private val verticalExitTransition = slideOutVertically(
        animationSpec = tween(400, 0)
    ) { exitOffset(it) }

    /**
     * Enter and exit run at the same time as one ContentTransform.
     */
    private val verticalTransition = (verticalEnterTransition togetherWith verticalExitTransition)

    /**
     * The getters hand out the same shared instances each time.
     */
    val defaultVerticalEnterTransition get() = verticalEnterTransition
    val defaultVerticalExitTransition get() = verticalExitTransition
    val defaultVerticalTransition get() = verticalTransition

    /**
     * 800 ms, twice as long as the slide.
     */
    private val fadeInTransition = fadeIn(
        animationSpec = tween(800, 0),
        initialAlpha = 0.0f
    )

    private val fadeOutTransition = fadeOut(
        animationSpec = tween(800, 0),
        targetAlpha = 0.0f
    )

    private val fadeTransition = (fadeInTransition togetherWith fadeOutTransition)

    val defaultFadeInTransition get() = fadeInTransition
    val defaultFadeOutTransition get() = fadeOutTransition
    val defaultFadeTransition get() = fadeTransition

    /**
     * Swaps content instantly, with no animation.
     */
    private val noneTransition = (EnterTransition.None togetherWith ExitTransition.None)

    val none get() = noneTransition

}
