/*
 * Shows the no-devices error in the multi-device setup. Retry and the system back both pop the
 * back stack to the intro route. Quit ends the multi-device ViewModel and then closes through
 * closeWithResult.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupMultiDeviceViewModel

/** The hub found no window actuator in pairing mode: search again from the intro, or leave. */
@Composable
fun WASetupMultiDeviceNoDeviceScreen(
    viewModel: WindowActuatorSetupMultiDeviceViewModel,
    navController: NavController,
    closeWithResult: () -> Unit,
) {
    // With inclusive set to false, the intro stays on the stack as the visible screen. If that
    // route is not in the back stack, nothing is popped.
    BackHandler { navController.popBackStack("MULTI_DEVICE_INTRO", false) }
    ErrorScreen(
        title = stringResource(R.string.error_title_no_devices_found),
        message = stringResource(R.string.error_message_no_devices_found),
        showPrimaryButton = true,
        primaryButtonText = stringResource(R.string.button_retry),
        onPrimaryButtonClick = { navController.popBackStack("MULTI_DEVICE_INTRO", false) },
        showSecondaryButton = true,
        secondaryButtonText = stringResource(R.string.common_quit),
        onSecondaryButtonClick = {
            viewModel.end()
            closeWithResult()
        },
    )
}
