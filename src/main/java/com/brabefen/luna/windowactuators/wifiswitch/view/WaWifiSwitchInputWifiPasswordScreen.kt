/*
 * Lets the user enter the Wi-Fi password for a given network name, sends it through the view
 * model, and reacts to the view model's state. The entered password goes to configNetworkInfo.
 * Each new view state is then mapped to a loading flag, a navigation route or a pairing-mode error
 * overlay. System back is swallowed. When the screen leaves composition, the view model is reset.
 */
package com.brabefen.luna.windowactuators.wifiswitch.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController

import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.universal.setup.InputWiFiPasswordScreen
import com.brabefen.luna.ui.common.universal.setup.WifiFailureType
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.setup.SetupWifiException
import com.brabefen.luna.windowactuators.wifiswitch.viewmodel.WaWifiSwitchViewModel

import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("WaWifiSwitchInputWifiPasswordScreen")
@Composable
fun WaWifiSwitchInputWifiPasswordScreen(
    viewModel: WaWifiSwitchViewModel = viewModel(),
    navController: NavController = rememberNavController(),
    networkName: String = "",
    onBackPressed: () -> Unit = {},
) {
    // Collecting as state recomposes the screen on each emission, and the delegated value keys the
    // LaunchedEffect below.
    val viewModelResult by viewModel.viewState.collectAsState()

    // sending drives the loading indicator, messageResId picks its text, and isPairingMode
    // controls the error overlay.
    var sending by remember { mutableStateOf(false) }
    var messageResId by remember { mutableStateOf(R.string.device_network_configuration_waiting_for_data) }
    var isPairingMode by remember { mutableStateOf(false) }
    // Set by the overlay's secondary button and cleared by its primary button, where it only
    // triggers a log line.
    var isPendingOnErrorRetry by remember { mutableStateOf(false) }

    // The empty block consumes the system back press, so the screen's own back and close actions
    // are the only ways out.
    BackHandler {
        // disable back navigation.
    }

    // The effect restarts only when the key changes by equality, so an equal result emitted again
    // does not navigate a second time.
    LaunchedEffect(viewModelResult) {
        when (val result = viewModelResult) {
            is ViewModelResult.Success -> {
                when (result.value) {
                    is WaWifiSwitchViewModel.ViewState.SynchronizedDatabase -> {
                        logger.debug("is WaWifiSwitchInputWifiPasswordScreen.ViewState.SynchronizedDatabase ")
                        sending = false
                        // navigate to the success page
                        navController.navigate("WIFI_SUCCESS")
                    }
                    else -> {
                        // Other types that do not need to be processed
                        logger.debug("Types that do not need to be processed")
                    }
                }
            }
            is ViewModelResult.Failure -> {
                logger.error("view model fail ${result.error}")
                // Cleared before the cause is inspected, so the spinner stops whether the screen
                // navigates away or shows the overlay.
                sending = false

                // The cause, not the error, chooses the route. For example, a 5 GHz error becomes
                // "WIFI_FAILURE/" followed by that failure type's value, and any cause not listed
                // falls to the generic error route.
                when (val cause = result.cause) {
                    is SetupWifiException.Connect5GBWifiNotSupportedError -> {
                        navController.navigate(
                            "WIFI_FAILURE/" +
                                    "${WifiFailureType.WIFI_5GHZ_NOT_SUPPORTED.value}"
                        )
                    }
                    is SetupWifiException.ConnectNetworkNameError -> {
                        navController.navigate(
                            "WIFI_FAILURE/" +
                                "${WifiFailureType.WIFI_SSID_NOT_FOUND.value}"
                        )
                    }
                    is SetupWifiException.PairingModeError -> {
                        // A pairing-mode error stays on this screen and shows the ErrorScreen
                        // instead of navigating.
                        isPairingMode = true
                    }
                    else -> {
                        navController.navigate(
                            "WIFI_FAILURE/" +
                                "${WifiFailureType.WIFI_OTHER_ERROR.value}"
                        )
                    }
                }
            }
            is ViewModelResult.Processing -> {
                logger.debug("Processing")
                // Only the "send_network_info" tag turns loading on, and any other processing tag
                // is only logged.
                when (result.tag) {
                    "send_network_info" -> {
                        // Show sending indicator
                        sending = true
                        messageResId = R.string.device_network_configuration_waiting_for_data
                    }
                    else -> {
                        // Types of failures that do not need to be handled
                        logger.debug("Types of failures that do not need to be handled")
                    }
                }
            }
        }
    }

    // onConnect receives the typed password as it and pairs it with networkName. The outcome
    // arrives later through viewState, not as a return value.
    InputWiFiPasswordScreen(
        title = stringResource(id = R.string.setup_enter_password_wifi),
        isLoading = sending,
        wifiName = networkName,
        message = stringResource(id = messageResId),
        onConnect = {
            viewModel.configNetworkInfo(networkName, it)
        },
        onBack = {
            // back to the last page
            navController.popBackStack()
        },
        onClose = onBackPressed,
    )

    // The overlay is visible only while isPairingMode is true. Its secondary button hides it and
    // marks a retry as pending.
    ErrorScreen(title = stringResource(id = R.string.Generic_Error_Uh_Oh),
        isVisible = isPairingMode,
        description = stringResource(id = R.string.setup_wifi_fail_description),
        showRetryButton = isPairingMode,
        showSecondaryButton = true,
        message = stringResource(id = R.string.Generic_Uh_Oh_Try_again_or_contact_support),
        onClose = {
            onBackPressed()
        },
        onPrimaryButtonClick = {
            if (isPendingOnErrorRetry) {
                logger.debug("isPendingOnErrorRetry")
                isPendingOnErrorRetry = false
            }
        },
        onSecondaryButtonClick = {
            isPendingOnErrorRetry = true
            isPairingMode = false
        },)

    // Keyed on Unit, so the effect is set up once per composition and its dispose block runs when
    // the screen leaves, whether by navigation or by close.
    DisposableEffect(Unit) {
        onDispose {
            logger.info("WindowActuatorInputWiFiPasswordScreen leave composition")
            viewModel.reset()
        }
    }
}

/**
 * The preview relies on every default: a fresh view model, a fresh nav controller and an empty
 * network name.
 */
@Preview
@Composable
fun WaWifiSwitchInputWifiPasswordScreenPreview() {
    WaWifiSwitchInputWifiPasswordScreen()
}
