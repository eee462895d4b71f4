/*
 * Renders the Wi-Fi list setup screen, wiring it to the activity's view model, the navigation
 * controller, the activity's quit handler and a callback that opens the app's Android settings
 * page, as the intro route does.
 */
package com.brabefen.luna.windowactuators.setup

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.windowactuators.setup.view.WindowActuatorSetupWiFiListScreen

class WiFiListRoute(
    private val activity: WindowActuatorSetupHubActivity,
    private val controller: NavHostController,
) {
    /**
     * Starts the app's Android settings page with the shared intent from BrabeFenUtils, as the
     * Wi-Fi intro step does.
     */
    private fun openAppSettings(activity: WindowActuatorSetupHubActivity) {
        activity.startActivity(BrabeFenUtils.getAppAndroidSettingsIntent())
    }

    @Composable
    fun renderWiFiList(scope: AnimatedVisibilityScope, backStackEntry: NavBackStackEntry) {
        val viewModel = activity.viewModel
        WindowActuatorSetupWiFiListScreen(
            viewModel,
            controller,
            activity::onQuitSetup,
            {openAppSettings(activity)},
        )
    }
}
