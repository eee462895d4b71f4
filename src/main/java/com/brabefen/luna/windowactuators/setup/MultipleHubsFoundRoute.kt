/*
 * Renders the multiple-hubs-found setup screen, passing it the activity's view model, the
 * navigation controller and the activity's quit handler.
 */
package com.brabefen.luna.windowactuators.setup

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.windowactuators.setup.view.WindowActuatorHubMultipleHubsFoundScreen

class MultipleHubsFoundRoute (
    private val activity: WindowActuatorSetupHubActivity,
    private val controller: NavHostController,
) {
    @Composable
    fun renderMultipleHubsFound(scope: AnimatedVisibilityScope, backStackEntry: NavBackStackEntry) {
        val viewModel = activity.viewModel
        // activity::onQuitSetup is a bound reference, so the screen's quit action calls
        // onQuitSetup on this same activity instance.
        WindowActuatorHubMultipleHubsFoundScreen(
            viewModel,
            controller,
            activity::onQuitSetup,
        )
    }
}
