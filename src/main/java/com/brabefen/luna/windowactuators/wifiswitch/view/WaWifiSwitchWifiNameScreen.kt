/*
 * Shows the Wi-Fi name entry step of the window actuator Wi-Fi switch flow and drives it from the
 * shared view model's state. On entry it starts a manual network scan. The name the user enters is
 * handed to continueWithWifiName. When the view state becomes a success holding WifiNameData, the
 * screen navigates to the password route. Back presses either clear focus or return to SETUP_WIFI,
 * and leaving composition resets the view model.
 */
package com.brabefen.luna.windowactuators.wifiswitch.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.universal.setup.InputWiFiNameScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.wifiswitch.viewmodel.WaWifiSwitchViewModel
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

@Composable
fun WaWifiSwitchWifiNameScreen(
    viewModel: WaWifiSwitchViewModel,
    controller: NavController = rememberNavController(),
    onQuit: () -> Unit = {},
) {
    // Collecting view state
    val viewState = viewModel.viewState.collectAsState()

    // Getting focus manager
    val focusManager = LocalFocusManager.current
    val interactionSource = remember { MutableInteractionSource() }
    // isFocused is read only by the system back handler, to choose between dropping focus and
    // leaving the screen.
    val isFocused by interactionSource.collectIsFocusedAsState()

    /**
     * Launched effects
     */
    LaunchedEffect(Unit) {
        // Starting to scan network info
        viewModel.startScanNetworkInfoForManual()
    }

    /**
     * Observers
     */
    // Implementing observers
    LaunchedEffect(viewState.value) {
        // The effect is keyed on viewState.value, so it restarts and runs this branch once for
        // each new state. Only a success carrying WifiNameData causes navigation; every other
        // state is just logged.
        when (val result = viewState.value) {
            is ViewModelResult.Processing -> {
                when (result.tag) {
                    "get_wifi_name" -> {
                        log.info("viewState processing with GET_WIFI_NAME in WaWifiSwitchWifiNameScreen")
                    }
                    else -> {
                        log.warn("viewState processing with no value in WaWifiSwitchWifiNameScreen")
                    }
                }
            }

            is ViewModelResult.Success -> {
                when (val state = result.value) {
                    is WaWifiSwitchViewModel.ViewState.WifiNameData -> {
                        // Navigate to input password screen
                        controller.navigate("INPUT_PASSWORD/" + URLEncoder.encode(state.wifiName, StandardCharsets.UTF_8.name()))
                    }

                    else -> {
                        log.warn("viewState success with no data in WaWifiSwitchWifiNameScreen")
                    }
                }
            }

            is ViewModelResult.Failure<*> -> {
                log.warn("viewState failure in WaWifiSwitchWifiNameScreen")
            }
        }
    }


    /**
     * BackHandler
     */
    BackHandler {
        // Unlike the in-screen back button, which always passes false, the system back first only
        // clears focus while the field is focused.
        handleBackAction(focusManager, controller, isFocused)
    }

    // Composing view
    InputWiFiNameScreen(
        title = stringResource(id = R.string.wa_wifi_switch_rf_name_wind_subtitle_0),
        handleBack = { handleBackAction(focusManager, controller, false) },
        handleQuit = onQuit,
        onContinue = { newWifiName ->
            // Clear focus
            focusManager.clearFocus()

            // Continue with wifi name
            viewModel.continueWithWifiName(newWifiName)
        },
        showDialog = false
    )

    /**
     * Dispose effect
     */
    // Arriving when screen is dismissed
    DisposableEffect(Unit) {
        // reset is called here so the shared view model is reset whenever this screen leaves
        // composition.
        onDispose {
            // Log leaving composition
            log.info("WaWifiSwitchWifiNameScreen leave composition")

            // Reset ViewModel
            viewModel.reset()
        }
    }
}

private fun handleBackAction(focusManager: FocusManager, controller: NavController, isFocused: Boolean) {
    // When focused, only focus is cleared and the screen stays. Otherwise the back stack pops to
    // SETUP_WIFI with inclusive set to false, so that destination becomes the top one.
    if (isFocused) {
        // Remove focus and keyboard focus
        focusManager.clearFocus()
    } else {
        // Go back to setup wifi screen
        controller.popBackStack("SETUP_WIFI", false)
    }
}

/**
 * This file-level logger is shared by the composable and its observers.
 */
private val log: Logger = LoggerFactory.getLogger("WaWifiSwitchWifiNameScreen")
