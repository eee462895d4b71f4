/*
 * Shows the Wi-Fi name step by passing the activity's shared view model and the nav controller to
 * WindowActuatorWifiNameScreen; any navigation from this step is left to that screen, since this
 * class adds no callbacks.
 */
package com.brabefen.luna.windowactuators.setup

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.windowactuators.setup.view.WindowActuatorWifiNameScreen

class WifiNameDestination(
    private val activity: WindowActuatorSetupHubActivity, 
    private val controller: NavHostController
) {
    @Composable
    fun renderWifiNameScreen(animatedVisibilityScope: AnimatedVisibilityScope, navBackStackEntry: NavBackStackEntry) {
        val viewModel = activity.viewModel
        WindowActuatorWifiNameScreen(activityViewModel = viewModel, navCtrl = controller)
    }
}
