/*
 * Draws the alternate updating-screen title bar when the shared instance is invoked as a
 * composable lambda.
 */
package com.brabefen.luna.windowactuators.ota.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.PelneTroTopBar

internal class UpdatingScreenAltTopBar : @Composable () -> Unit {

    @Composable
    override fun invoke() = renderTopBar()

    @Composable
    fun UpdatingScreenAltTopBar.renderTopBar() {
        PelneTroTopBar(title = stringResource(id = R.string.window_actuators_alt_updating_screen_title))
    }

    companion object {
        /**
         * The class holds no state, so callers can reuse this single instance.
         */
        val instance = UpdatingScreenAltTopBar()
    }
}
