/*
 * Shows the hub Wi-Fi failure screen for the failure kind passed in the navigation arguments.
 * Quitting Wi-Fi setup pops back to the hub guide instead of closing the activity, and intents
 * from the screen are started by the activity.
 */
package com.brabefen.luna.windowactuators.setup

import android.content.Intent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.ui.common.universal.setup.WifiFailureType
import com.brabefen.luna.windowactuators.setup.view.WindowActuatorWifiFailureScreen

class WifiFailureDestination(
    private val activity: WindowActuatorSetupHubActivity, 
    private val controller: NavHostController
) {
    private fun popToHubGuide(controller: NavHostController) {
        // Non-inclusive pop, so HUB_GUIDE stays as the visible destination.
        controller.popBackStack("HUB_GUIDE", false)
    }

    private fun startIntent(activity: WindowActuatorSetupHubActivity, intent: Intent) {
        activity.startActivity(intent)
    }

    @Composable
    fun renderWifiFailure(animatedVisibilityScope: AnimatedVisibilityScope, navBackStackEntry: NavBackStackEntry) {
        val viewModel = activity.viewModel
        // WIFI_OTHER_ERROR's value is used only when the entry has no arguments; a Bundle lacking
        // the key returns 0 from getInt, and that 0 is what WifiFailureType.from then maps.
        val failureTypeValue = navBackStackEntry.arguments?.getInt("wa_wifi_failure_type") ?: WifiFailureType.WIFI_OTHER_ERROR.value
        val failureType = WifiFailureType.from(failureTypeValue)
        
        val onFinishAction: () -> Unit = { popToHubGuide(controller) }
        val onIntentAction: (Intent) -> Unit = { intent -> startIntent(activity, intent) }
        
        WindowActuatorWifiFailureScreen(
            activityViewModel = viewModel,
            controller = controller,
            failureType = failureType,
            onUserQuitWifiSetup = onFinishAction,
            onIntent = onIntentAction
        )
    }
}
