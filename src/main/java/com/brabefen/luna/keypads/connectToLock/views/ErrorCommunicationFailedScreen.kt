/*
 * Shows the error step when keypad-to-lock communication fails, while reacting to the view model's
 * state. Each time viewState becomes a Success holding DeleteKeypadSuccessful,
 * onDeletionSuccessful runs. The top back action either disconnects and re-registers the keypad or
 * calls onNavigateBack. The primary button calls onQuit.
 */
package com.brabefen.luna.keypads.connectToLock.views

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.keypads.connectToLock.viewModels.KeypadConnectToLockViewModel
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.setup.reskin.SerialNumberCollectorUtil
import com.brabefen.luna.utils.viewmodel.ViewModelResult

@Composable
fun ErrorCommunicationFailedScreen(
    @StringRes messageId: Int,
    onQuit: () -> Unit,
    onDeletionSuccessful: () -> Unit,
    onNavigateBack: () -> Unit,
    viewModel: KeypadConnectToLockViewModel
) {

  val viewState = viewModel.viewState.observeAsState()
  // Keyed on the state value, so the check reruns once per new state rather than on every
  // recomposition.
  LaunchedEffect(key1 = viewState.value) {
    if (viewState.value is ViewModelResult.Success) {
      invokeIfDeleted(
          onDeletionSuccessful,
          (viewState.value as ViewModelResult.Success<KeypadConnectToLockViewModel.ViewState>).value
      )
    }
  }

  ErrorScreen(
      onBackClick = { disconnectOrQuit(viewModel, onNavigateBack) },
      errorTitle = stringResource(R.string.genericErrorTitle),
      errorMessage = stringResource(messageId),
      retryButtonText = stringResource(R.string.tryAgainButton),
      showPrimaryButton = true,
      onPrimaryButtonClick = onQuit
  )

  // Consumes system back presses, so the screen is left only through its buttons.
  BackHandler {
    // do nothing
  }
}

private fun invokeIfDeleted(
    onDeletionSuccessful: () -> Unit,
    viewState: KeypadConnectToLockViewModel.ViewState?
) {
  if (viewState is KeypadConnectToLockViewModel.ViewState.DeleteKeypadSuccessful) {
    onDeletionSuccessful()
  }
}

private fun disconnectOrQuit(viewModel: KeypadConnectToLockViewModel, onQuit: () -> Unit) {
  val keypadID = viewModel.keypadID
  // Only a non-null ID that the util accepts leads to disconnecting and registering again without
  // deletion; any other ID navigates back.
  if (keypadID != null && SerialNumberCollectorUtil.isPandoraKeypad(keypadID)) {
    viewModel.disconnectKeypadToLock(viewModel.keypadID!!)
    viewModel.registerDeviceAgainWithoutDeletion()
  } else {
    onQuit()
  }
}
