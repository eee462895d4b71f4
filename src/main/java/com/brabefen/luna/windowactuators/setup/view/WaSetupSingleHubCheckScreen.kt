/*
 * Shows a progress screen while asking the shared setup view model to look for hubs, then routes
 * on the view model's result. The view model's `viewState` flow is collected here, and a keyed
 * effect reacts to each new value: Success navigates by hub count, and Failure raises an error
 * screen. Two local flags, `failureShown` and `pendingOnErrorRetry`, link the error screen's retry
 * button to a fresh hub check. The check only reruns after the error screen has hidden. Leaving
 * composition calls the view model's `reset`.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.activity.compose.BackHandler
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
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.utils.navigateWithPopUp
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupSingleDeviceViewModel
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("WaSetupSingleHubCheckScreen")

@Composable
fun WaSetupSingleHubCheckScreen(
        activityViewModel: WindowActuatorSetupSingleDeviceViewModel,
        navController: NavController = rememberNavController(),
        onFinishActivity: () -> Unit
) {
    // Each new value of this collected state restarts the `LaunchedEffect` keyed on it below, so
    // routing runs once per distinct state.
    val checkHubViewState = activityViewModel.viewState.collectAsState()
    // Drives the error screen's visibility: it is set on Failure and cleared by retry or by
    // quitting.
    val failureShown = remember { mutableStateOf(false) }
    // Marks that the error screen is being hidden because of retry, so that `onHidden` reruns the
    // check only in that case and not after a quit.
    val pendingOnErrorRetry = remember { mutableStateOf(false) }
    var isQuitDialogVisible by remember { mutableStateOf(false) }

    // Back presses are consumed and only logged, so system back does nothing here; the user leaves
    // only through the close button and the quit dialog.
    BackHandler {
        logger.debug("back handler at WaSetupSingleHubCheckScreen")
    }

    ProgressScreen(
            title = stringResource(R.string.signin_title),
            description = stringResource(R.string.wa_setup_single_device_step1_caption),
            showImage = false,
    )

    ErrorScreen(
            title = stringResource(R.string.device_setup_error_title),
            description = stringResource(R.string.device_setup_error_description),
            showClose = true,
            isVisible = failureShown.value,
            showRetryButton = true,
            showTertiaryButton = false,
            showSecondaryButton = false,
            secondaryButtonText = stringResource(R.string.quit_setting_up),
            onClose = { isQuitDialogVisible = true },
            onHidden = {
                // Retry only once the error screen was left through the retry action
                if (pendingOnErrorRetry.value) {
                    logger.debug("isPendingOnErrorRetry")
                    activityViewModel.checkingForHubs()
                    // Cleared after the call so that a later hide of the error screen does not
                    // start a second check.
                    pendingOnErrorRetry.value = false
                }
            },
            onRetry = {
                pendingOnErrorRetry.value = true
                failureShown.value = false
            }
    )

    if (isQuitDialogVisible) {
        QuitConfirmationAlertDialog.Compose(
                type = QuitConfirmationAlertDialog.Type.QuitDeviceRegistration,
                onCancel = { isQuitDialogVisible = false },
                onQuit = {
                    isQuitDialogVisible = false
                    failureShown.value = false
                    onFinishActivity()
                }
        )
    }

    // Keyed on `Unit`, so the first hub check starts once when the screen enters composition and
    // is not repeated on recomposition.
    LaunchedEffect(Unit) { activityViewModel.checkingForHubs() }
    LaunchedEffect(checkHubViewState.value) {
        when (val viewModelResult = checkHubViewState.value) {
            is ViewModelResult.Processing -> {
                // Only the `check_for_hub` tag is expected; any other processing tag is logged as
                // a warning and otherwise ignored.
                when (viewModelResult.tag) {
                    "check_for_hub" -> logger.debug("Processing checking for hub")
                    else ->
                            logger.warn(
                                    "viewState processing with no tag in WaSetupSingleHubCheckScreen"
                                )
                }
            }
            is ViewModelResult.Success -> {
                // Chooses the next route by hub count: no hub goes to `GUIDE_HUB_SETUP`, exactly
                // one goes to `SINGLE_DEVICE_INTRO`, and several go to `CHOOSE_HUB`. Each call
                // passes `SINGLE_DEVICE_HUB_CHECK` as the second argument.
                when (viewModelResult.value) {
                    is WindowActuatorSetupSingleDeviceViewModel.ViewState.SelectionNoHub -> {
                        navController.navigateWithPopUp("GUIDE_HUB_SETUP",
                                "SINGLE_DEVICE_HUB_CHECK"
                        )
                    }
                    is WindowActuatorSetupSingleDeviceViewModel.ViewState.SelectionOneHub -> {
                        navController.navigateWithPopUp("SINGLE_DEVICE_INTRO",
                                "SINGLE_DEVICE_HUB_CHECK"
                        )
                    }
                    is WindowActuatorSetupSingleDeviceViewModel.ViewState.SelectionMultipleHubs -> {
                        navController.navigateWithPopUp("CHOOSE_HUB",
                                "SINGLE_DEVICE_HUB_CHECK"
                        )
                    }
                    else ->
                            logger.warn(
                                    "viewState success with no data in WaSetupSingleHubCheckScreen"
                            )
                }
            }
            is ViewModelResult.Failure -> {
                logger.error("view model fail ${viewModelResult.error}")
                // Shows the error screen; its retry button then leads back to `checkingForHubs`
                // through `onHidden`.
                failureShown.value = true
            }
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            logger.warn("WaSetupSingleHubCheckScreen leave composition")
            // Runs whenever the screen leaves composition, including after a successful navigation
            // away, so the shared view model's state is reset each time.
            activityViewModel.reset()
        }
    }
}

@Composable
@Preview
fun WaSetupSingleHubCheckScreenPreview() {
    // The preview gets its view model from the default `viewModel()` factory and uses an empty
    // finish callback.
    val viewModel = viewModel<WindowActuatorSetupSingleDeviceViewModel>()
    val navController = rememberNavController()
    WaSetupSingleHubCheckScreen(viewModel, navController) {}
}
