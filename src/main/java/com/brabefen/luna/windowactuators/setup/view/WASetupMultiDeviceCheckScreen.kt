/*
 * Runs the device-scan step of a multi-device window actuator setup. On entering composition it
 * asks the view model to prepare a device check, then reacts to each new view state by starting
 * the scan, routing to a device-list or no-device route, or raising a retryable error screen.
 * Three remembered boolean states (quit dialog, error visibility, a pending return to the intro)
 * are handed to small top-level helpers that flip them. The error screen's shown callback clears
 * the error flag and arms the pending return, so one back click from it pops to the intro. Leaving
 * composition resets the view model.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController

import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.setup.RegisterDeviceError
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupMultiDeviceViewModel

import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("WASetupMultiDeviceCheckScreen")

@Composable
internal fun WASetupMultiDeviceCheckScreen(
    activityViewModel: WindowActuatorSetupMultiDeviceViewModel,
    controller: NavController = rememberNavController(),
    onFinishActivity: () -> Unit
) {
    // Each new value collected here restarts the state-handling effect below.
    val viewState by activityViewModel.viewState.collectAsState()
    val quitDialogShown = remember { mutableStateOf(false) }
    val errorShown = remember { mutableStateOf(false) }
    val errorRetry = remember { mutableStateOf(false) }

    // Back presses are only logged here; leaving the setup goes through the quit dialog.
    BackHandler { onBackHandled() }
    // The progress screen's back button never leaves directly; it only raises the quit dialog
    // flag.
    WASetupMultiDeviceCheckContent {
        onProgressDismiss(quitDialogShown)
    }

    // Keyed on Unit, so prepare runs once per entry into composition, not on recomposition; the
    // error screen's retry button calls it again.
    LaunchedEffect(Unit) {
        activityViewModel.prepareForDeviceCheck()
    }

    // Keyed on viewState: a new value cancels any running block and re-runs the branching, while a
    // value equal to the previous one does not restart it.
    LaunchedEffect(viewState) {
        when (val result = viewState) {
            is ViewModelResult.Success -> {
                handleSuccess(activityViewModel, controller, result)
            }

            is ViewModelResult.Failure -> {
                handleFailure(controller, errorShown, result)
            }

            is ViewModelResult.Processing -> {
                logProcessing(result)
            }
        }
    }

    // Visibility follows errorShown; onShown clears that flag at once and arms errorRetry, which
    // gates the back click.
    ErrorScreen(
        title = stringResource(id = R.string.window_actuator_reg_error_title),
        message = stringResource(id = R.string.window_actuator_reg_error_message),
        isVisible = isErrorShown(errorShown),
        showPrimaryButton = true,
        buttonText = stringResource(id = R.string.button_retry),
        onPrimaryButtonClick = { activityViewModel.prepareForDeviceCheck() },
        onBackClick = { onBackToIntro(controller, errorRetry) },
        onShown = { onErrorShow(errorRetry, errorShown) }
    )

    if (isQuitDialogShown(quitDialogShown)) {
        QuitConfirmationAlertDialog.Compose(
            type = QuitConfirmationAlertDialog.Type.QuitDeviceRegistration,
            onCancel = {
                onQuitDismiss(quitDialogShown)
            },
            onQuit = {
                onQuitConfirmed(onFinishActivity, quitDialogShown, errorShown)
            }
        )
    }

    // Runs when this screen leaves composition, for example after navigating to another route, and
    // calls the view model's reset.
    DisposableEffect(Unit) {
        onDispose {
            logger.warn(("WASetupMultiDeviceCheckScreen leave composition"))
            activityViewModel.reset()
        }
    }
}

fun onBackHandled() {
    logger.debug("back handler at WASetupMultiDeviceCheckScreen")
}

/**
 * Only a RegisterDeviceError.OtherError cause shows the retry error screen; any other cause,
 * including null, sends the user to the no-device route.
 */
fun handleFailure(
    controller: NavController,
    errorShown: MutableState<Boolean>,
    result: ViewModelResult.Failure<*>
) {
    logger.error("view model fail ${result.error}")
    if (result.cause is RegisterDeviceError.OtherError) {
        setErrorShown(errorShown, true)
    } else {
        controller.navigate("MULTI_DEVICE_NO_DEVICE")
    }
}

fun handleSuccess(
    activityViewModel: WindowActuatorSetupMultiDeviceViewModel,
    controller: NavController,
    result: ViewModelResult.Success<WindowActuatorSetupMultiDeviceViewModel.ViewState>
) {
    // PrepareDeviceCheckDone chains straight into the scan. A SelectionDeviceList is routed by
    // size: an empty list goes to MULTI_DEVICE_NO_DEVICE, one or more devices to CHOOSE_DEVICE.
    // Any other success value is only logged.
    when (val value = result.value) {
        is WindowActuatorSetupMultiDeviceViewModel.ViewState.PrepareDeviceCheckDone -> {
            activityViewModel.checkingForDevices()
        }
        is WindowActuatorSetupMultiDeviceViewModel.ViewState.SelectionDeviceList -> {
            if (value.list.isEmpty()) {
                controller.navigate("MULTI_DEVICE_NO_DEVICE")
            } else {
                controller.navigate("CHOOSE_DEVICE")
            }
        }
        else -> {
            logger.warn("viewState success with no data in WASetupMultiDeviceCheckScreen")
        }
    }
}

fun logProcessing(result: ViewModelResult.Processing<WindowActuatorSetupMultiDeviceViewModel.ViewState>) {
    // Tags are matched against two literal strings; any other tag falls through to the warning
    // branch.
    when (result.tag) {
        "check_for_device" -> {
            logger.debug("Processing checking for devices")
        }
        "prepare_device_check" -> {
            logger.debug("Prepare device check for devices")
        }
        else -> {
            logger.warn("viewState processing with no tag in WASetupMultiDeviceCheckScreen")
        }
    }
}

/**
 * Arms the one-time return to the intro and lowers the error flag, so the same failure state does
 * not keep requesting the screen.
 */
fun onErrorShow(errorRetry: MutableState<Boolean>, errorShown: MutableState<Boolean>) {
    setNavigatePending(errorRetry, true)
    setErrorShown(errorShown, false)
}

@Composable
fun WASetupMultiDeviceCheckContent(
    onQuitSetup: () -> Unit
) {
    ProgressScreen(
        title = stringResource(id = R.string.scan_for_device),
        description = stringResource(id = R.string.scan_for_device_description),
        showBackButton = true,
        onBack = onQuitSetup
    )
}

fun onQuitDismiss(quitDialogShown: MutableState<Boolean>) {
    setFlag(quitDialogShown, false)
}

/**
 * Both flags are cleared before the finish callback runs.
 */
fun onQuitConfirmed(
    onFinishActivity: () -> Unit,
    quitDialogShown: MutableState<Boolean>,
    errorShown: MutableState<Boolean>
) {
    setFlag(quitDialogShown, false)
    setErrorShown(errorShown, false)
    onFinishActivity()
}

fun onProgressDismiss(showDialog: MutableState<Boolean>) {
    setFlag(showDialog, true)
}

/**
 * Pops back to MULTI_DEVICE_INTRO, leaving that route on the stack (inclusive = false). It acts
 * only while the return is armed and disarms it afterwards, so a second back click does nothing.
 */
fun onBackToIntro(controller: NavController, errorRetry: MutableState<Boolean>) {
    if (isNavigatePending(errorRetry)) {
        controller.popBackStack(
            route = "MULTI_DEVICE_INTRO",
            inclusive = false
        )
        setNavigatePending(errorRetry, false)
    }
}

/**
 * This and the helpers below only read or assign the state passed in; which flag they touch
 * depends solely on the caller.
 */
private fun setNavigatePending(isDialogShown: MutableState<Boolean>, isShow: Boolean) {
    isDialogShown.value = isShow
}

private fun isNavigatePending(isDialogShown: MutableState<Boolean>): Boolean {
    return isDialogShown.value
}

private fun setErrorShown(isDialogShown: MutableState<Boolean>, isShow: Boolean) {
    isDialogShown.value = isShow
}

private fun isQuitDialogShown(quitDialogShown: MutableState<Boolean>) = quitDialogShown.value

private fun setFlag(targetFlag: MutableState<Boolean>, isShow: Boolean) {
    targetFlag.value = isShow
}

private fun isErrorShown(errorShown: MutableState<Boolean>) = errorShown.value
