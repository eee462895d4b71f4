/*
 * Runs the hub-check step of a multi-device window actuator setup. On entry it asks the shared
 * view model to check for hubs, then watches the view model's state and moves to the next setup
 * route based on how many hubs were found. A failure sets a local error flag that enables the
 * error screen's primary button, which can start the check again once per showing. The secondary
 * button opens a quit confirmation that ends the activity through the caller's callback. Leaving
 * the composition calls reset on the view model.
 */
package com.brabefen.luna.windowactuators.setup.view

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
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.utils.navigateWithPopUp
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupMultiDeviceViewModel
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The logger is named by a fixed string because the screen is a top-level function with no class
 * to name it by.
 */
private val logger: Logger = LoggerFactory.getLogger("WASetupMultiHubCheckScreen")

@Composable
fun WASetupMultiHubCheckScreen(
    activityViewModel: WindowActuatorSetupMultiDeviceViewModel,
    controller: NavController = rememberNavController(),
    onFinishActivity: () -> Unit,
) {
    // collectAsState turns the view model's state into Compose state, so each new value recomposes
    // the screen and restarts the effect keyed on it below.
    val viewState by activityViewModel.viewState.collectAsState()
    var isError by remember { mutableStateOf(false) }
    // Set by the error screen's onShown and cleared after one retry, so a retry runs at most once
    // per showing.
    var isPendingRetry by remember { mutableStateOf(false) }
    var showQuitDialog by remember { mutableStateOf(false) }

    // Back presses are only logged, so system back does not leave this step; the way out is the
    // quit dialog.
    BackHandler {
        logger.debug("back handler at WASetupMultiHubCheckScreen")
    }


    ProgressScreen(
        stringResource(R.string.window_actuator_setup_guide_connect_hub_progress_message),
        stringResource(2132087995),
        false
    )

    ErrorScreen(
        title = stringResource(2132084353),
        message = stringResource(R.string.flo_error_detect_init_device_error_message),
        showPrimaryButton = isError,
        showSecondaryButton = true,
        isLoading = false,
        buttonText = stringResource(R.string.input_code_alert_button_confirm),
        onSecondaryButtonClick = {
            showQuitDialog = true
        },
        onPrimaryButtonClick = {
            if (isPendingRetry) {
                logger.debug("isPendingOnErrorRetry")
                // The check runs only when onShown has armed the flag, and the flag is cleared
                // right after, so repeated taps start just one new check.
                activityViewModel.checkingForHubs()
                isPendingRetry = false
            }
        },
        onShown = {
            isPendingRetry = true
            isError = false
        }
    )

    if (showQuitDialog) {
        // Quitting closes the dialog and clears the error flag before handing control to
        // onFinishActivity.
        QuitConfirmationAlertDialog.Compose(
            type = QuitConfirmationAlertDialog.Type.QuitDeviceRegistration,
            onCancel = {
                showQuitDialog = false
            },
            onQuit = {
                showQuitDialog = false
                isError = false
                onFinishActivity()
            }
        )
    }


    // Check for hub at start
    LaunchedEffect(key1 = Unit) {
        // Keyed on Unit, so the check starts once when the screen enters composition, not on each
        // recomposition.
        activityViewModel.checkingForHubs()
    }

    // Observe result
    LaunchedEffect(key1 = viewState) {
        // Keyed on the state value, so this re-runs only when viewState changes to an unequal
        // value.
        when (val viewModelResult = viewState) {
            is ViewModelResult.Success -> {
                when (val viewData = viewModelResult.value) {
                    is WindowActuatorSetupMultiDeviceViewModel.ViewState.SelectionNoHub -> {
                        // No hub goes to GUIDE_HUB_SETUP, one hub to MULTI_DEVICE_INTRO, and
                        // several to CHOOSE_HUB. Each call passes this screen's route as the
                        // second argument.
                        controller.navigateWithPopUp("GUIDE_HUB_SETUP", "MULTI_DEVICE_HUB_CHECK")
                    }
                    is WindowActuatorSetupMultiDeviceViewModel.ViewState.SelectionOneHub -> {
                        controller.navigateWithPopUp("MULTI_DEVICE_INTRO", "MULTI_DEVICE_HUB_CHECK")
                    }
                    is WindowActuatorSetupMultiDeviceViewModel.ViewState.SelectionMultipleHubs -> {
                        controller.navigateWithPopUp("CHOOSE_HUB", "MULTI_DEVICE_HUB_CHECK")
                    }
                    else -> {
                        // Any other success payload is only logged, and the screen stays where it
                        // is.
                        logger.warn("viewState success with no data in WASetupMultiHubCheckScreen")
                    }
                }
            }
            is ViewModelResult.Failure -> {
                logger.error("view model fail ${viewModelResult.error}")
                // Setting the flag shows the primary retry button on the error screen.
                isError = true
            }
            is ViewModelResult.Processing -> {
                // Only the "check_for_hub" tag is expected here. Any other tag is logged as a
                // warning and otherwise ignored.
                when (viewModelResult.tag) {
                    "check_for_hub" -> logger.debug("Processing checking for hub")
                    else -> logger.warn("viewState processing with no tag in WASetupMultiHubCheckScreen")
                }
            }
        }
    }

    DisposableEffect(key1 = Unit) {
        onDispose {
            logger.warn("WASetupMultiHubCheckScreen leave composition")
            // This runs on every exit from composition, including after the navigations above.
            activityViewModel.reset()
        }
    }
}

@Preview
@Composable
fun WASetupMultiHubCheckScreenPreview() {
    // The preview gets the view model through viewModel(), with a fresh nav controller and a no-op
    // finish callback.
    val viewModel: WindowActuatorSetupMultiDeviceViewModel = viewModel()
    val navController: NavHostController = rememberNavController()
    WASetupMultiHubCheckScreen(
        viewModel,
        navController,
        { }
    )
}
