package com.brabefen.luna.keypads.connectToLock.views

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.keypads.connectToLock.viewModels.KeypadConnectToLockViewModel
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.theme.MainTheme

@Composable
fun ErrorConnectToLockScreen(
    viewModel: KeypadConnectToLockViewModel,
    onPrimaryButtonClick: () -> Unit,
    onTertiaryButtonClick: () -> Unit,
    onQuit: () -> Unit
) {
    val isLoading = remember { mutableStateOf(false) }
    val deviceSerial = viewModel.keypad.serial
    // This flag picks the description and primary label, shows the close button, and sets whether
    // the screen is clickable.
    val isMercuryKeypad = SerialNumberCollectorUtil.isMercuryKeypad(deviceSerial)
    val viewState = viewModel.viewState.observeAsState()

    if (isLoading.value) {
        PelneTroProgressSpinner(
            modifier = Modifier.padding(bottom = MainTheme.dimens.spacing20),
            loadingText = stringResource(id = R.string.connecting)
        )
    }

    val currentViewState = viewState.value
    LaunchedEffect(currentViewState) {
        when (val viewState = currentViewState) {
            is ViewModelResult.Success -> {
                // For non-Mercury keypads with a keypadID, the primary callback runs only once the view
                // model reports the keypad deleted, not when the button is tapped.
                if (isLoading.value &&
                    viewState.value is KeypadConnectToLockViewModel.ViewState.DeleteKeypadSuccessful
                ) {
                    isLoading.value = false
                    onPrimaryButtonClick.invoke()
                }
            }

            // A failed disconnect hides the spinner, so the button can be tapped again.
            is ViewModelResult.Failure -> isLoading.value = false

            else -> {}
        }
    }

    val title = stringResource(id = R.string.error_title)
    val description = if (isMercuryKeypad) {
        stringResource(id = R.string.error_message_retry)
    } else {
        stringResource(id = R.string.error_message)
    }
    val primaryButton =
        if (isMercuryKeypad) stringResource(id = R.string.error_primary_button_try_connect)
        else stringResource(id = R.string.general_exit_setup)
    val tertiaryButton = stringResource(id = R.string.text_button_more_info)

    ErrorScreen(
        title = title,
        description = description,
        primaryButtonText = primaryButton,
        tertiaryButtonText = tertiaryButton,
        onPrimaryButtonClick = {
            if (isMercuryKeypad) {
                // Proceed with connection
                viewModel.continueToAddKeypadToLock()
                // Mercury keypads move on straight away, right after the view model is told to
                // continue.
                onPrimaryButtonClick()
            } else {
                // Shows the spinner while the disconnect is pending. When keypadID is null, there is
                // nothing to disconnect, so the primary callback runs at once.
                val keypadID = viewModel.keypadID
                if (keypadID == null) {
                    onPrimaryButtonClick()
                } else {
                    isLoading.value = true
                    viewModel.disconnectKeypadToLock(keypadID)
                }
            }
        },
        onTertiaryButton = onTertiaryButtonClick,
        onClose = onQuit,
        showCloseButton = isMercuryKeypad,
        showSecondaryButton = false
    )

    // Back presses do nothing on this screen
    BackHandler {}
}
