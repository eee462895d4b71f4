/*
 * Renders the create-location step by passing the activity's view model, the nav controller and
 * the activity's quit handler to WASetupCreateLocationScreen. The animation scope and back stack
 * entry are accepted but not read. The same view model instance backs the other setup routes that
 * read activity.viewModel.
 */
package com.brabefen.luna.windowactuators.setup

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.windowactuators.setup.view.WASetupCreateLocationScreen

/**
 * Content of the create-location route.
 */
class CreateLocationRouteContent(
    private val activity: WindowActuatorSetupHubActivity,
    private val controller: NavHostController,
) {

    @Composable
    fun CreateLocationScreen(
        animatedVisibilityScope: AnimatedVisibilityScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val viewModel = activity.viewModel
        WASetupCreateLocationScreen(
            activityViewModel = viewModel,
            navController = controller,
            onQuitSetup = activity::onQuitSetup,
        )
    }
}
