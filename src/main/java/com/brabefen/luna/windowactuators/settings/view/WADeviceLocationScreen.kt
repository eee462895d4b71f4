/*
 * Shows a list of locations for one window actuator device, lets the user pick one and saves it
 * through a view model built for the given house, system, device and device type. On entry the
 * screen asks the view model for the locations, then turns each viewState result into local
 * states: the list, a loading flag, an error flag and whether Save is enabled. Save is enabled
 * only while the selection differs from the last saved location, and the same flag tells the back
 * handling to ask before leaving. A location handed back through the back stack's saved state is
 * preselected once the list contains it. A success banner follows the view model's save-success
 * flow, and the cache is cleared when the screen leaves composition.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.model.UniversalDeviceLocation
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.settings.LocationListError
import com.brabefen.luna.windowactuators.model.settings.SaveDeviceLocationError
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceLocationViewModel
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceLocationViewModel.ViewState
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceLocationViewModelFactory
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("WADeviceLocationScreen")
/**
 * Entry meaning no location: it is put at the top of every loaded list and is the start selection
 * when no location is passed in.
 */
private val emptyLocation = UniversalDeviceLocation("", "")

@Composable
fun WADeviceLocationScreen(
    houseId: String,
    systemId: String,
    deviceId: String,
    deviceType: AAEDeviceType,
    controller: NavController = rememberNavController(),
    bannerColor: Int,
    location: UniversalDeviceLocation? = null,
    onErrorClose: () -> Unit = {}
) {
    // The view model is created through its factory, so the four ids and the device type are fixed
    // for its whole lifetime.
    val viewModel = hiltViewModel<WADeviceLocationViewModel, WADeviceLocationViewModelFactory> { factory ->
        factory.create(houseId, systemId, deviceId, deviceType)
    }
    val backStackEntry = controller.currentBackStackEntry
    // The LiveData is null when there is no current back stack entry, and then nothing is
    // preselected from navigation.
    val locationLiveData = backStackEntry?.savedStateHandle?.getLiveData<UniversalDeviceLocation>("device_location")
    val navLocation = locationLiveData?.observeAsState()
    val viewState = viewModel.viewState.collectAsState()
    val showLeaveDialog = remember { mutableStateOf(false) }
    val openDialog = remember { mutableStateOf(false) }
    val loadingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // currentLocation is the user's pick and formerLocation the last saved one; both go through
    // rememberSaveable so they survive recreation.
    val currentLocation = rememberSaveable { mutableStateOf(location ?: emptyLocation) }
    val formerLocation = rememberSaveable { mutableStateOf(location ?: emptyLocation) }
    val locationList = remember { mutableStateOf(emptyList<UniversalDeviceLocation>()) }
    // Besides the button, this flag marks unsaved changes for handleBack.
    val enableSaveButton = remember { mutableStateOf(true) }

    // The location handed back through the back stack is consumed once it has been observed
    if (navLocation != null && navLocation.value != null) {
        controller.currentBackStackEntry?.savedStateHandle?.remove<UniversalDeviceLocation>(
            "device_location"
        )
    }

    // Keyed on the state object, not its value, so the lambda reads the selection at click time; a
    // null locationId is sent as an empty string.
    val onSaveHouseLocation: () -> Unit =
        remember(viewModel, currentLocation) { { viewModel.saveHouseLocationForHouseId(currentLocation.value.locationId ?: "") } }
    val onGetDeviceLocations: () -> Unit = remember(viewModel) { { viewModel.getDeviceLocations() } }
    // Holds the action the error screen's retry button runs; it starts as the location fetch and
    // each failure branch below replaces it with the request that failed.
    val retryCallback = remember { mutableStateOf(onGetDeviceLocations) }
    BackHandler {
        handleBack(controller, errorState, enableSaveButton, showLeaveDialog)
    }

    // collectLatest suspends for as long as the effect lives, so the fetch has to be started
    // before it.
    LaunchedEffect(Unit) {
        onGetDeviceLocations()
        viewModel.changeSavedSuccessfully.collectLatest {
            openDialog.value = true
        }
    }

    // Example: saved A, user picks B, so Save is enabled; user picks A again, so Save is disabled.
    LaunchedEffect(currentLocation.value) {
        enableSaveButton.value = currentLocation.value != formerLocation.value
    }

    LaunchedEffect(viewState.value) {
        when (val result = viewState.value) {
            is ViewModelResult.Processing -> {
                // The tag tells which request is running: a list load disables Save, and a save
                // sets loading, which the button's enabled expression also uses.
                when (result.tag) {
                    "get_device_locations" -> {
                        enableSaveButton.value = false
                    }
                    "save_device_location" -> {
                        loadingState.value = true
                    }
                }
            }
            is ViewModelResult.Success -> {
                when (val value = result.value) {
                    is ViewState.LocationsData -> {
                        // Example: locations [Kitchen, Hall] become [empty, Kitchen, Hall], so the
                        // no-location entry is always first.
                        val locations = value.customLocation.toMutableList()
                        locations.add(0, emptyLocation)
                        locationList.value = locations
                        val returnedLocation = navLocation?.value
                        // The handed-back location is applied only if an equal entry is in the
                        // list; the effect keyed on currentLocation then runs again whenever the
                        // value actually changed.
                        if (returnedLocation != null && locationList.value.contains(returnedLocation)) {
                            currentLocation.value = returnedLocation
                            enableSaveButton.value = true
                        }
                    }
                    is ViewState.SaveHouseLocationSuccess -> {
                        loadingState.value = false
                        enableSaveButton.value = false
                        // With the saved value as the new baseline, Save stays off and back no
                        // longer asks until another location is picked.
                        formerLocation.value = currentLocation.value
                    }
                    else -> {
                        logger.warn("viewState success with no data in WADeviceLocationScreen")
                    }
                }
            }
            is ViewModelResult.Failure -> {
                when (result.cause) {
                    is LocationListError -> {
                        logger.debug("viewState failure with LocationListError")
                        errorState.value = true
                        // Retry fetches the list again.
                        retryCallback.value = onGetDeviceLocations
                    }
                    is SaveDeviceLocationError -> {
                        loadingState.value = false
                        errorState.value = true
                        // Retry resends the save with the selection current at that moment.
                        retryCallback.value = onSaveHouseLocation
                    }
                    else -> {
                        logger.warn("viewState failure with no tag in WADeviceLocationScreen")
                    }
                }
            }
        }
    }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                TopAppBar(
                    title = { Text(text = stringResource(id = R.string.set_temperature_name)) },
                    navigationIcon = {
                        IconButton(onClick = {
                            handleBack(controller, errorState, enableSaveButton, showLeaveDialog)
                        }) {
                            Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null)
                        }
                    }
                )

                LocationListWithHeader(
                    modifier = Modifier.weight(1f),
                    list = locationList.value,
                    selectedLocation = currentLocation.value,
                    onSelect = { currentLocation.value = it }
                )

                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 24.dp)) {
                    Button(
                        modifier = Modifier.fillMaxWidth(),
                        enabled = enableSaveButton.value && !loadingState.value,
                        onClick = onSaveHouseLocation
                    ) {
                        Text(text = stringResource(R.string.button_save))
                    }
                    SecondaryButtonContent(controller).invoke()
                }
            }

            // Confirming pops the back stack and drops the unsaved selection; dismissing keeps the
            // user on the screen.
            if (showLeaveDialog.value) {
                AlertDialog(
                    onDismissRequest = { showLeaveDialog.value = false },
                    confirmButton = {
                        TextButton(onClick = {
                            showLeaveDialog.value = false
                            controller.popBackStack()
                        }) {
                            Text(text = stringResource(android.R.string.ok))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { showLeaveDialog.value = false }) {
                            Text(text = stringResource(android.R.string.cancel))
                        }
                    }
                )
            }
        }

        // Shown each time the view model's save-success flow emits and hidden again when the user
        // dismisses it.
        PelneTroPositiveBanner(
            text = stringResource(R.string.location_choice_confirmation),
            description = "",
            isVisible = openDialog.value,
            color = Color(bannerColor),
            onDismiss = { openDialog.value = false }
        )

        ErrorScreen(
            title = stringResource(R.string.error_screen_title_wifi_setup),
            message = stringResource(R.string.something_wrong),
            visible = errorState.value,
            buttonText = stringResource(R.string.try_again),
            onPrimaryButtonClick = {
                scope.launch {
                    onErrorClose()
                    errorState.value = false
                }
            },
            onSecondaryButtonClick = {
                scope.launch {
                    errorState.value = false
                    retryCallback.value()
                }
            }
        )
    }

    // Runs once when the screen leaves composition, so the view model's cache does not outlive
    // this screen.
    DisposableEffect(Unit) {
        onDispose {
            viewModel.clearCache()
        }
    }

}

// Back is ignored while the error screen is shown; unsaved changes ask for confirmation first
private fun handleBack(
    controller: NavController,
    errorState: MutableState<Boolean>,
    enableSaveButton: MutableState<Boolean>,
    showLeaveDialog: MutableState<Boolean>
) {
    // The error screen covers the list, so back does nothing until it is closed with one of its
    // buttons.
    if (errorState.value) {
        return
    }
    // Save enabled means the selection differs from the saved one, so leaving asks first.
    if (enableSaveButton.value) {
        showLeaveDialog.value = true
    } else {
        controller.popBackStack()
    }
}

@Composable
fun LocationListWithHeader(
    modifier: Modifier = Modifier,
    list: List<UniversalDeviceLocation>,
    selectedLocation: UniversalDeviceLocation,
    onSelect: (UniversalDeviceLocation) -> Unit
) {
    LazyColumn(modifier = modifier) {
        item {
            Spacer(modifier = Modifier.height(8.dp))
        }

        // Selection is matched by locationName, not by equality; the empty-name entry also counts
        // as selected when the selected name is null. Example: a location with a null name checks
        // the first entry.
        itemsIndexed(list) { index, item ->
            val selected = item.locationName == selectedLocation.locationName || (item.locationName == "" && selectedLocation.locationName == null)
            LocationItem(
                text = item.locationName,
                isSelected = selected,
                isFirst = index == 0,
                isLast = index == list.size - 1,
                onSelect = { onSelect(item) }
            )
        }
    }
}

/** One location of the list, chosen with a radio button. */
@Composable
private fun LocationItem(
    text: String,
    isSelected: Boolean,
    isFirst: Boolean,
    isLast: Boolean,
    onSelect: () -> Unit,
) {
    PelneTroRadioItem(title = text, selected = isSelected, onSelect = onSelect)
}
