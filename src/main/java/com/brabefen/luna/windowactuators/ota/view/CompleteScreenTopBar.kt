/*
 * The object is itself a composable lambda, and invoking it draws a top bar whose title comes from
 * a string resource.
 */
package com.brabefen.luna.windowactuators.ota.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.PelneTroTopBar

/**
 * Top bar used by Complete screen.
 */
internal class CompleteScreenTopBar : @Composable () -> Unit {

    @Composable
    override fun invoke() = renderTopBar()

    @Composable
    fun CompleteScreenTopBar.renderTopBar() {
        PelneTroTopBar(title = stringResource(id = R.string.window_actuators_complete_screen_title))
    }

    companion object {
        /**
         * The class holds no state, so one shared instance can be reused.
         */
        val instance = CompleteScreenTopBar()
    }
}
