/*
 * Lets the user pick a device to set up with a door position sensor, driven by the view model's
 * uiState. A LaunchedEffect keyed on the view state goes to the error route when there are no
 * devices or an error. When devices are available, it fills the list and selects the first entry.
 * DeviceList draws the radio list, and Next goes to the device setup route with the chosen id and
 * the sensor serial. The close icon and the system back button both raise an exit alert, and
 * confirming it calls onClose.
 */
package com.brabefen.luna.doorpositionsensors.setup.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.doorpositionsensors.setup.viewmodel.DoorPositionSensorChooseDeviceViewModel
import com.brabefen.luna.ui.common.DeviceItem
import com.brabefen.luna.ui.common.SingleButtonRadioItemListScreen
import com.pelnetro.design.composables.alerts.PelneTroAlert

@Composable
fun DoorPositionSensorChooseDeviceScreen(
    controller: NavController = rememberNavController(),
    chooseDeviceViewModel: DoorPositionSensorChooseDeviceViewModel,
    doorPositionSensorSerialNumber: String,
    onClose: () -> Unit
) {
    // collectAsState recomposes this screen each time the view model emits a new state.
    val uiState = chooseDeviceViewModel.uiState.collectAsState()
    // Kept only in composition memory; the AvailableDevices branch of the effect refills it from
    // the view state.
    val deviceEntries = remember {
        mutableStateOf(emptyList<DeviceItem>())
    }
    // Saveable, so the chosen id survives configuration changes; it stays null until devices first
    // arrive or the user picks one.
    val serialNumber = rememberSaveable { mutableStateOf<String?>(null) }
    val uiAlert = remember {
        mutableStateOf(false)
    }

    // Navigation logic
    LaunchedEffect(uiState.value.viewState) {
        // The effect restarts only when viewState changes by equality, so re-emitting an equal
        // state does not navigate twice.
        when (uiState.value.viewState) {
            is DoorPositionSensorChooseDeviceViewModel.ViewState.Init -> {}
            is DoorPositionSensorChooseDeviceViewModel.ViewState.NoAvailableDevices -> {
                controller.navigate("SETUP_ERROR")
            }
            is DoorPositionSensorChooseDeviceViewModel.ViewState.AvailableDevices -> {
                // An explicit cast is needed because uiState.value is read through a getter and
                // cannot be smart-cast from the when subject.
                deviceEntries.value =
                    (uiState.value.viewState as DoorPositionSensorChooseDeviceViewModel.ViewState.AvailableDevices).devices
                // Preselects the first device so Next has an id, e.g. devices [A, B] select A.
                serialNumber.value = deviceEntries.value.first().id
            }
            is DoorPositionSensorChooseDeviceViewModel.ViewState.Error -> {
                controller.navigate("SETUP_ERROR")
            }
        }
    }

    DeviceList(
        list = deviceEntries.value,
        selectedDeviceId = serialNumber.value,
        onDeviceSelected = {
            serialNumber.value = it
        },
        onNext = {
            controller.navigate(
                "SETUP_DEVICE/${serialNumber.value}?door_position_sensor_serial_number=$doorPositionSensorSerialNumber"
            )
        },
        onShowAlert = {
            uiAlert.value = true
        }
    )

    // Intercept device back button on Choose Device Screen
    BackHandler {
        // Back asks for confirmation instead of popping the navigation stack.
        uiAlert.value = true
    }

    if (uiAlert.value) {
        // onDismissRequest only hides the alert, while onDismiss also invokes onClose to leave
        // setup.
        PelneTroAlert(
            title = stringResource(id = R.string.are_you_sure),
            description = stringResource(id = R.string.exit_setup_screen),
            secondaryText = stringResource(id = R.string.exit),
            primaryText = stringResource(id = R.string.cancel),
            onDismissRequest = {
                uiAlert.value = false
            },
            onDismiss = {
                uiAlert.value = false
                onClose.invoke()
            }
        )
    }
}

@Composable
fun DeviceList(
    list: List<DeviceItem>,
    selectedDeviceId: String?,
    onDeviceSelected: (String) -> Unit,
    onNext: () -> Unit,
    onShowAlert: () -> Unit
) {
    // Holds no state of its own: the selected id comes from the caller and each pick is reported
    // back through onDeviceSelected.
    SingleButtonRadioItemListScreen(
        title = stringResource(id = R.string.choose_device),
        infoMessage = stringResource(id = R.string.select_device_setup),
        primaryButtonText = stringResource(id = R.string.next),
        showCloseIcon = true,
        onPrimaryButtonClick = onNext,
        items = list,
        onItemSelected = { onDeviceSelected(it) },
        selectedId = selectedDeviceId,
        onCloseClick = onShowAlert
    )
}
