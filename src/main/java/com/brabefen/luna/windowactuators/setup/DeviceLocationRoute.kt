/*
 * Renders the device location setup step by handing the screen the activity's view model, the
 * navigation controller, the window's status bar color and the activity's quit handler.
 */
package com.brabefen.luna.windowactuators.setup

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.windowactuators.setup.view.WASetupDeviceLocationScreen

class DeviceLocationRoute (
    private val activity: WindowActuatorSetupHubActivity,
    private val controller: NavHostController,
    ) {
    @Composable
    fun renderDeviceLocation(scope: AnimatedVisibilityScope, backStackEntry: NavBackStackEntry) {

        val viewModel = activity.viewModel
        // Read from the window whenever this composable runs, so the screen gets the color set at
        // that moment.
        val statusBarColor = activity.window.statusBarColor
        WASetupDeviceLocationScreen(
            viewModel,
            controller,
            statusBarColor,
            activity::onQuitSetup,
        )
    }
}
