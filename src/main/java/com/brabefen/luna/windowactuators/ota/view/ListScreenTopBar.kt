/*
 * A parameterless composable object whose call draws the list screen's titled top bar.
 */
package com.brabefen.luna.windowactuators.ota.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.PelneTroTopBar

internal class ListScreenTopBar : @Composable () -> Unit {

    /**
     * invoke forwards to the member extension below, whose receiver is implicitly this instance.
     */
    @Composable
    override fun invoke() = renderTopBar()

    @Composable
    fun ListScreenTopBar.renderTopBar() {
        PelneTroTopBar(title = stringResource(id = R.string.window_actuators_list_screen_title))
    }

    companion object {
        val instance = ListScreenTopBar()
    }
}
