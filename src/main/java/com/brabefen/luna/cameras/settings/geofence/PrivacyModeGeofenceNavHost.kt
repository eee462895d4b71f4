/*
 * Hosts the privacy-mode geofence settings flow as a nested navigation graph driven by one shared
 * PrivacyModeGeofenceViewModel. The host starts loading house cameras, then shows LOADING, which
 * starts loading the house location and waits for the view model's updatingGeofenceSettings to
 * turn LOADED or FAILURE. From there it sends the user to ERROR, to house-location setup when no
 * location is stored, or to the arriving/leaving settings screen. The sub-screens write changes
 * straight to the view model, and the screens read its two state flows.
 */
package com.brabefen.luna.cameras.settings.geofence

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.alarms_cameras_common.geofence.GeoFenceEntity
import com.brabefen.luna.alarms_cameras_common.geofence.HouseLocationNavHost
import com.brabefen.luna.alarms_cameras_common.geofence.PrivacyModeGeoFenceAction
import com.brabefen.luna.alarms_cameras_common.geofence.UpdatingGeofenceSettings
import com.brabefen.luna.alarms_cameras_common.geofence.screens.CameraArrivingLeavingSettings
import com.brabefen.luna.sharedUseCases.integrations.SelectCamerasScreen
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.utils.then
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("PrivacyModeGeofenceNavHost")

@Composable
fun PrivacyModeGeofenceNavHost(
    onBackPressed: () -> Unit,
) {
    val navController = rememberNavController()
    // The view model is taken from this explicit owner and handed to every destination, including
    // the nested HouseLocationNavHost, so all screens read and write one instance. Composing this
    // without an owner throws instead of falling back to a per-destination store.
    val viewModelStoreOwner = LocalViewModelStoreOwner.current
        ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    val viewModel: PrivacyModeGeofenceViewModel = hiltViewModel(viewModelStoreOwner)

    val privacyModeGeofenceAction =
        viewModel.privacyModeGeofenceActionOrDefault.collectAsStateWithLifecycle()
    val geoFenceUiState = viewModel.geoFenceUiState.collectAsStateWithLifecycle()
    // This is read during this function's composition and passed down as a plain value, not as
    // State like the other two inputs.
    val latestCameras = geoFenceUiState.unwrapState().storedHouseLocation

    // Keyed on Unit, so the cameras load once each time this host enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadHouseCameras()
    }
    NavHost(
        navController = navController,
        startDestination = "LOADING",
    ) {
        buildPrivacyModeNavGraph(
            viewModel,
            geoFenceUiState,
            navController,
            onBackPressed,
            latestCameras,
            privacyModeGeofenceAction,
            this
        )
    }
}

@OptIn(ExperimentalPermissionsApi::class)
@Suppress("LongParameterList")
private fun buildPrivacyModeNavGraph(
    viewModel: PrivacyModeGeofenceViewModel,
    geoFenceUiState: State<PrivacyModeGeoFenceState>,
    navController: NavHostController,
    onBackPressed: () -> Unit,
    latestCameras: GeoFenceEntity?,
    privacyModeGeofenceAction: State<PrivacyModeGeoFenceAction>,
    navGraphBuilderScope: NavGraphBuilder,
) {
    // The start destination. It keeps showing the progress screen until the loading state is one
    // of the two handled values. Every other value falls into the empty else branch.
    navGraphBuilderScope.defaultTransitionComposable(
        route = "LOADING"
    ) {
        ProgressScreen(
            title = androidx.compose.ui.res.stringResource(R.string.loading_geofence_title),
            message = androidx.compose.ui.res.stringResource(R.string.loading_geofence_title),
        )
        // Runs once when LOADING first composes. The result comes back through geoFenceUiState,
        // whose value is read below, so a change recomposes this block and picks a branch.
        LaunchedEffect(Unit) {
            viewModel.loadHouseLocation()
        }
        when (geoFenceUiState.unwrapState().updatingGeofenceSettings) {
            UpdatingGeofenceSettings.FAILURE -> {
                LaunchedEffect(Unit) {
                    navController.navigate("ERROR") {
                        // As below: LOADING is dropped, so Back from the error screen leaves the flow.
                        this.popUpTo(0)
                    }
                }
            }
            UpdatingGeofenceSettings.LOADED -> {
                LaunchedEffect(Unit) {
                    // This reads the state again inside the effect, so the branch uses the stored
                    // location as it is once loading finished. For example, a null location goes
                    // to setup and anything else goes to the settings screen.
                    if (geoFenceUiState.unwrapState().storedHouseLocation == null) {
                        navController.navigate("HOUSE_LOCATION") {
                            this.popUpTo(0)
                        }
                    } else {
                        navController.navigate("GEOFENCE_EDIT_ARRIVING_LEAVING") {
                            this.popUpTo(0)
                        }
                    }
                }
            }
            else -> {}
        }
    }

    navGraphBuilderScope.defaultTransitionComposable("ERROR") {
        ErrorScreen(
            title = stringResource(R.string.notification_error_title),
            message = stringResource(R.string.notification_error_geofence_message),
            showBackButton = true,
            onBackClick = onBackPressed,
        )
    }

    navGraphBuilderScope.defaultTransitionComposable(
        route = "HOUSE_LOCATION",
    ) {
        // remember captures this only on the first composition of this destination. A flow that
        // opens with no stored location passes true for the whole visit, even after a location
        // gets saved.
        val isCreatingHouseLocation =
            remember { !(geoFenceUiState.unwrapState().storedHouseLocation != null) }

        HouseLocationNavHost(
            isEditing = isCreatingHouseLocation,
            geofenceViewModel = viewModel,
            onCancel = { navController.popOrClose(onBackPressed) },
            onDone = {
                navController.navigate("GEOFENCE_EDIT_ARRIVING_LEAVING") {
                    // Clearing the stack here makes the settings screen the root, so its Back
                    // leaves the flow instead of returning to setup.
                    this.popUpTo(0)
                }
            },
            onHouseLocationRemoved = onBackPressed
        )
    }
    navGraphBuilderScope.defaultTransitionComposable("GEOFENCE_EDIT_ARRIVING_LEAVING") {
        // True when the view model's cameraId is not among the selected cameras. This flag
        // controls the title passed below.
        val cameraNotConfigured = geoFenceUiState.unwrapState().selectedCameras.contains(
            viewModel.cameraId
        ).not()
        val title = cameraNotConfigured.then(
            stringResource(
                R.string.arriving_leaving_configure_camera,
                geoFenceUiState.unwrapState().currentCameraName ?: ""
            )
        )
        CameraArrivingLeavingSettings(
            title,
            onBackPressed = {
                navController.popOrClose(onBackPressed)
            },
            arrivingModeSubtitle = stringResource(
                privacyModeGeofenceAction.unwrapState().arrivingMode.getShortStringDescription()
            ),
            leavingModeSubtitle = stringResource(
                privacyModeGeofenceAction.unwrapState().leavingMode.getShortStringDescription()
            ),
            houseLocationSubtitle = latestCameras?.let { stringResource(id = R.string.geo_fence_update_location) }
                ?: "",
            selectedCamerasSubtitle = geoFenceUiState.unwrapState().selectedCamerasNames,
            enabled = privacyModeGeofenceAction.unwrapState().enabled,
            onArrivingModeClicked = {
                navController.navigate("GEOFENCE_SELECT_ARRIVING_MODE")
            },
            onLeavingModeClicked = {
                navController.navigate("GEOFENCE_SELECT_LEAVING_MODE")
            },
            onHouseLocationClicked = {
                navController.navigate("HOUSE_LOCATION")
            },
            onSelectCamerasClicked = {
                navController.navigate("SELECT_CAMERAS")
            },
            onEnabledToggle = { isEnabled ->
                viewModel.updatePrivacyModeGeofenceEnabled(isEnabled)
            }
        )
    }
    navGraphBuilderScope.defaultTransitionComposable("SELECT_CAMERAS") {
        val title = stringResource(id = R.string.privacy_mode_select_cameras_to_save)
        // With single selection, the confirm callback hands the chosen ids to the view model and
        // then returns to the settings screen. Back returns without saving.
        SelectCamerasScreen(
            multiSelect = false,
            title = title,
            onConfirmButton = { enabledCameras: List<String> ->
                viewModel.selectCameras(enabledCameras)
                navController.popBackStack()
            },
            allCameras = geoFenceUiState.unwrapState().allCameras,
            selectedCameras = privacyModeGeofenceAction.unwrapState().cameraIds,
            onBackPressed = {
                navController.popBackStack()
            },
            messageRes = R.string.select_cameras_help_explanation_why,
        )
    }
    navGraphBuilderScope.defaultTransitionComposable("GEOFENCE_SELECT_ARRIVING_MODE") {
        // Each selection change goes to the view model at once, so Back only pops and has nothing
        // to save. The leaving-mode destination below mirrors this one for the leaving mode.
        PrivacyModeScreen(
            currentMode = privacyModeGeofenceAction.unwrapState().arrivingMode,
            onBackPressed = {
                navController.popBackStack()
            },
            onSelectionChanged = {
                viewModel.updatePrivacyModeArriving(it)
            },
        )
    }
    navGraphBuilderScope.defaultTransitionComposable("GEOFENCE_SELECT_LEAVING_MODE") {
        PrivacyModeScreen(
            currentMode = privacyModeGeofenceAction.unwrapState().leavingMode,
            onBackPressed = {
                navController.popBackStack()
            },
            onSelectionChanged = {
                viewModel.updatePrivacyModeLeaving(it)
            },
        )
    }
}

/**
 * popBackStack returns false when it popped nothing. In that case this destination is the root, so
 * the caller's onBackPressed exits the flow.
 */
private fun NavHostController.popOrClose(
    onBackPressed: () -> Unit
) {
    if (this.popBackStack().not()) {
        onBackPressed()
    }
}

/**
 * Two overloads, one per State type, give destinations a uniform way to read the current value.
 * Because the read happens during composition, it subscribes that destination to later changes.
 */
private fun State<PrivacyModeGeoFenceState>.unwrapState() =
    this.value

private fun State<PrivacyModeGeoFenceAction>.unwrapState() =
    this.value
