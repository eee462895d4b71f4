/*
 * Draws the device settings top bar, whose left arrow icon runs one back callback. invoke titles
 * it with the device settings title string. Content draws the same kind of bar through the bar's
 * other parameter names.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.brabefen.luna.R

import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

class BackButtonTopBar(private val onBack: () -> Unit) {

    /**
     * This form makes back pop the controller's back stack, so a press returns to the previous
     * destination.
     */
    internal constructor(controller: NavHostController) : this({ controller.popBackStack() })

    @Composable
    operator fun invoke() {
        PelneTroTopBar(
            titleText = stringResource(R.string.settings_device_settings_title),
            navigationIcon = Icons.ARROW_LEFT.resId,
            onNavigation = onBack
        )
    }

    @Composable
    fun Content() {
        PelneTroTopBar(
                text = stringResource(2132085880),
                iconResId = Icons.ARROW_LEFT.resId,
                iconClick = onBack
        )
    }
}
