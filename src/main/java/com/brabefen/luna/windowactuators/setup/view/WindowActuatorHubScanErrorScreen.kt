/*
 * Shows an error screen after a hub scan fails, with its message chosen by the scan error type.
 * The screen also watches the view model's state and forwards any web page intent to onIntent. One
 * remembered Boolean controls a confirm dialog: the cancel action opens it, and the helper
 * functions below read and set it. Choosing continue in the dialog closes it and then calls
 * onDismiss, while the retry button calls onDismiss directly.
 */
package com.brabefen.luna.windowactuators.setup.view

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.setup.ScanErrorType
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("WindowActuatorHubScanErrorScreen")

@Composable
fun WindowActuatorHubScanErrorScreen(
    model: WindowActuatorSetupHubViewModel = viewModel(),
    controller: NavController = rememberNavController(),
    type: ScanErrorType = ScanErrorType.NO_FOUND,
    onDismiss: () -> Unit = {},
    onIntent: (intent: Intent) -> Unit = { ignoreIntent(it) }
) {
    // Remembered across recompositions so the dialog's open state survives them; it starts hidden.
    val showRerunDialog = remember { mutableStateOf(false) }
    BackHandler {
        // Do nothing
    }

    val viewState = model.viewState.collectAsState()
    val result = viewState.value
    // Keyed on result, so the effect runs again only when the model emits a different state, not
    // on every recomposition.
    LaunchedEffect(result) {
        when (val newState = viewState.value) {
            is ViewModelResult.Processing -> logger.debug("Processing")
            is ViewModelResult.Failure -> logger.error("view model fail ${newState.error}")
            is ViewModelResult.Success -> handleViewState(onIntent, model, newState.value)
        }
    }

    ErrorScreen(
        errorMessage = if (type == ScanErrorType.NO_FOUND) {
            stringResource(R.string.window_actuators_null_message_error_without_hub)
        } else if (type == ScanErrorType.WIFI_DISABLED) {
            stringResource(R.string.wifi_is_turned_off_no_internet_connection)
        } else {
            throw NoWhenBranchMatchedException()
        },
        message = stringResource(R.string.window_actuators_null_subtitle_text),
        retryText = stringResource(R.string.window_actuators_null_quit_text),
        secondaryButtonText = stringResource(R.string.reboot_hub_dialog_negative_text),
        onCancel = { showHelpDialog(showRerunDialog) },
        onSecondaryButtonClick = { openHelp(model) },
        onRetry = onDismiss,
        showActionButton = true,
        showSecondaryButton = true
    )

    // Reading the state here means that any change from the helpers recomposes this block and
    // shows or removes the dialog.
    if (isDialogVisible(showRerunDialog)) {
        PelneTroAlertDialog(
            text = stringResource(R.string.window_actuators_hub_setup_message_body),
            titleText = stringResource(R.string.window_actuators_hub_setup_message_title),
            positiveText = stringResource(R.string.continue_text),
            negativeText = stringResource(R.string.cancel_text),
            onRightClick = { confirmDialog(onDismiss, showRerunDialog) },
            onLeftClick = { hideDialog(showRerunDialog) }
        )
    }
}

/**
 * Only WebPageIntent leads to action, with the intent handed to onIntent and then the model reset;
 * every other state is only logged.
 */
private fun handleViewState(onIntent: (Intent) -> Unit, model: WindowActuatorSetupHubViewModel, viewState: WindowActuatorSetupHubViewModel.ViewState) {
    when (viewState) {
        is WindowActuatorSetupHubViewModel.ViewState.WebPageIntent -> {
            onIntent(viewState.intent)
            model.reset()
        }
        else -> logger.debug("Types that do not need to be processed")
    }
}

fun isDialogVisible(showDialog: MutableState<Boolean>): Boolean = showDialog.value

fun showHelpDialog(showDialog: MutableState<Boolean>) = setDialogVisible(showDialog, true)

fun hideDialog(showDialog: MutableState<Boolean>) = setDialogVisible(showDialog, false)

fun confirmDialog(onRetry: () -> Unit, showDialog: MutableState<Boolean>) {
    // The dialog is hidden before onRetry runs, so the state is already false whatever onRetry
    // does next.
    setDialogVisible(showDialog, false)
    onRetry()
}

/**
 * The single writer of the dialog flag, shared by showHelpDialog, hideDialog and confirmDialog.
 */
fun setDialogVisible(showDialog: MutableState<Boolean>, visible: Boolean) {
    showDialog.value = visible
}

fun openHelp(model: WindowActuatorSetupHubViewModel) {
    model.getHelpIntent()
}

/**
 * Ignore the given intent
 */
fun ignoreIntent(intent: Intent): Unit = Unit
