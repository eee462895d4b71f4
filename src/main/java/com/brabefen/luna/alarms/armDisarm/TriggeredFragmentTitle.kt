/*
 * Renders a top bar titled with the alarm-triggered string resource.
 */
package com.brabefen.luna.alarms.armDisarm

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroTopBar

object TriggeredFragmentTitle {
    @Composable
    fun renderTopBar() {
        // The title is resolved through stringResource, so it follows the current locale.
        PelneTroTopBar(
            name = stringResource(R.string.alarm__triggered__top_bar__text),
        )
    }
}
