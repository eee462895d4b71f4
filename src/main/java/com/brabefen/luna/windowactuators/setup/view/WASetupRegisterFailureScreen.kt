/*
 * Shows the registration failure screen with an optional error message and passes the retry and
 * quit callbacks straight through. It tells the view model to turn searching off once when the
 * screen appears.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.ui.common.universal.setup.DeviceRegistrationFailureScreen
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupMultiDeviceViewModel

@Composable
fun WASetupRegisterFailureScreen(
    model: WindowActuatorSetupMultiDeviceViewModel = viewModel(),
    controller: NavController = rememberNavController(),
    info: String? = null,
    onTryAgain: () -> Unit,
    onFinishActivity: () -> Unit
) {
    // Keyed on Unit, so sendSearchOff runs once per entry into composition and not on
    // recomposition.
    LaunchedEffect(Unit) { model.sendSearchOff() }
    DeviceRegistrationFailureScreen(onTryAgain, info, onUserQuitRegistration = onFinishActivity)
}
