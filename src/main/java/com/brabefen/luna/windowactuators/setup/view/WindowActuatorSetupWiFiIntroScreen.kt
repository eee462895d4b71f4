/*
 * Runs the Wi-Fi introduction step of window actuator setup by turning the hub view model's
 * permission states into UI and navigation. On entry it asks the model to check permissions, then
 * reacts to each new view state by showing a permission dialog, opening the Wi-Fi list or manual
 * name entry, or calling the settings callback. Buttons on the shared intro screen call back into
 * the model, and the state the model emits next drives the same effect. Leaving composition resets
 * the model.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.ui.common.universal.setup.WiFiSetupIntroScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("WindowActuatorSetupWiFiIntroScreen")

@Composable
fun WindowActuatorSetupWiFiIntroScreen(
    model: WindowActuatorSetupHubViewModel = viewModel(),
    controller: NavController = rememberNavController(),
    navBack: () -> Unit = {},
    onOpenSettings: () -> Unit = {}
) {
    val viewState: State<ViewModelResult<WindowActuatorSetupHubViewModel.ViewState>> = model.viewState.collectAsState()

    // Controls whether the permission dialog is shown: it becomes true on NeedRequestPermission
    // and the dialog's dismiss callback sets it afterwards.
    var permissionGranted by remember { mutableStateOf(false) }
    // The granted-or-not map from the multi-permission request is handed to the model, so this
    // screen sees the outcome only through later model state.
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { model.registerForActivityResult(it) }

    BackHandler { controller.popBackStack() }

    // Keyed on Unit, so the check runs once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        model.checkPermissions()
    }

    val viewModelResult = viewState.value
    // Keyed on the collected result, so the effect restarts only when the model emits a value that
    // is not equal to the previous one.
    LaunchedEffect(viewModelResult) {
        // Reads the latest state when the effect runs
        when (val currentResult = viewState.value) {
            is ViewModelResult.Processing -> logger.debug("Processing")
            is ViewModelResult.Success -> {
                when (currentResult.value) {
                    is WindowActuatorSetupHubViewModel.ViewState.NeedRequestPermission -> {
                        permissionGranted = true
                    }

                    is WindowActuatorSetupHubViewModel.ViewState.HasPermission -> {
                        // The manual flag is set before navigating, in both branches, so the mode
                        // is already stored when the next route opens.
                        model.setIsManualSetup(false)
                        controller.navigate("WIFI_LIST")
                    }

                    is WindowActuatorSetupHubViewModel.ViewState.HasPermissionManual -> {
                        model.setIsManualSetup(true)
                        controller.navigate("WIFI_NAME")
                    }

                    is WindowActuatorSetupHubViewModel.ViewState.OpenPermissionSetting -> onOpenSettings()

                    else -> logger.debug("Types that do not need to be processed")
                }
            }

            is ViewModelResult.Failure -> logger.error("view model fail " + currentResult.error)
        }
    }

    // The intro screen's onOpenSettings launches the permission request, while the outer
    // onOpenSettings runs only for the OpenPermissionSetting state.
    WiFiSetupIntroScreen(
        showPermissionDialog = permissionGranted,
        onDismissPermissionDialog = { permissionGranted = it },
        onCancelWifi = navBack,
        onOpenSettings = {
            requestPermissionLauncher.launch(WindowActuatorSetupHubViewModel.PERMISSIONS)
        },
        onInternetConnected = { model.checkPermissionAndNextScreen() },
        onNavigateBack = { controller.popBackStack() },
        onNoOptionsFound = { model.checkPermissionAndManual() }
    )

    // Resetting on dispose means a later visit starts again from the permission check in the first
    // effect.
    DisposableEffect(Unit) {
        onDispose {
            logger.warn("WindowActuatorSetupWiFiIntroScreen leave composition")
            model.reset()
        }
    }
}

@Preview
@Composable
fun WindowActuatorSetupWiFiIntroScreenPreview() {
    // Relies on the default arguments, so it builds its own view model and a fresh nav controller.
    WindowActuatorSetupWiFiIntroScreen()
}
