/*
 * Shows the device registration failure screen and wires its buttons: try again returns to the hub
 * guide, the primary action opens the window actuator help link through the branded intent
 * creator, and quitting calls the activity's quit-setup handler.
 */
package com.brabefen.luna.windowactuators.setup

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.ui.common.universal.setup.DeviceRegistrationFailureScreen

class DeviceRegistrationFailureDestination(
    private val controller: NavHostController, 
    private val activity: WindowActuatorSetupHubActivity
) {
    private fun popToHubGuide(controller: NavHostController) {
        // Pops down to the HUB_GUIDE entry and keeps it on top; if no such entry is on the back
        // stack, nothing is popped.
        controller.popBackStack("HUB_GUIDE", false)
    }
    
    private fun openHelpWindowActuator(activity: WindowActuatorSetupHubActivity) {
        activity.startActivity(activity.brandedUrlCreator.getBrandedIntent(Urls.HELP_WINDOW_ACTUATOR))
    }

    @Composable
    fun renderDeviceRegistrationFailure(animatedVisibilityScope: AnimatedVisibilityScope, navBackStackEntry: NavBackStackEntry) {
        val onFinishAction: () -> Unit = { popToHubGuide(controller) }
        val onHelpAction: () -> Unit = { openHelpWindowActuator(activity) }
        // Kept across recompositions and rebuilt only when the activity changes, so the screen
        // gets the same quit callback object each time.
        val onQuitAction = remember(activity) { QuitSetupReference(activity) }
        
        DeviceRegistrationFailureScreen(
            onTryAgain = onFinishAction, 
            showSecondaryAction = true, 
            onPrimaryAction = onHelpAction, 
            onUserQuitRegistration = onQuitAction
        )
    }
}
