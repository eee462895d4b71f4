/*
 * Shows the final step of registering window actuators as a two-button information screen whose
 * image, device count and house name come from the setup view model's state. One effect reacts to
 * each new state value and copies the image URL and count, or the house name and system id, into
 * remembered local state. Each of those branches then calls back into the view model. The primary
 * button pops back to the multi-device intro route, and the secondary button passes the stored
 * house id to the OTA callback.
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController

import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.DoubleButtonInformationScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupMultiDeviceViewModel

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Logger keyed by the screen name and used for back presses, state handling and failures.
 */
private val logger: Logger = LoggerFactory.getLogger("WASetupRegisterDeviceFinishScreen")

@Composable
fun WASetupRegisterDeviceFinishScreen (
    activityViewModel: WindowActuatorSetupMultiDeviceViewModel,
    controller: NavController = rememberNavController(),
    onNavigateToOTA: (String) -> Unit
) {
    // Starts empty, so the message shows the "none selected" fallback until a SelectedHouseName
    // state arrives.
    var selectedHouseName by remember { mutableStateOf("") }
    val state = activityViewModel.viewState.collectAsState()
    var productImage by remember { mutableStateOf("") }
    // Read by the secondary button; until systemId arrives, a tap passes an empty string.
    var selectedHouseId by remember { mutableStateOf("") }
    // Plural quantity for the body text, which stays 0 until the image state supplies deviceCount.
    var count by remember { mutableStateOf(0) }


    // Back navigation is swallowed on this screen and only logged
    BackHandler(onBack = { logger.debug("back handler at WASetupRegisterDeviceFinishScreen") })

    LaunchedEffect(Unit) {
        activityViewModel.selectedHouseName
    }

    // Keyed on the state value, so the block restarts for each distinct state.
    LaunchedEffect(state.value) {
        val result = state.value
        when (result) {
            is ViewModelResult.Processing -> {
                logger.debug("Processing")
            }
            is ViewModelResult.Success -> {
                when (result.value) {
                    is WindowActuatorSetupMultiDeviceViewModel.ViewState.SelectedRegisteredDeviceImageUrl -> {
                        productImage = result.value.productImage
                        count = result.value.deviceCount
                        // After taking the image and count, tells the view model to stop
                        // searching.
                        activityViewModel.sendSearchOff()
                    }
                    is WindowActuatorSetupMultiDeviceViewModel.ViewState.SelectedHouseName -> {
                        selectedHouseName = result.value.selectedHouseName
                        val id = result.value.systemId
                        selectedHouseId = id
                        activityViewModel.getRegistrationResourceForRegisteringFinish()
                    }
                    else -> {
                        logger.debug("Types that do not need to be processed")
                    }
                }
            }
            is ViewModelResult.Failure -> logger.error("view model fail ${result.error}")
        }
    }

    DoubleButtonInformationScreen(
        title = stringResource(id = R.string.registering_finished_screen_heading),
        message = LocalContext.current.resources.getQuantityString(
            R.plurals.registering_finished_screen_body_one_house,
            count,
            if (selectedHouseName.isEmpty()) {
                stringResource(id = R.string.registering_house_name_none_selected_fallback)
            } else {selectedHouseName},
        ),
        primaryButtonText = stringResource(id = R.string.registering_finished_screen_button1),
        secondaryButtonText = stringResource(id = R.string.registering_finished_screen_button2),
        onPrimaryButtonClick = {
            controller.popBackStack("MULTI_DEVICE_INTRO", false)
        },
        onSecondaryButtonClick = {onNavigateToOTA(selectedHouseId)},
        productImageUrl = productImage
    )
}
