package com.brabefen.luna.sharedUseCases.integrations

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.brabefen.luna.sharedUseCases.integrations.viewModel.SharedUseCasesViewModel
import com.brabefen.luna.ui.animation.defaultTransitionComposable

/**
 * Hosts the camera integration flow of an alarm device: the camera selection (then the users, for
 * the events that take users) and the connected-devices screen, where it starts when the device's
 * integration already exists. The instruction texts are the ones of the view model's event type
 * ([cameraInstructionsId] and [connectedInstructionsId] name the same strings).
 */
@Composable
fun SharedUseCasesNavHost(
    viewModel: SharedUseCasesViewModel,
    statusBarColor: Int,
    @StringRes cameraInstructionsId: Int,
    @StringRes connectedInstructionsId: Int,
    isIntegrationConnected: Boolean,
    onFinishActivity: () -> Unit
) {
    val navController = rememberNavController()
    val createIntegrationsState = viewModel.createIntegrationsViewState.collectAsState()
    val integrationEvents = IntegrationsEventBus.events.collectAsState()
    val startRoute = remember {
        routeIfConnected(isConnected = isIntegrationConnected, routeWhenNotConnected = "ROUTE_SELECT_CAMERAS")
    }

    NavHost(navController = navController, startDestination = startRoute) {
        defaultTransitionComposable("ROUTE_SELECT_CAMERAS") {
            CameraSelectionContent(viewModel, false, onFinishActivity, navController, integrationEvents)(this, it)
        }
        defaultTransitionComposable("ROUTE_SELECT_USERS") {
            SelectUsersDestination(viewModel, navController, onFinishActivity, integrationEvents).Content(this, it)
        }
        defaultTransitionComposable(
            route = "ROUTE_CONNECTED_DEVICES/{INTEGRATION_ID}",
            arguments = listOf(navArgument("INTEGRATION_ID") {
                nullable = true
                type = NavType.StringType
                defaultValue = null
            })
        ) {
            LockIntegrationNavHostDestination(
                viewModel, false, statusBarColor, onFinishActivity, navController, integrationEvents, createIntegrationsState
            ).Content(this, it)
        }
    }
}
