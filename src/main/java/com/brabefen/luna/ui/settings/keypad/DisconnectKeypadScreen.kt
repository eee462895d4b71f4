/*
 * Shows the keypad-disconnect information screen and turns the view model's results into spinners
 * and dialogs. The disconnect button calls disconnectKeypad, and each new viewState value runs
 * handleViewState through LaunchedEffect. That function routes Processing, Success and Failure
 * results to handlers that set local flags. Every show helper clears all flags before setting its
 * own, so the spinner and the dialogs never show together; hide helpers clear only their own flag.
 * Confirming the reset-code dialog starts keypad removal, and DisconnectKeypadComplete ends the
 * flow through onBackPressed.
 */
package com.brabefen.luna.ui.settings.keypad

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.brabefen.luna.ui.settings.keypad.components.BleConnectionFailedDialog
import com.brabefen.luna.ui.settings.keypad.viewmodel.DisconnectKeypadViewModel
import com.brabefen.luna.ui.settings.keypad.viewmodel.DisconnectKeypadViewModelFactory
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog

@Composable
fun DisconnectKeypadScreen(
    initialLockName: String = "",
    navController: NavController = rememberNavController(),
    onBackPressed: () -> Unit = {},
) {
    val context = LocalContext.current
    val title = stringResource(R.string.dcu_disconnect_title)
    val body = stringResource(R.string.dcu_disconnect)
    val disconnectButton = stringResource(R.string.dcu_disconnect_btn)

    // The factory passes initialLockName into the view model, which then publishes it through
    // lockName for the search message and the connection-failed dialog.
    val viewModel = hiltViewModel<DisconnectKeypadViewModel, DisconnectKeypadViewModelFactory> { factory ->
        factory.create(initialLockName)
    }

    val lockName = viewModel.lockName.collectAsState()
    val viewState = viewModel.viewState.collectAsState()

    // Alert handling flag
    val resetCode = remember { mutableStateOf("") }
    // processingMessage holds the spinner text and can change while the spinner is hidden, since
    // ConnectedToLock and GetResetCodeComplete update it without calling showSpinner.
    val processingMessage = remember { mutableStateOf("") }
    val showProgressSpinner = remember { mutableStateOf(false) }
    val disconnectKeypadFailed = remember { mutableStateOf(false) }
    val disconnectCodeShowing = remember { mutableStateOf(false) }
    val showConnectionFailed = remember { mutableStateOf(false) }

    // Each show helper calls this first, which keeps at most one of the four flags true at any
    // time.
    fun hideAllDialogs() {
        showProgressSpinner.value = false
        disconnectKeypadFailed.value = false
        disconnectCodeShowing.value = false
        showConnectionFailed.value = false
    }

    fun showSpinner() {
        hideAllDialogs()
        showProgressSpinner.value = true
    }

    fun showFailedDialog() {
        hideAllDialogs()
        disconnectKeypadFailed.value = true
    }

    fun showDisconnectedKeypadDialog() {
        hideAllDialogs()
        disconnectCodeShowing.value = true
    }

    fun showConnectionFailedDialog() {
        hideAllDialogs()
        showConnectionFailed.value = true
    }

    // These clear only their own flag, so closing one dialog never affects another.
    fun hideSpinner() {
        showProgressSpinner.value = false
    }

    fun hideFailedDialog() {
        disconnectKeypadFailed.value = false
    }

    fun hideDisconnectedKeypadDialog() {
        disconnectCodeShowing.value = false
    }

    fun hideConnectionFailedDialog() {
        showConnectionFailed.value = false
    }

    fun onNavigateBack() {
        navController.popBackStack()
    }

    fun onClickDisconnect() {
        viewModel.disconnectKeypad()
    }

    // Hides the reset-code dialog before starting removal; the RemovedKeypad state that follows
    // shows the spinner again with the deleting message.
    fun onClickKeypadBlinking() {
        hideDisconnectedKeypadDialog()
        viewModel.removeKeypadFromLock()
    }

    fun handleProcessing(processing: ViewModelResult.Processing<DisconnectKeypadViewModel.ViewState>) {
        // Only a progress of exactly 0.5 sets the search message and shows the spinner; any other
        // Processing value changes nothing on screen.
        if (processing.progress == 0.5f) {
            processingMessage.value = context.getString(R.string.keypad_searching, lockName.value)
            showSpinner()
        }
    }

    fun handleSuccess(success: ViewModelResult.Success<DisconnectKeypadViewModel.ViewState>) {
        when (success.value) {
            is DisconnectKeypadViewModel.ViewState.ConnectedToLock -> {
                processingMessage.value = context.getString(R.string.keypad_empty)
            }
            is DisconnectKeypadViewModel.ViewState.GetResetCodeComplete -> {
                processingMessage.value = context.getString(R.string.dcu_searching_for_reset_code)
            }
            is DisconnectKeypadViewModel.ViewState.DisconnectedKeypad -> {
                // The code is stored before the dialog flag is set, so the dialog reads the new
                // code when it first appears.
                resetCode.value = success.value.resetCode
                showDisconnectedKeypadDialog()
            }
            is DisconnectKeypadViewModel.ViewState.RemovedKeypad -> {
                processingMessage.value = context.getString(R.string.deleting_existing_keypad)
                showSpinner()
            }
            is DisconnectKeypadViewModel.ViewState.DisconnectKeypadComplete -> {
                // The spinner is cleared before leaving, so it does not stay up on the way out.
                hideSpinner()
                onBackPressed()
            }
        }
    }

    // Picks the dialog matching the failure's error code
    fun handleFailure(failure: ViewModelResult.Failure<*>) {
        // An error code of 0 opens the connection-failed dialog and 6 opens the failed dialog. Any
        // other code sets no flag, so whatever was showing, such as the spinner, stays on screen.
        when (failure.suplErrCode) {
            0 -> showConnectionFailedDialog()
            6 -> showFailedDialog()
        }
    }

    fun handleViewState() {
        when (viewState.value) {
            is ViewModelResult.Processing -> handleProcessing(
                viewState.value as ViewModelResult.Processing<DisconnectKeypadViewModel.ViewState>
            )
            is ViewModelResult.Success -> handleSuccess(
                viewState.value as ViewModelResult.Success<DisconnectKeypadViewModel.ViewState>
            )
            is ViewModelResult.Failure -> handleFailure(viewState.value as ViewModelResult.Failure)
        }
    }

    // The key is the collected value, so the effect runs again only when the state changes by
    // equality, and each distinct state is handled once.
    LaunchedEffect(viewState.value) {
        handleViewState()
    }

    SingleButtonInformationScreen(
        title = title,
        image = { modifier ->
            Image(
                painter = painterResource(R.drawable.ic_keypad),
                contentDescription = null,
                modifier = modifier,
            )
        },
        body = body,
        showBackIcon = true,
        primaryButtonText =  disconnectButton,
        onBackClick = ::onNavigateBack,
        onPrimaryButtonClick = ::onClickDisconnect,
    )

    if (showProgressSpinner.value) {
        PelneTroProgressSpinnerModal(message = processingMessage.value)
    }
    
    if (disconnectKeypadFailed.value) {
        FailedDialog(::hideFailedDialog)
    }

    // Its positive button calls disconnectKeypad again without closing the dialog. The dialog goes
    // away only when a later state calls a show helper, for example the spinner at progress 0.5.
    if (showConnectionFailed.value) {
        BleConnectionFailedDialog(
            keypadName = lockName.value,
            onDismiss = ::hideConnectionFailedDialog,
            onPositiveButton = ::onClickDisconnect,
        )
    }

    if (disconnectCodeShowing.value) {
        DisconnectedKeypadDialog(resetCode.value, ::onClickKeypadBlinking)
    }
}

/**
 * Shows the reset code inside a formatted string resource. Its only button calls dismiss, which
 * this screen uses both to close the dialog and to start keypad removal.
 */
@Composable
fun DisconnectedKeypadDialog(
    resetCode: String,
    dismiss: () -> Unit,
) {
    PelneTroAlertDialog(
        title = stringResource(id = R.string.dsk_button),
        text = stringResource(id = R.string.dcu_reset_code, resetCode),
        confirmText = stringResource(id = R.string.ok),
        onConfirm = dismiss
    )
}

/**
 * The try-again button only calls dismiss; this screen passes hideFailedDialog, so pressing it
 * closes the dialog and starts no new attempt.
 */
@Composable
fun FailedDialog(
    dismiss: () -> Unit,
) {
    PelneTroAlertDialog(
        title = stringResource(R.string.dcu_keypad_failed),
        text = stringResource(R.string.keypad_failed),
        confirmText = stringResource(id = R.string.try_again),
        onConfirm = dismiss
    )
}
