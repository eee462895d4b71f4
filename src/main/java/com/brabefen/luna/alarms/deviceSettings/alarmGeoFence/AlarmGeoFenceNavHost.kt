/*
 * Runs the alarm geofence flow as a Compose navigation graph that opens on a loading route. Once
 * the stored house location has loaded, it moves to either location setup or the main settings
 * screen. AlarmGeoFenceNavHost collects the view model's UI state once and hands that same State
 * to every destination in registerNavGraph, so each screen reads one shared snapshot. A FAILURE
 * state sends the user to an error route named after the route that was showing. Leaving that
 * error screen rechecks permissions to decide between popping back and finishing the activity.
 */
package com.brabefen.luna.alarms.deviceSettings.alarmGeoFence

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.alarms_cameras_common.geofence.HouseLocationNavHost
import com.brabefen.luna.alarms_cameras_common.geofence.UpdatingGeofenceSettings
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal val logger: Logger = LoggerFactory.getLogger("AlarmGeoFenceNavHost")

/**
 * Builds the graph and watches for failure; areas and activityContext are only passed through to
 * the destinations.
 */
@Composable
fun AlarmGeoFenceNavHost(
    viewModel: AlarmGeoFenceViewModel,
    areas: List<SecurityArea>,
    finishActivity: () -> Unit,
    activityContext: Context
) {
    val navController = rememberNavController()
    val state = viewModel.geoFenceUiState.collectAsState()

    NavHost(navController, startDestination = "GEOFENCE_LOADING") {
        registerNavGraph(
            viewModel,
            state,
            navController,
            finishActivity,
            areas,
            activityContext
        )
    }

    if (state.value.updatingGeofenceSettings.equals(UpdatingGeofenceSettings.FAILURE)) {
        // When the state reports a failure, navigate to the error screen for the current route
        LaunchedEffect(Unit) {
            // With a LaunchedEffect keyed on Unit, recomposing while still in FAILURE does not
            // navigate again. Failing on the set-location route gives
            // "GEOFENCE_ERROR_SCREEN/GEOFENCE_SET_LOCATION". A null route appends the text "null",
            // which gets the generic message.
            val currentRoute = navController.currentBackStackEntry?.destination?.route
            navController.navigate(route = "GEOFENCE_ERROR_SCREEN" + "/$currentRoute")
        }
    }
}

@OptIn(ExperimentalPermissionsApi::class)
private fun NavGraphBuilder.registerNavGraph(
    viewModel: AlarmGeoFenceViewModel,
    geoFenceState: State<AlarmGeoFenceState>,
    navController: NavHostController,
    finishActivity: () -> Unit,
    areas: List<SecurityArea>,
    activityContext: Context
) {
    // Start destination: loads the stored house location
    defaultTransitionComposable("GEOFENCE_LOADING") {
        // Keyed on Unit, so the load starts once each time this destination enters composition,
        // not on every state-driven recomposition.
        LaunchedEffect(Unit) {
            viewModel.loadHouseLocation()
        }
        logger.info("state update: ${geoFenceState.value.updatingGeofenceSettings}")

        when (geoFenceState.value.updatingGeofenceSettings) {
            UpdatingGeofenceSettings.LOADED -> {
                // The stored location is read when the effect runs, after LOADED is seen. Both
                // branches pop up to destination id 0 through the options helpers below.
                LaunchedEffect(Unit) {
                    if (geoFenceState.value.storedHouseLocation == null) {
                        navController.navigate(route = "GEOFENCE_SET_LOCATION") {
                            popUpToSetLocationOptions()
                        }
                    } else {
                        navController.navigate(route = "GEOFENCE_SETTINGS") {
                            popUpToSettingsOptions()
                        }
                    }
                }
            }

            // A failure is sent to the error screen by AlarmGeoFenceNavHost.
            else -> {
            }
        }

        // The progress screen stays on screen in every state, including while the LOADED effect is
        // navigating away. Back closes the whole activity.
        ProgressScreen(
            title = stringResource(R.string.alarms_geofence_loading_text),
            message = stringResource(R.string.progress_message),
            showImage = false,
            showBackButton = true,
            onBack = finishActivity
        )
    }
    // Set Location Destination
    defaultTransitionComposable("GEOFENCE_SET_LOCATION") {
        // Captured once per entry into this destination, and true when no location was stored.
        // Later state changes therefore do not switch the editing mode mid-flow.
        val isLatitudeLongitudeSet = remember { geoFenceState.value.storedHouseLocation == null }

        // Cancel returns to settings when there is an entry to pop. It finishes the activity when
        // nothing is left to pop, as after arriving from loading with the stack cleared.
        HouseLocationNavHost(
            isEditing = isLatitudeLongitudeSet,
            geofenceViewModel = viewModel,
            onCancel = { popOrFinish(navController, finishActivity) },
            onDone = { navigateToSettings(navController) },
            onHouseLocationRemoved = finishActivity
        )
    }
    // Geofence Main Settings Destination
    defaultTransitionComposable("GEOFENCE_SETTINGS") {
        // Reading geoFenceState.value here makes this destination recompose on each state change.
        val state = geoFenceState.value
        AlarmGeoFenceSettingsScreen(
            onBackAction = finishActivity,
            state = state,
            onArmingSettingChanged = viewModel::updateArmingReminder,
            onDisarmingSettingChanged = viewModel::updateDisarmingReminder,
            onSelectAreas = { navigateToSelectAreas(navController) },
            onEditLocation = { navigateToSetLocation(navController) },
            areasUi = areas
        )
    }
    // Select Areas Destination
    defaultTransitionComposable("GEOFENCE_SELECT_AREAS") {
        val state = geoFenceState.value
        // Back only pops, leaving the stored areas untouched. Finish calls updateGeofenceAreas and
        // then pops.
        AlarmGeoFenceSelectAreasScreen(
            onBackAction = navController::popBackStack,
            onFinishAction = { updateAndPop(viewModel, navController) },
            areasUi = areas,
            state = state,
            deselectAll = viewModel::deselectAllAreas,
            selectAll = viewModel::selectAllAreas,
            onAreaDeselected = viewModel::deselectArea,
            onAreaSelected = viewModel::selectArea
        )
    }

    // Error Screens Routes
    defaultTransitionComposable("GEOFENCE_ERROR_SCREEN" + "/{ERROR_MESSAGE}") { currentNavBackStackEntry ->

        val messageErrorText = currentNavBackStackEntry.arguments?.getString("ERROR_MESSAGE")?.let { errorMessage ->
            if (errorMessage == "GEOFENCE_SET_LOCATION") {
                // Only a failure raised on the set-location route gets the location-specific
                // message. Every other route, or a missing argument, gets the geofence message.
                stringResource(R.string.notification_error_location_message)
            } else {
                stringResource(R.string.notification_error_geofence_message)
            }
        } ?: stringResource(R.string.notification_error_geofence_message)
        // System back runs the same permission recheck as dismissing the error.
        BackHandler(onBack = {
            onRetryPermissions(
                viewModel,
                activityContext,
                navController,
                finishActivity,
                geoFenceState
            )
        })
        // The top-bar back button finishes the activity directly, skipping the permission recheck.
        ErrorScreen(
            title = stringResource(id = R.string.notification_error_title),
            message = messageErrorText,
            showRetry = false,
            showClose = false,
            showBackButton = true,
            actionText = stringResource(id = R.string.navigation_close),
            onBackClick = finishActivity,
            onDismiss = {
                onDismissPermissions(
                    viewModel,
                    activityContext,
                    navController,
                    finishActivity,
                    geoFenceState
                )
            }
        )
    }
}

private fun popOrFinish(navController: NavHostController, finishActivity: () -> Unit) {
    // popBackStack returns false when nothing was popped, which is taken as the signal to close
    // the activity.
    if (!navController.popBackStack()) {
        finishActivity.invoke()
    }
}

private fun NavOptionsBuilder.popUpToSetLocationOptions() {
    popUpTo(0)
}

private fun NavOptionsBuilder.popUpToSettingsOptions() {
    popUpTo(0)
}
private fun NavOptionsBuilder.popUpToGeoFenceSettings() {
    popUpTo(0)
}

/**
 * Clears the stack when moving to settings after setting a location, so back from settings does
 * not return to location setup.
 */
private fun navigateToSettings(navController: NavHostController) = navController.navigate(route = "GEOFENCE_SETTINGS") {
    popUpToGeoFenceSettings()
}

private fun navigateToSelectAreas(navController: NavHostController) = navController.navigate(route = "GEOFENCE_SELECT_AREAS")

private fun navigateToSetLocation(navController: NavHostController) = navController.navigate(route = "GEOFENCE_SET_LOCATION")

/**
 * The areas update is requested before popping, so it starts even though this destination is
 * leaving.
 */
private fun updateAndPop(viewModel: AlarmGeoFenceViewModel, navController: NavHostController) {
    viewModel.updateGeofenceAreas()
    navController.popBackStack()
}

private fun onRetryPermissions(
    viewModel: AlarmGeoFenceViewModel,
    activityContext: Context,
    navController: NavHostController,
    finishActivity: () -> Unit,
    state: State<AlarmGeoFenceState>
) {
    handlePermissionResult(
        viewModel,
        activityContext,
        navController,
        finishActivity,
        state
    )
}

private fun onDismissPermissions(
    viewModel: AlarmGeoFenceViewModel,
    activityContext: Context,
    navController: NavHostController,
    finishActivity: () -> Unit,
    state: State<AlarmGeoFenceState>
) {
    handlePermissionResult(
        viewModel,
        activityContext,
        navController,
        finishActivity,
        state
    )
}

/**
 * Clears the error state first, then refreshes the permission flag from the activity context. The
 * check below reads state.value after that call returns. When permissions are granted, the error
 * screen is popped back to the route that failed; otherwise the activity finishes.
 */
private fun handlePermissionResult(
    viewModel: AlarmGeoFenceViewModel,
    activityContext: Context,
    navController: NavHostController,
    finishActivity: () -> Unit,
    geoFenceState: State<AlarmGeoFenceState>
) {
    viewModel.clearErrorState()
    viewModel.updatePermissionsGranted(activityContext)
    if (geoFenceState.value.permissionsGranted) {
        navController.popBackStack()
    } else {
        finishActivity.invoke()
    }
}
