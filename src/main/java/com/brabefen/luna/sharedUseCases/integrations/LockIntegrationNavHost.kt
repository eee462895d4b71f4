/*
 * Runs the lock-integration setup flow as a Compose navigation graph whose start screen is picked
 * from the view model's action and event types and from whether the lock already has a matching
 * integration. The five connection flags come from IntegrationsEventBus and are read again
 * whenever the view model's create-integrations state changes. The start route is computed once by
 * resolveRoute, which uses routeIfConnected for the four doorbell-camera cases. All five
 * destinations share the view model, the collected event stream and finishActivity as their back
 * or cancel action.
 */
package com.brabefen.luna.sharedUseCases.integrations

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.brabefen.luna.sharedUseCases.integrations.viewModel.SharedUseCasesViewModel
import com.brabefen.luna.ui.animation.defaultTransitionComposable

@Composable
fun LockIntegrationNavHost(
    viewModel: SharedUseCasesViewModel,
    integrationId: Int,
    isCameraEnabled: Boolean = false,
    finishActivity: () -> Unit
) {
    val navController = rememberNavController()
    val createIntegrationsState = viewModel.createIntegrationsViewState.collectAsState()
    val integrationEvents = IntegrationsEventBus.events.collectAsState()
    // Keyed on createIntegrationsState.value, so each flag is read again from the event bus
    // whenever that state emits a new value, not only on first composition.
    val isLockConnectedToAreaDisarm = remember(createIntegrationsState.value) {
        mutableStateOf(IntegrationsEventBus.isLockConnectedToAreaDisarm(viewModel.lockId))
    }
    val isLockConnectedToCameraEnabledMode = remember(createIntegrationsState.value) {
        mutableStateOf(IntegrationsEventBus.isLockConnectedToCameraEnabledMode())
    }
    val isLockConnectedToCameraAndTamper = remember(createIntegrationsState.value) {
        mutableStateOf(IntegrationsEventBus.isLockConnectedToCameraAndTamper())
    }
    val isLockConnectedToUserAndCamera = remember(createIntegrationsState.value) {
        mutableStateOf(IntegrationsEventBus.isLockConnectedToUserAndCamera())
    }
    val isLockDoorbellConnectedToCamera = remember(createIntegrationsState.value) {
        mutableStateOf(IntegrationsEventBus.isLockDoorbellConnectedToCamera(viewModel.lockId))
    }

    // Remembered without a key, so the start destination is fixed by the flag values at first
    // composition. Later changes to the flags do not move it, because the NavHost graph keeps its
    // original start.
    val initialRoute: MutableState<String> = remember {
        mutableStateOf(
            resolveRoute(
                eventType = viewModel.eventType,
                actionType = viewModel.actionType,
                isLockConnectedToCameraEnabledMode = isLockConnectedToCameraEnabledMode.value,
                isLockConnectedToAreaDisarm = isLockConnectedToAreaDisarm.value,
                isLockConnectedToCameraAndTamper = isLockConnectedToCameraAndTamper.value,
                isLockConnectedToUserAndCamera = isLockConnectedToUserAndCamera.value,
                isLockDoorbellConnectedToCamera = isLockDoorbellConnectedToCamera.value
            )
        )
    }

    // The Unit key runs this block only once per entry into composition. The argument to
    // getAlarmHubSecurityAreas is read only after setAlarmIdFromCurrentHouse has returned, so
    // swapping the two calls would pass whatever alarmId held before.
    LaunchedEffect(Unit) {
        viewModel.setAlarmIdFromCurrentHouse()
        viewModel.getAlarmHubSecurityAreas(viewModel.alarmId)
    }

    NavHost(
        navController = navController,
        initialRoute.value
    ) {
        // Reached as the start route when a doorbell-camera action has no existing integration.
        // isCameraEnabled is passed as selectUsers.
        defaultTransitionComposable("ROUTE_SELECT_CAMERAS") {
            CameraSelectionContent(
                model = viewModel,
                selectUsers = isCameraEnabled,
                onBackClick = finishActivity,
                navController = navController,
                integrations = integrationEvents
            )(this, it)
        }
        defaultTransitionComposable("ROUTE_SELECT_SECURITY_AREAS") {
            SecurityAreaSelectionContent(
                model = viewModel,
                onBackClick = finishActivity,
                navController = navController
            )(this, it)
        }
        defaultTransitionComposable("ROUTE_SELECT_USERS") {
            SelectUsersDestination(
                model = viewModel,
                controller = navController,
                onBack = finishActivity,
                integrationsState = integrationEvents
            ).Content(this, it)
        }
        // The INTEGRATION_ID argument is a nullable string that defaults to null. resolveRoute
        // fills this path segment with the literal text INTEGRATION_ID rather than a real id.
        defaultTransitionComposable(
            route = "ROUTE_CONNECTED_SECURITY_AREAS/{INTEGRATION_ID}",
            arguments = listOf(navArgument("INTEGRATION_ID") {
                nullable = true
                type = NavType.StringType
                defaultValue = null
            })
        ) {
            // integrationId is passed here as titleResId. The same value becomes screenMode in the
            // devices destination below.
            LockIntegrationNavHostContent(
                model = viewModel,
                onCancel = finishActivity,
                titleResId = integrationId,
                integrations = integrationEvents,
                updateResult = createIntegrationsState
            ).Content(this, it)
        }

        // Every connected doorbell-camera case lands here through routeIfConnected, which always
        // puts the literal text null in the INTEGRATION_ID segment.
        defaultTransitionComposable(
            route = "ROUTE_CONNECTED_DEVICES/{INTEGRATION_ID}",
            arguments = listOf(navArgument("INTEGRATION_ID") {
                nullable = true
                type = NavType.StringType
                defaultValue = null
            })
        ) {
            LockIntegrationNavHostDestination(
                model = viewModel,
                includeAll = isCameraEnabled,
                screenMode = integrationId,
                onClose = finishActivity,
                navController = navController,
                integrations = integrationEvents,
                updateResult = createIntegrationsState
            ).Content(this, it)
        }
    }
}

/**
 * Picks the start destination from the requested action and whether the lock
 * already has a matching integration.
 */
fun resolveRoute(
    eventType: IntegrationEventType?,
    actionType: IntegrationActionType?,
    isLockConnectedToCameraEnabledMode: Boolean,
    isLockConnectedToAreaDisarm: Boolean,
    isLockConnectedToCameraAndTamper: Boolean,
    isLockConnectedToUserAndCamera: Boolean,
    isLockDoorbellConnectedToCamera: Boolean
): String {
    // This default remains when no branch assigns a route. That happens for a null or unlisted
    // action type, and for area disarm when the lock is not yet connected.
    var route = "ROUTE_SELECT_SECURITY_AREAS"
    when (actionType) {
        IntegrationActionType.COMMAND_ALARM_AREA_DISARM -> {
            if (isLockConnectedToAreaDisarm)
                route = "ROUTE_CONNECTED_SECURITY_AREAS/INTEGRATION_ID"
        }

        IntegrationActionType.COMMAND_DOORBELL_CAMERA_ENABLED_MODE -> {
            route = routeIfConnected(
                isConnected = isLockConnectedToCameraEnabledMode,
                routeWhenNotConnected = "ROUTE_SELECT_CAMERAS"
            )
        }

        // One action type maps to two flags depending on the event. For example, with
        // LOCK_TAMPERED and the camera-and-tamper flag true, the result is
        // ROUTE_CONNECTED_DEVICES/null. Any other event, including null, is decided by the
        // user-and-camera flag.
        IntegrationActionType.COMMAND_DOORBELL_CAMERA_START_RECORDING -> {
            if (eventType == IntegrationEventType.LOCK_TAMPERED) {
                route = routeIfConnected(
                    isConnected = isLockConnectedToCameraAndTamper,
                    routeWhenNotConnected = "ROUTE_SELECT_CAMERAS"
                )
            } else {
                route = routeIfConnected(
                    isConnected = isLockConnectedToUserAndCamera,
                    routeWhenNotConnected = "ROUTE_SELECT_CAMERAS"
                )
            }
        }

        IntegrationActionType.COMMAND_DOORBELL_CAMERA_VIDEOCALL -> {
            route = routeIfConnected(
                isConnected = isLockDoorbellConnectedToCamera,
                routeWhenNotConnected = "ROUTE_SELECT_CAMERAS"
            )
        }

        else -> { }
    }

    return route
}

/**
 * Returns the connected-devices route whenever isConnected is true, ignoring
 * routeWhenNotConnected. Every caller passes ROUTE_SELECT_CAMERAS as the fallback.
 */
fun routeIfConnected(isConnected: Boolean, routeWhenNotConnected: String) =
    if (isConnected) {
        "ROUTE_CONNECTED_DEVICES/null"
    } else {
        routeWhenNotConnected
    }
