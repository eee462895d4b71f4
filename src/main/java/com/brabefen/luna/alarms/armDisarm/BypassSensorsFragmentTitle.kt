/*
 * Renders a top bar titled with the bypass-sensors string resource.
 */
package com.brabefen.luna.alarms.armDisarm

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.PelneTroTopBar

object BypassSensorsFragmentTitle {
    @Composable
    fun renderTopBar() {
        // The title is resolved at composition time, so it follows the current locale.
        PelneTroTopBar(
            name = stringResource(R.string.common__bypass_sensors),
        )
    }
}
