/*
 * A composable function object whose invocation renders the updating screen's top bar.
 */
package com.brabefen.luna.windowactuators.ota.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.PelneTroTopBar

internal class UpdatingScreenTopBar : @Composable () -> Unit {

    @Composable
    override fun invoke() = renderTopBar()

    @Composable
    fun UpdatingScreenTopBar.renderTopBar() {
        // stringResource must run inside composition, so this call has to stay within a
        // @Composable function.
        PelneTroTopBar(title = stringResource(id = R.string.window_actuators_updating_screen_title))
    }

    companion object {
        val instance = UpdatingScreenTopBar()
    }
}
