/*
 * Runs a small Compose navigation flow for setting the house location used for geofencing. It has
 * an introduction step that collects location permissions, a location selection step backed by
 * GeofenceViewModel, and an error step. The view model's geoFenceUiState chooses the start
 * destination and drives the overlays on the selection step. Accompanist permission holders track
 * access, and a system-settings launcher re-checks foreground access on return. Leaving the flow
 * goes through popOrClose, which calls onCancel only when no earlier step remains on the back
 * stack.
 */
package com.brabefen.luna.alarms_cameras_common.geofence

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.alarms_cameras_common.R
import com.brabefen.luna.alarms_cameras_common.geofence.screens.GeoFenceIntroductionScreen
import com.brabefen.luna.alarms_cameras_common.geofence.screens.GeoFenceSetLocationScreen
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * One fixed tag groups the log lines from the permission and navigation branches below.
 */
private val logger: Logger = LoggerFactory.getLogger("HouseLocationNavHost")

@ExperimentalPermissionsApi
@Composable
fun HouseLocationNavHost(
    isEditing: Boolean,
    geofenceViewModel: GeofenceViewModel,
    onCancel: () -> Unit,
    onDone: () -> Unit,
    onHouseLocationRemoved: () -> Unit
) {
    val navController = rememberNavController()

    val uiState by geofenceViewModel.geoFenceUiState.collectAsStateWithLifecycle()

    // Fine and coarse location are held in one state, so allPermissionsGranted is true only when
    // both are granted.
    val foregroundPermissions = rememberMultiplePermissionsState(
        listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    )
    // Below API 29 the list is empty, so allPermissionsGranted is true and the intro step moves
    // straight to selection once foreground access is held.
    val backgroundPermissionsState = rememberMultiplePermissionsState(
        // background location access only needed for API 29 and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else listOf()
    )
    // Opened only for the app's system settings page. The result code is ignored, and only
    // foreground access decides whether to move on, so background access is not re-checked here.
    val resultLauncherActivity =
        rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            logger.info("returned from settings")
            if (foregroundPermissions.allPermissionsGranted) {
                logger.info("granted permissions, navigate, $foregroundPermissions")

                navController.navigateToSelectLocation()
            } else {
                logger.warn("permissions still lacking")
            }
        }

    val context = LocalContext.current
    // Rebuilt on each recomposition, this targets the details page of this app, with data
    // "package:" followed by the app's package name.
    val intent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS)
    val uri = Uri.fromParts("package", context.packageName, null)
    intent.data = uri

    // With no stored location the flow starts at the intro. With a stored location it opens
    // selection only if both permission groups are granted. For example, a stored location with
    // background access revoked starts at the intro, so access can be granted again.
    val startDestination = when {
        uiState.storedHouseLocation == null -> "GEOFENCE_INTRO"
        foregroundPermissions.allPermissionsGranted &&
                backgroundPermissionsState.allPermissionsGranted -> "GEOFENCE_SELECT_LOCATION"
        else -> "GEOFENCE_INTRO"
    }

    NavHost(navController = navController, startDestination = startDestination) {
        defaultTransitionComposable(
            "GEOFENCE_INTRO",
        ) {
            // Closing pops back when there is an earlier step, otherwise it exits through
            // onCancel.
            GeoFenceIntroductionScreen(
                onCloseClick = {
                    navController.popOrClose(onCancel)
                },
                onSetupClick = {
                    if (foregroundPermissions.allPermissionsGranted) {
                        logger.info("granted permissions, navigate")
                        if (backgroundPermissionsState.allPermissionsGranted) {

                            navController.navigateToSelectLocation()
                        } else {
                            backgroundPermissionsState.launchMultiplePermissionRequest()
                        }
                    } else {
                        logger.info("lacking permissions, ${foregroundPermissions.revokedPermissions}")
                        // When the system wants a rationale shown, the user is sent to settings.
                        // Otherwise the normal permission dialog is requested.
                        if (foregroundPermissions.shouldShowRationale) {
                            logger.info("launching settings")
                            resultLauncherActivity.launch(intent)
                        } else {
                            logger.info("requesting permissions")

                            foregroundPermissions.launchMultiplePermissionRequest()
                        }
                    }
                },
            )
        }

        defaultTransitionComposable(
            "GEOFENCE_SELECT_LOCATION"
        ) {
            val uiState by geofenceViewModel.geoFenceUiState.collectAsStateWithLifecycle()
            // Keyed on Unit, so the house location loads once each time this destination enters
            // composition, not on every recomposition.
            LaunchedEffect(key1 = Unit) { geofenceViewModel.loadHouseLocation() }

            // spinner overlay while the geofence settings are being processed
            when(uiState.updatingGeofenceSettings){
                UpdatingGeofenceSettings.PROCESSING -> ProgressSpinnerModalDefaultText()
                UpdatingGeofenceSettings.FAILURE -> {
                    // Keyed on Unit, so the error step is pushed once while FAILURE stays
                    // composed, then the view model's clearErrorState is called.
                    LaunchedEffect(key1 = Unit) {
                        navController.navigate("GEOFENCE_ERROR")
                        geofenceViewModel.clearErrorState()
                    }
                }
                else -> {}
            }

            // While LOADING, a full progress screen replaces the content, and the early return
            // keeps GeoFenceSetLocationScreen out of composition.
            if (uiState.updatingGeofenceSettings == UpdatingGeofenceSettings.LOADING) {
                ProgressScreen(stringResource(2132085464), stringResource(2132085464))
                return@defaultTransitionComposable
            }
            // isEditing is passed as isNewLocation. Removal calls the view model and then
            // onHouseLocationRemoved right away, without waiting for a result.
            GeoFenceSetLocationScreen(
                isNewLocation = isEditing,
                state = uiState,
                onBackPress = { onCancel() },
                confirmLocation = { geofence -> geofenceViewModel.confirmLocation(geofence) },
                editLocation = {
                    geofenceViewModel.editLocation()
                },
                removeLocation = {
                    geofenceViewModel.removeHouseLocation()
                    onHouseLocationRemoved()
                },
                onDone = {
                    onDone()
                }
            )
        }

        defaultTransitionComposable(
            "GEOFENCE_ERROR"
        ) {
            // Both back and retry pop the error step, which returns to the selection step so the
            // location can be confirmed again.
            ErrorScreen(
                title = stringResource(R.string.sync_error_title),
                description = stringResource(R.string.geofence_saving_failure),
                showCloseButton = false,
                showBackButton = true,
                showRetryButton = true,
                retryButtonText = stringResource(2132087429),
                onBackClick = {
                    navController.popBackStack()
                },
                onPrimaryButtonClick = {
                    navController.popBackStack()
                }
            )
        }
    }
}

/**
 * Pushes selection on top of the current stack, so going back from selection returns to the intro
 * when the flow started there.
 */
private fun NavHostController.navigateToSelectLocation() =
    this.navigate("GEOFENCE_SELECT_LOCATION")

/**
 * popBackStack returns false when nothing could be popped, for example on the start destination
 * alone. Only then does the given callback run and close the flow.
 */
private fun NavHostController.popOrClose(process : () -> Unit){
    val pop = this.popBackStack()
    if(!pop){
        process()
    }
}
