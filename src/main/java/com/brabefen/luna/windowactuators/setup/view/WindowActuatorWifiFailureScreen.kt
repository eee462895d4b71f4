/*
 * Shows the shared Wi-Fi setup failure screen for window actuator setup and reacts to the setup
 * hub view model's state. Try again pops the back stack, and get help calls getHelpIntent on the
 * view model. A LaunchedEffect watches the collected state, logs Processing and Failure, and
 * passes each Success value to handleViewState. handleViewState forwards a WebPageIntent state's
 * intent to onIntent and then calls reset on the view model.
 */
package com.brabefen.luna.windowactuators.setup.view

import android.content.Intent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController

import com.brabefen.luna.ui.common.universal.setup.WiFiSetupFailureScreen
import com.brabefen.luna.ui.common.universal.setup.WifiFailureType
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel

import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("WindowActuatorWifiFailureScreen")

@Composable
fun WindowActuatorWifiFailureScreen(
    activityViewModel: WindowActuatorSetupHubViewModel,
    controller: NavController = rememberNavController(),
    failureType: WifiFailureType,
    onUserQuitWifiSetup: () -> Unit,
    onIntent: (Intent) -> Unit = { }
) {
    val viewModel = activityViewModel

    val viewState by viewModel.viewState.collectAsState()
    val viewStateResult = viewState
    // The effect restarts only when the collected state value changes. A new value that equals the
    // previous one does not start it again.
    LaunchedEffect(viewStateResult) {
        when (val result = viewState) {
            is ViewModelResult.Processing -> {
                logger.debug("Processing")
            }
            is ViewModelResult.Success -> handleViewState(onIntent, viewModel, result.value)
            is ViewModelResult.Failure -> logger.error("view model fail ${result.error}")
        }
    }

    // The retry dialog is always shown. Quitting is left to the caller's onUserQuitWifiSetup.
    WiFiSetupFailureScreen(failureType, onTryAgain = {
        controller.popBackStack()
    }, onGetHelp = {
        viewModel.getHelpIntent()
    }, showRetryDialog = true, onUserQuitAction = onUserQuitWifiSetup)
}

private fun handleViewState(
    onIntent: (Intent) -> Unit,
    model: WindowActuatorSetupHubViewModel,
    state: WindowActuatorSetupHubViewModel.ViewState
) {
    // Only WebPageIntent is acted on. Every other view state is logged at debug level and ignored.
    when (state) {
        is WindowActuatorSetupHubViewModel.ViewState.WebPageIntent -> {
            onIntent.invoke(state.intent)
            model.reset()
        }
        else -> logger.debug("Types that do not need to be processed")
    }
}
