/*
 * Shows the finish screen after a single window actuator has been registered, offering a jump into
 * multi-device setup or onward to OTA. On first composition it asks the view model for the
 * selected house, then reacts to each new viewState value. A house-name result stores the house
 * name and system id and requests the registration resource. An image-URL result fills the product
 * image and turns searching off. Remembered local state carries these values across recompositions
 * into the two-button layout.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController

import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.DoubleButtonInformationScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupSingleDeviceViewModel

import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("WaSetupSingleRegisterDeviceFinishScreen")

@Composable
fun WaSetupSingleRegisterDeviceFinishScreen(
    activityViewModel: WindowActuatorSetupSingleDeviceViewModel,
    controller: NavController? = rememberNavController(),
    onGotoMultiSetupFlow: (String) -> Unit,
    onNavigateToOTA: (String) -> Unit
) {
    // Each value starts empty and stays so until the matching view state arrives, so the first
    // frames render with no image, the default house name and an empty system id.
    var productImageUrl by remember { mutableStateOf("") }
    var selectedHouseName by remember { mutableStateOf("") }
    var systemId by remember { mutableStateOf("") }

    // The handler only logs; it takes no navigation step of its own.
    BackHandler {
        logger.debug("back handler at WASetupRegisterDeviceFinishScreen")
    }

    // Request the selected house once; the answer arrives through viewState
    LaunchedEffect(Unit) {
        activityViewModel.getSelectedHouseName()
    }

    val viewState = activityViewModel.viewState.collectAsState()

    // Keyed on the emitted value, so the effect restarts for each distinct result; an equal value
    // emitted again does not rerun it.
    LaunchedEffect(viewState.value) {
        when (val vm = viewState.value) {
            is ViewModelResult.Processing -> {
                logger.debug("Processing")
            }
            is ViewModelResult.Success -> {
                when (vm.value) {
                    is WindowActuatorSetupSingleDeviceViewModel.ViewState.SelectedRegisteredDeviceImageUrl -> {
                        productImageUrl =
                            vm.value.productImage
                        // Searching is turned off only once an image URL has arrived.
                        activityViewModel.sendSearchOff()
                    }
                    is WindowActuatorSetupSingleDeviceViewModel.ViewState.SelectedHouseName -> {
                        selectedHouseName = vm.value.selectedHouseName
                        systemId = vm.value.systemId
                        // The registration resource is requested only after the house name and
                        // system id are stored, so the request follows the house lookup.
                        activityViewModel.getRegistrationResourceForRegisteringFinish()
                    }
                    else -> {
                        logger.debug("Types that do not need to be processed")
                    }
                }
            }
            is ViewModelResult.Failure -> {
                logger.error("view model fail ${vm.error}")
            }
        }
    }

    val title = stringResource(R.string.alert_title_wa_setup_register_finish)
    val deviceName = stringResource(R.string.default_window_actuator_name)
    // An empty name, as before any house result, falls back to the default house label.
    val houseName = if (selectedHouseName.isEmpty()) stringResource(R.string.default_house_name) else selectedHouseName
    val message = stringResource(R.string.alert_message_wa_setup_register_finish, deviceName, houseName)
    val posTitle = stringResource(R.string.label_multi_setup)
    val negTitle = stringResource(R.string.label_finish)

    // Both buttons hand over systemId, which is still empty if no house result has come in yet.
    DoubleButtonInformationScreen(
        title = title,
        message = message,
        primaryButtonText = posTitle,
        secondaryButtonText = negTitle,
        productImageUrl = productImageUrl,
        onPrimaryButtonClick = {
            onGotoMultiSetupFlow(systemId)
        },
        onSecondaryButtonClick = {
            onNavigateToOTA(systemId)
        })
}
