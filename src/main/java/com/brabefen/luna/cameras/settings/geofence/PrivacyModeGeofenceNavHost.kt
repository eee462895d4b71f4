package com.brabefen.luna.cameras.settings.geofence

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.createHiltViewModelFactory
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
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
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.utils.then
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("PrivacyModeGeofenceNavHost")

@Composable
fun PrivacyModeGeofenceNavHost(
    onBackPressed: () -> Unit,
) {
    val navController = rememberNavController()
    // Fails fast when no owner is provided. The ViewModel is created here, outside the NavHost, so
    // every destination below shares this one instance instead of getting one per back stack
    // entry.
    val viewModelStoreOwner = LocalViewModelStoreOwner.current
        ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
    val viewModel: PrivacyModeGeofenceViewModel =
        viewModel(
            viewModelStoreOwner = viewModelStoreOwner,
            factory = createHiltViewModelFactory(viewModelStoreOwner),
            extras = if (viewModelStoreOwner is HasDefaultViewModelProviderFactory) {
                viewModelStoreOwner.defaultViewModelCreationExtras
            } else {
                // Owners without a default factory contribute no extras. The Hilt factory still
                // builds the ViewModel.
                CreationExtras.Empty
            },
        )

    val privacyModeGeofenceAction =
        viewModel.privacyModeGeofenceActionOrDefault.collectAsStateWithLifecycle()
    val geoFenceUiState = viewModel.geoFenceUiState.collectAsStateWithLifecycle()
    // This is read at host level, so the location label on the edit screen follows the latest
    // stored house location.
    val latestCameras = geoFenceUiState.unwrapState().storedHouseLocation

    // Keyed on Unit, so cameras load once when the host enters composition, not on every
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
    navGraphBuilderScope.defaultTransitionComposable(
        route = "LOADING"
    ) {
        ProgressScreen(
            title = androidx.compose.ui.res.stringResource(R.string.loading_geofence_title),
            message = androidx.compose.ui.res.stringResource(R.string.loading_geofence_title),
        )
        // Runs once while LOADING stays in composition. The branch below decides where to go once
        // the result arrives.
        LaunchedEffect(Unit) {
            viewModel.loadHouseLocation()
        }
        // Re-evaluated whenever the state changes. Any status other than FAILURE or LOADED keeps
        // the progress screen showing.
        when (geoFenceUiState.unwrapState().updatingGeofenceSettings) {
            UpdatingGeofenceSettings.FAILURE -> {
                // The effect sits inside the branch, so it starts only when the status reaches
                // FAILURE. It then navigates once, not on each recomposition.
                LaunchedEffect(Unit) {
                    navController.navigate("ERROR")
                }
            }
            UpdatingGeofenceSettings.LOADED -> {
                LaunchedEffect(Unit) {
                    // With no stored location, the user must create one first. Otherwise settings
                    // open directly.
                    if (geoFenceUiState.unwrapState().storedHouseLocation == null) {
                        navController.navigate("HOUSE_LOCATION") {
                            // Clears the whole back stack, LOADING included. Back from the next
                            // screen then finds nothing to pop, and popOrClose leaves the flow.
                            this.popUpTo(0)
                        }
                    } else {
                        navController.navigate("GEOFENCE_EDIT_ARRIVING_LEAVING") {
                            this.popUpTo(0)
                        }
                    }
                }
            }
        }
    }

    navGraphBuilderScope.defaultTransitionComposable(
        route = "HOUSE_LOCATION",
    ) {
        // Captured once per visit to this destination. Saving a location while the screen is shown
        // does not switch it from create mode to edit mode.
        val isCreatingHouseLocation =
            remember { !(geoFenceUiState.unwrapState().storedHouseLocation != null) }

        HouseLocationNavHost(
            isCreatingHouseLocation = isCreatingHouseLocation,
            viewModel = viewModel,
            onBack = { navController.popOrClose(onBackPressed) },
            onHouseLocationSaved = {
                navController.navigate("GEOFENCE_EDIT_ARRIVING_LEAVING") {
                    // Drops the location screens so Back from settings closes the flow rather than
                    // reopening location entry.
                    this.popUpTo(0)
                }
            },
            onClose = onBackPressed
        )
    }
    navGraphBuilderScope.defaultTransitionComposable("GEOFENCE_EDIT_ARRIVING_LEAVING") {
        // The title depends on whether the camera this flow was opened for is missing from the
        // selection.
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
            onBack = {
                navController.popOrClose(onBackPressed)
            },
            arriving = stringResource(
                privacyModeGeofenceAction.unwrapState().arrivingMode.shortStringDescription
            ),
            leaving = stringResource(
                privacyModeGeofenceAction.unwrapState().leavingMode.shortStringDescription
            ),
            location = latestCameras?.let { stringResource(id = R.string.geo_fence_update_location) }
                ?: "",
            selectedCameras = geoFenceUiState.unwrapState().selectedCamerasNames,
            isGeofenceEnabled = privacyModeGeofenceAction.unwrapState().enabled,
            onSelectArriving = {
                navController.navigate("GEOFENCE_SELECT_ARRIVING_MODE")
            },
            onSelectLeaving = {
                navController.navigate("GEOFENCE_SELECT_LEAVING_MODE")
            },
            onShowHouseLocation = {
                navController.navigate("HOUSE_LOCATION")
            },
            onShowSelectCameras = {
                navController.navigate("SELECT_CAMERAS")
            },
            onGeofenceToggled = { isEnabled ->
                viewModel.updatePrivacyModeGeofenceEnabled(isEnabled)
            }
        )
    }
    navGraphBuilderScope.defaultTransitionComposable("SELECT_CAMERAS") {
        val title = stringResource(id = R.string.privacy_mode_select_cameras_to_save)
        SelectCamerasScreen(
            showCanvas = false,
            title = title,
            onCamerasSelected = { enabledCameras: List<String> ->
                viewModel.selectCameras(enabledCameras)
                navController.popBackStack()
            },
            cameras = geoFenceUiState.unwrapState().allCameras,
            hasMoreThanOnePagePages = false,
            selectedCameraIds = privacyModeGeofenceAction.unwrapState().cameraIds,
            onBack = {
                navController.popBackStack()
            },
            whyTitleId = R.string.select_cameras_help_why,
            whyTitleMessageId = R.string.select_cameras_help_explanation_why,
        )
    }
    navGraphBuilderScope.defaultTransitionComposable("GEOFENCE_SELECT_ARRIVING_MODE") {
        PrivacyModeScreen(
            mode = privacyModeGeofenceAction.unwrapState().arrivingMode,
            onExit = {
                navController.popBackStack()
            },
            onModeSelected = {
                viewModel.updatePrivacyModeArriving(it)
            },
        )
    }
    navGraphBuilderScope.defaultTransitionComposable("GEOFENCE_SELECT_LEAVING_MODE") {
        PrivacyModeScreen(
            mode = privacyModeGeofenceAction.unwrapState().leavingMode,
            onExit = {
                navController.popBackStack()
            },
            onModeSelected = {
                viewModel.updatePrivacyModeLeaving(it)
            },
        )
    }
}

/**
 * Pops one screen if one exists. When the stack is already empty, leaves the whole flow through
 * onBackPressed.
 */
private fun NavHostController.popOrClose(
    onBackPressed: () -> Unit
) {
    if (this.popBackStack().not()) {
        onBackPressed()
    }
}

private fun State<PrivacyModeGeoFenceState>.unwrapState() =
    this.value

private fun State<PrivacyModeGeoFenceAction>.unwrapState() =
    this.value
