/*
 * Lets the user name a single window actuator during setup, starting from the view model's default
 * name. Confirming stores the name on the shared view model and navigates to "DEVICE_REGISTER",
 * and the secondary button pops back. The trailing action opens a quit-confirmation dialog driven
 * by local state: cancelling hides it, and confirming hides it and calls onFinishActivity.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.ui.common.universal.setup.NameInputScreen
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupSingleDeviceViewModel

@Composable
fun WASetupSingleDeviceNamedScreen(
    activityViewModel: WindowActuatorSetupSingleDeviceViewModel,
    title: String,
    subTitle: String,
    primaryButtonText: String,
    onFinishActivity: () -> Unit,
    controller: NavController = rememberNavController()
) {
    // remember keeps this flag across recompositions only; unlike rememberSaveable, it resets to
    // false after a configuration change.
    val showAlertDialog = remember { mutableStateOf(false) }

    // The entered name is written to the view model before navigate, so code reading
    // currentDeviceName after the route change sees it.
    NameInputScreen(
        defaultName = activityViewModel.defaultName,
        onTrailingClick = {
            showAlertDialog.value = true
        },
        title = title,
        subTitle = subTitle,
        onPrimaryButtonClicked = { deviceName ->
            activityViewModel.currentDeviceName = deviceName
            controller.navigate("DEVICE_REGISTER")
        },
        primaryButtonText = primaryButtonText,
        onSecondaryButtonClicked = { controller.popBackStack() }
    )

    // Asks before leaving the device registration
    if (showAlertDialog.value) {
        QuitConfirmationAlertDialog.Compose(
            QuitConfirmationAlertDialog.Type.QuitDeviceRegistration,
            {
                showAlertDialog.value = false
            },
            {
                showAlertDialog.value = false
                onFinishActivity()
            }
        )
    }
}
