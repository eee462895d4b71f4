/*
 * Shows the failure screen for registering a single window actuator. It offers a retry, a help
 * link, and a back action that asks for confirmation before quitting. On entry it asks the view
 * model to stop searching, then watches the view model's state. A successful WebPageIntent state
 * is passed to the caller and the view model is reset, while failures and processing are only
 * logged. The quit dialog's visibility is a remembered boolean, read and written through the two
 * extensions at the end.
 */
package com.brabefen.luna.windowactuators.setup.view

import android.content.Intent
import androidx.compose.runtime.Composable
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
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupSingleDeviceViewModel
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("WaSetupSingleRegisterFailureScreen")

@Composable
fun WaSetupSingleRegisterFailureScreen(
    activityViewModel: WindowActuatorSetupSingleDeviceViewModel,
    controller: NavController? = rememberNavController(),
    onTryAgain: () -> Unit,
    onFinishActivity: () -> Unit,
    onWebPageIntent: (intent: Intent) -> Unit = {},
) {
    // Remembered, so the dialog's visibility survives recomposition; it starts hidden.
    val showQuitDialog = remember { mutableStateOf(false) }

    fun hideQuitDialog() = showQuitDialog.setQuitDialogVisible( false)

    // Hides the dialog first, then hands control to the caller to finish the activity.
    fun confirmQuit() {
        hideQuitDialog()
        onFinishActivity()
    }
    // Stop scanning
    LaunchedEffect(Unit) {
        // The Unit key makes this run once when the screen enters composition, not on every
        // recomposition.
        activityViewModel.sendSearchOff()
    }

    val uiState by activityViewModel.viewState.collectAsState()


    // Keyed on the collected state, so it runs again each time the view model emits a new value.
    LaunchedEffect(uiState) {
        when (val result = uiState) {
            is ViewModelResult.Success -> {
                val resultValue = result.value
                handleViewState(onWebPageIntent, activityViewModel, resultValue)
            }
            is ViewModelResult.Failure -> {
                logger.error("view model fail ${result.error}")
            }
            is ViewModelResult.Processing -> {
                logger.debug("Processing")
            }
        }
    }

    // The secondary button only asks the view model for the help intent; the intent reaches the
    // caller later through the state handling above.
    ErrorScreen(
        title = stringResource(R.string.setup_device_something_went_wrong),
        message = stringResource(R.string.setup_failed_to_register_device),
        showBackButton = true,
        showCloseIcon = false,
        showSecondaryButton = true,
        primaryButtonText = stringResource(R.string.tryAgain),
        secondaryButtonText = stringResource(R.string.setup_learn_more_failed_to_register_device),
        onPrimaryButtonClick = onTryAgain,
        onBackClick = { showQuitDialog.setQuitDialogVisible(true) },
        onSecondaryButtonClick = {
            activityViewModel.getHelpIntent()
        }
    )

    // The dialog is composed only while the flag is true; cancel clears the flag, and quit clears
    // it and finishes.
    if (showQuitDialog.isQuitDialogVisible()) {
        QuitConfirmationAlertDialog.Compose(
            type = QuitConfirmationAlertDialog.Type.QuitDeviceRegistration,
            onCancel = { showQuitDialog.setQuitDialogVisible(false) },
            onQuit = { confirmQuit() }
        )
    }
}

/**
 * Only WebPageIntent leads to an action: the intent is forwarded, then the view model is reset;
 * all other success states are just logged.
 */
private fun handleViewState(
    onWebPageIntent: (intent: Intent) -> Unit,
    model: WindowActuatorSetupSingleDeviceViewModel,
    result: WindowActuatorSetupSingleDeviceViewModel.ViewState
) {
    when (result) {
        is WindowActuatorSetupSingleDeviceViewModel.ViewState.WebPageIntent -> {
            onWebPageIntent(result.intent)
            model.reset()
        }
        else -> logger.debug("Types that do not need to be processed")
    }
}

private fun MutableState<Boolean>.isQuitDialogVisible() : Boolean = value
private fun MutableState<Boolean>.setQuitDialogVisible(visible: Boolean) { value = visible }
