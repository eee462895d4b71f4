/*
 * A Compose screen for the window-actuator setup flow, where the user picks a device location for
 * the selected house. SetDataForViewModel first gets the selected house id from the activity-level
 * view model, passes it to the location view model and starts loading locations. The screen then
 * turns the location view model's viewState into local loading, saving and error flags, and turns
 * its success events into navigation. A location stored under "device_location" in the current
 * back stack entry's savedStateHandle is preselected once it appears in the loaded list. When the
 * screen leaves composition, the location view model is reset.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.model.UniversalDeviceLocation
import com.brabefen.luna.ui.common.universal.location.BannerState
import com.brabefen.luna.ui.common.universal.location.DeviceLocationScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.setup.LocationListError
import com.brabefen.luna.windowactuators.model.setup.SaveDeviceLocationError
import com.brabefen.luna.windowactuators.navroute.WindowActuatorSetupHubRoute
import com.brabefen.luna.windowactuators.setup.WindowActuatorSetupHubActivity
import com.brabefen.luna.windowactuators.setup.viewmodel.WASetupDeviceLocationViewModel
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("WASetupDeviceLocationScreen")

@Composable
fun WASetupDeviceLocationScreen(
    activityViewModel: WindowActuatorSetupHubViewModel,
    controller: NavController = rememberNavController(),
    iconResId: Int,
    onQuitSetup: () -> Unit,
) {
    // The hiltViewModel is scoped to the current navigation entry, so it lives as long as that
    // back stack entry does.
    val deviceLocationViewModel: WASetupDeviceLocationViewModel =
        hiltViewModel()
    SetDataForViewModel(activityViewModel, deviceLocationViewModel)

    // This is null when there is no current entry or no savedStateHandle. Otherwise it is a State
    // that follows the LiveData for the "device_location" key.
    val deviceLocationFromCustomLocationScreen =
        controller.currentBackStackEntry
            ?.savedStateHandle
            ?.getLiveData<UniversalDeviceLocation>("device_location")?.observeAsState()

    //get the states from ViewModel
    val viewState = deviceLocationViewModel.viewState.collectAsState()
    val showQuitDialog = remember { mutableStateOf(false) }
    val bannerState = deviceLocationViewModel.bannerState.collectAsState(BannerState.NO_BANNER)
    val isSaving = remember { mutableStateOf(false) }
    // Starts as true, so the loading state shows before the first Processing event arrives.
    val isLoading = remember { mutableStateOf(true) }
    val loadLocationError = remember { mutableStateOf(false) }
    val isLocationRequired = true

    // rememberSaveable keeps the user's pick across recreation of the composition, unlike the
    // plain remember flags above.
    var selectedLocation by rememberSaveable {
        mutableStateOf<UniversalDeviceLocation?>(null)
    }

    val locationList = remember { mutableStateOf(emptyList<UniversalDeviceLocation>()) }

    // Once a returned location has been observed, its key is removed from the savedStateHandle so
    // the stored entry is used up.
    if (deviceLocationFromCustomLocationScreen?.value != null) {
        controller.currentBackStackEntry
            ?.savedStateHandle?.remove<UniversalDeviceLocation>("device_location")
    }

    // System back does not navigate directly. It calls handleBack, and navigation happens only in
    // the viewState branches below.
    BackHandler {
        deviceLocationViewModel.handleBack()
    }

    // Keyed on the viewState value, this effect restarts only when a value arrives that is not
    // equal to the previous one. Emitting the same value again does not run these branches a
    // second time.
    LaunchedEffect(viewState.value) {
        when (val event = viewState.value) {
            is ViewModelResult.Processing<WASetupDeviceLocationViewModel.ViewState> -> {
                // The tag tells which request is in progress. Processing events with any other tag
                // change no flag.
                if (event.tag == "get_device_locations") {
                    isLoading.value = true
                } else if (event.tag == "save_device_location") {
                    isSaving.value = true
                }
            }

            is ViewModelResult.Success -> {
                when (event.value) {
                    is WASetupDeviceLocationViewModel.ViewState.LocationsData -> {
                        isLoading.value = false
                        locationList.value =
                            event.value.customLocation.toMutableList()

                        // The returned location is selected only if the freshly loaded list
                        // contains it. A location missing from the list leaves the current
                        // selection as it is.
                        val deviceLocation = deviceLocationFromCustomLocationScreen?.value

                        if (deviceLocation != null && locationList.value.contains(deviceLocation)) {
                            selectedLocation = deviceLocation
                        }
                    }

                    is WASetupDeviceLocationViewModel.ViewState.LocationsDataSelected -> {
                        isSaving.value = false
                        val selectedLocationName = event.value.selectedLocation
                        // The chosen id is stored on the activity view model for later setup steps
                        // before moving on. If selectedLocation is null, the stored id is null.
                        activityViewModel.selectedLocationId =
                            selectedLocationName?.locationId
                        controller.navigate("SETUP_WIFI")
                    }

                    is WASetupDeviceLocationViewModel.ViewState.BackToChooseHouseScreen -> {
                        navigateBackToChooseHouse(controller)
                    }

                    is WASetupDeviceLocationViewModel.ViewState.BackToPreviousScreen -> {
                        controller.navigateUp()
                    }

                    else -> {
                        logger.warn("viewState success with no data in WADeviceLocationScreen")
                    }
                }
            }

            is ViewModelResult.Failure -> {
                // Failures are handled by the type of their cause. A list error shows the
                // retrieval error and ends loading. A save error only clears the saving flag, so
                // the user can try again.
                event.cause.let { error ->
                    when (error) {
                        is LocationListError -> {
                            logger.debug("viewState failure with LocationListError")
                            loadLocationError.value = true
                            isLoading.value = false
                        }

                        is SaveDeviceLocationError -> {
                            isSaving.value = false
                        }

                        else -> {
                            logger.warn("viewState failure with no tag in WADeviceLocationScreen")
                        }
                    }
                }
            }
        }
    }

    // Arguments are passed by position. The literal false and true are fixed flags for this setup
    // flow. onSelectLocationExisting sends the current selectedLocation, which may be null, to
    // continueWithHouseLocation.
    DeviceLocationScreen(
        bannerState.value,
        iconResId,
        locationList.value,
        selectedLocation,
        isLocationRequired,
        isSaving.value,
        showQuitDialog.value,
        false,
        loadLocationError.value,
        isLoading.value,
        true,
        onSaveErrorDismissed = { isSaving.value = false },
        onQuitSetup = onQuitSetup,
        onRetryRetrieveError = {
            loadLocationError.value = false
            deviceLocationViewModel.getDeviceLocations()
        },
        onCancelRetrieveError = { loadLocationError.value = false },
        onCancelLeaving = { showQuitDialog.value = false },
        onBannerDismissed = { deviceLocationViewModel.clearBannerState() },
        onBackPressed = deviceLocationViewModel::handleBack,
        onAlertQuit = { showQuitDialog.value = true },
        onSelectLocation = {
            selectedLocation = it
        },
        onCreateCustomLocation = { controller.navigate("CREATE_CUSTOM_LOCATION") },
        onSelectLocationExisting = {
            deviceLocationViewModel.continueWithHouseLocation(selectedLocation)
        },
    )

    // Keyed on Unit, this is set up once per time the screen enters composition. reset runs
    // whenever the screen leaves, including when it navigates forward.
    DisposableEffect(Unit) {
        onDispose {
            logger.warn("WASetupDeviceLocationScreen leave composition")
            deviceLocationViewModel.reset()
        }
    }
}

/**
 * Passes the house id from the activity view model into the location view model. Loading the
 * location list starts only after that id arrives.
 */
@Composable
fun SetDataForViewModel(
    activityViewModel: WindowActuatorSetupHubViewModel,
    viewModel: WASetupDeviceLocationViewModel
) {
    // Runs once when this composable enters composition, and asks for the selected house id.
    LaunchedEffect(Unit) {
        activityViewModel.getSelectedHouseId()
    }

    val viewState = activityViewModel.viewState.collectAsState()

    LaunchedEffect(viewState.value) {
        when (val event = viewState.value) {
            is ViewModelResult.Processing<WindowActuatorSetupHubViewModel.ViewState> -> {
                logger.debug("Processing")
            }

            is ViewModelResult.Success -> {
                when (val e = event.value) {
                    is WindowActuatorSetupHubViewModel.ViewState.SelectedHouseId -> {
                        // houseId is assigned before getDeviceLocations is called, so the load
                        // starts with the house id already set.
                        viewModel.houseId = e.selectedHouseId
                        viewModel.getDeviceLocations()
                    }

                    else -> {
                        logger.debug("Types that do not need to be processed")
                    }
                }
            }

            is ViewModelResult.Failure -> {
                // A failure here is only logged. The location list is never requested, so the
                // screen stays in its initial loading state.
                logger.error("view model fail ${event.error}")
            }
        }
    }
}

/**
 * Returns to house selection. It reuses an existing CHOOSE_HOUSE entry when there is one, and
 * otherwise creates a new one.
 */
private fun navigateBackToChooseHouse(
    controller: NavController
) {
    // With inclusive false, this pops everything above CHOOSE_HOUSE and keeps that entry. It
    // returns false when CHOOSE_HOUSE is not on the back stack.
    val hasChooseHouseRoute = controller
        .popBackStack("CHOOSE_HOUSE", false)

    if (!hasChooseHouseRoute) {
        // Pops up to and including the CREATE_HOUSE route, so going back from CHOOSE_HOUSE does
        // not land on house creation again.
        controller.navigate("CHOOSE_HOUSE") {
            popUpTo(WindowActuatorSetupHubActivity.routesMap.getValue(WindowActuatorSetupHubRoute.CREATE_HOUSE)) {
                inclusive = true
            }
            anim {
                enter = com.brabefen.luna.ui.R.anim.slide_in_right_to_left
                exit = com.brabefen.luna.ui.R.anim.slide_out_right_to_left
                popEnter = com.brabefen.luna.ui.R.anim.slide_back_in_right_to_left
                popExit = com.brabefen.luna.ui.R.anim.slide_back_in_right_to_left
            }
        }
    }
}
