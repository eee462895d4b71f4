package com.brabefen.luna.windowactuators.setup.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.DynamicButtonInformationScreen
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel

/**
 * The hub is registered. Online, window actuators can be added to its system next (or, when the
 * setup came from a lock, the hub's firmware is checked); offline, the user goes back to the house.
 * The other device path starts the add-device screen again.
 */
@Composable
fun WASetupRegisterHubFinishScreen(
    viewModel: WindowActuatorSetupHubViewModel,
    isHubOnline: Boolean,
    supportsOmniHub: Boolean,
    hasLocks: Boolean,
    navController: NavController,
    onAddDevicesAction: (String) -> Unit,
    onSkipOrAddAnotherAction: (String) -> Unit,
    onClearStackAction: (String) -> Unit,
    onSystemAction: (String) -> Unit,
) {
    val systemId = viewModel.registeredSystemId.orEmpty()
    val houseId = viewModel.selectedHouseId.orEmpty()
    BackHandler { onClearStackAction(houseId) }

    DynamicButtonInformationScreen(
        title = stringResource(R.string.registering_finished_screen_heading),
        infoMessage = stringResource(
            if (isHubOnline) R.string.hub_registered_message else R.string.module_settings_window_actuator_hub_sections_notifications_offline_description
        ),
        primaryButtonText = stringResource(R.string.registering_finished_screen_button1),
        secondaryButtonText = stringResource(R.string.registering_finished_screen_button2),
        showSecondaryButton = true,
        onPrimaryButtonClick = {
            when {
                !isHubOnline -> onClearStackAction(houseId)
                hasLocks -> onSystemAction(systemId)
                else -> onAddDevicesAction(systemId)
            }
        },
        onSecondaryButtonClick = { onSkipOrAddAnotherAction(systemId) },
    )
}
