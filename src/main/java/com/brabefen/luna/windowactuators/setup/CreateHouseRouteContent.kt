/*
 * Renders the create-house step by handing the activity's view model, the nav controller and the
 * quit handler to WASetupCreateHouseScreen, along with a back-button flag read from the back stack
 * entry.
 */
package com.brabefen.luna.windowactuators.setup

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.windowactuators.setup.view.WASetupCreateHouseScreen

/**
 * Content of the create-house route; the back button is shown unless the route argument says otherwise.
 */
class CreateHouseRouteContent(
    private val activity: WindowActuatorSetupHubActivity,
    private val controller: NavHostController,
) {

    @Composable
    fun CreateHouseScreen(
        animatedVisibilityScope: AnimatedVisibilityScope,
        backStackEntry: NavBackStackEntry,
    ) {
        val viewModel = activity.viewModel
        // The true fallback applies only when the entry has no arguments bundle. A bundle without
        // wa_need_back makes getBoolean return false.
        val show = backStackEntry.arguments?.getBoolean("wa_need_back") ?: true
        WASetupCreateHouseScreen(
            activityViewModel = viewModel,
            navController = controller,
            showBackBtn = show,
            onQuitSetup = activity::onQuitSetup,
        )
    }
}
