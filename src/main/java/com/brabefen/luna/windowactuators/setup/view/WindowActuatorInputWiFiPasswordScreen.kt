/*
 * Runs the Wi-Fi password step of hub setup. The shared screen collects a password for the given
 * SSID and passes it to the view model's configNetworkInfo. A LaunchedEffect then watches the
 * model's view state: processing tags choose the loading message, hub success states go to the
 * finish route, and failures send their cause to a failure route. The model is reset whenever this
 * screen leaves composition.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController

import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.universal.setup.InputWiFiPasswordScreen
import com.brabefen.luna.ui.common.universal.setup.WifiFailureType
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.setup.RegisterHubError
import com.brabefen.luna.windowactuators.model.setup.SetupWifiException
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel

import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("WindowActuatorInputWiFiPasswordScreen")

@Composable
internal fun WindowActuatorInputWiFiPasswordScreen(
    model: WindowActuatorSetupHubViewModel = viewModel(),
    controller: NavController = rememberNavController(),
    ssid: String = "",
    onCancel: () -> Unit = {}
) {
    val viewState by model.viewState.collectAsState()
    // These are remembered MutableState objects, not delegated values, so the helpers below can
    // write .value. Reading .value in InputWiFiPasswordScreen recomposes the screen when a helper
    // changes it.
    var processing = remember { mutableStateOf(false) }
    var messageResId = remember { mutableStateOf(R.string.verifying_wi_fi_network) }

    // An empty callback is registered here. The in-screen back action goes through onBack below,
    // which pops the back stack.
    BackHandler(onBack = {})

    // React to each new view state outside of composition
    LaunchedEffect(viewState) {
        // The effect restarts for each new viewState. A Success value other than the two hub
        // states leaves processing as it was, so the spinner can stay visible.
        when (val result = viewState) {
            is ViewModelResult.Processing -> {
                logger.debug("Processing")
                showProcessingState(processing, messageResId, result)
            }
            is ViewModelResult.Success -> {
                handleViewState(controller, processing, result.value)
            }
            is ViewModelResult.Failure -> {
                logger.error("view model fail ${result.error}")
                processing.value = false
                // processing is cleared before navigating, so the spinner is already off if this
                // screen is shown again.
                navigateOnFailure(controller, result)
            }
        }
    }

    InputWiFiPasswordScreen(
        isLoading = processing.value,
        message = stringResource(messageResId.value),
        wifiName = ssid,
        onClose = onCancel,
        onConnect = { password ->
            model.configNetworkInfo(ssid, password)
        },
        onBack = {
            controller.popBackStack()
        },
    )

    // Keyed on Unit, the effect never restarts, so dispose runs only once, when the composable
    // leaves composition.
    DisposableEffect(key1 = Unit, effect = {
        object : DisposableEffectResult {
            override fun dispose() {
                logger.warn("WindowActuatorInputWiFiPasswordScreen leave composition")
                model.reset()
            }

        }
    })
}

/**
 * Branches are checked in order. For example, a ConnectNetworkNameError cause routes to
 * "WIFI_FAILURE/" plus WIFI_SSID_NOT_FOUND.value. Any cause not matched, including null, falls
 * through to WIFI_OTHER_ERROR.
 */
private fun navigateOnFailure(
    controller: NavController,
    result: ViewModelResult.Failure<*>
) {
        when (result.cause) {
            is SetupWifiException.Connect5GBWifiNotSupportedError -> {
                controller.navigate("WIFI_FAILURE" + "/" + WifiFailureType.WIFI_5GHZ_NOT_SUPPORTED.value)
            }
            is SetupWifiException.ConnectNetworkNameError -> {
                controller.navigate("WIFI_FAILURE" + "/" + WifiFailureType.WIFI_SSID_NOT_FOUND.value)
            }
            is RegisterHubError -> {
                if (result.cause is RegisterHubError.IllegalDeviceError) {
                    controller.navigate("HUB_ILLEGAL_DEVICE")
                } else {
                    controller.navigate("HUB_REGISTER_FAILURE")
                }
            }
            else -> controller.navigate("WIFI_FAILURE" + "/" + WifiFailureType.WIFI_OTHER_ERROR.value)
        }

}

/**
 * Tags must match these strings exactly. An unknown tag changes neither state, so the previous
 * message and loading flag stay on screen.
 */
private fun showProcessingState(
    processing: MutableState<Boolean>,
    messageResId: MutableState<Int>,
    result: ViewModelResult.Processing<WindowActuatorSetupHubViewModel.ViewState>
) {
    when (result.tag) {
        "send_network_info" -> {
            processing.value = true
            messageResId.value = R.string.verifying_wi_fi_network
        }
        "hub_register" -> {
            processing.value = true
            messageResId.value = R.string.hub_registered_message
        }
        "check_hub" -> {
            processing.value = true
            messageResId.value = R.string.setup_verify_hub_connection
        }
        else -> logger.debug("Types of failures that do not need to be handled")
    }
}

/**
 * Only the online route carries support_Omni_Hub. For example, supportOmniHub true gives
 * "HUB_REGISTER_FINISH/?wa_hub_online=true&support_Omni_Hub=true", while offline gives
 * "HUB_REGISTER_FINISH/?wa_hub_online=false".
 */
private fun handleViewState(
    controller: NavController,
    processing: MutableState<Boolean>,
    value: WindowActuatorSetupHubViewModel.ViewState
) {
    when(value){
        is WindowActuatorSetupHubViewModel.ViewState.HubSuccessAndOnline -> {
            logger.debug("is WindowActuatorSetupHubViewModel.ViewState.HubSuccessAndOnline ")
            processing.value = false
            controller.navigate("HUB_REGISTER_FINISH" + "/?wa_hub_online=true&support_Omni_Hub="+ value.supportOmniHub)
        }
        is WindowActuatorSetupHubViewModel.ViewState.HubSuccessAndOffline -> {
            logger.debug("is WindowActuatorSetupHubViewModel.ViewState.HubSuccessAndOffline ")
            processing.value = false
            controller.navigate("HUB_REGISTER_FINISH" + "/?wa_hub_online=false")
        }
        else -> logger.debug("Types that do not need to be processed")
    }
}

@Preview
@Composable
internal fun WindowActuatorInputWiFiPasswordScreenPreview(){
    // Relies on every default argument: viewModel(), a fresh rememberNavController(), an empty
    // SSID and a no-op cancel.
    WindowActuatorInputWiFiPasswordScreen()
}
