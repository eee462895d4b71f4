/*
 * Renders the Wi-Fi intro setup screen with the activity's view model, the navigation controller
 * and two callbacks: the activity's quit handler and one that opens the app's Android settings
 * page.
 */
package com.brabefen.luna.windowactuators.setup

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.windowactuators.setup.view.WindowActuatorSetupWiFiIntroScreen

class WiFiIntroRoute (
    private val activity: WindowActuatorSetupHubActivity,
    private val controller: NavHostController,
) {
    /**
     * Launches the app's Android settings page through the intent from BrabeFenUtils.
     */
    private fun openAppSettings(activity: WindowActuatorSetupHubActivity) {
        activity.startActivity(BrabeFenUtils.getAppAndroidSettingsIntent())
    }

    @Composable
    fun renderWiFiIntro(scope: AnimatedVisibilityScope, backStackEntry: NavBackStackEntry) {
        val viewModel = activity.viewModel
        WindowActuatorSetupWiFiIntroScreen(
            viewModel,
            controller,
            activity::onQuitSetup,
            {openAppSettings(activity)},

        )
    }
}
