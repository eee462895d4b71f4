/*
 * Shows a progress screen while a device is being removed, titled with the remove-device string
 * and a please-wait subtitle. An empty BackHandler is installed before the screen is drawn.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.ProgressScreen

object RemoveDeviceProgressContent {

    @Composable
    fun AnimatedVisibilityScope.Content(
        backStackEntry: NavBackStackEntry
    ) {
        BackHandler {
            // Back presses are ignored while the device is being removed
        }
        // With showImage false, only the title and subtitle text are shown.
        ProgressScreen(
            title = stringResource(R.string.remove_device),
            subTitle = stringResource(R.string.please_wait),
            showImage = false
        )
    }
}
