package com.brabefen.luna.ui.setup.lock.ota

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen

/**
 * The lock's update failed: the error's message, try again, finish later and get help; an unknown error can't
 * be retried and leads back to the homepage instead. The close mark asks whether to quit the setup.
 */
@Composable
fun UpdateErrorScreen(
    error: OtaError,
    onFinishLater: () -> Unit,
    onRetry: () -> Unit,
    onGetHelpClicked: () -> Unit,
    onBackToHomepage: () -> Unit,
    onCloseClicked: () -> Unit,
) {
    val retryable = error != OtaError.UnknownError
    ErrorScreen(
        title = stringResource(id = R.string.firmware_update_failed),
        message = stringResource(
            id = when (error) {
                OtaError.UnableUpdateFirmwareError -> R.string.update_failed
                OtaError.NoBluetoothConnectionError -> R.string.generalBluetoothDisabled
                OtaError.NetworkError -> R.string.error_network_connection
                OtaError.ServerError -> R.string.error_something_went_wrong
                OtaError.UnknownError -> R.string.error_unknown
            }
        ),
        showCloseButton = true,
        onClose = onCloseClicked,
        primaryButtonText = stringResource(
            id = if (retryable) R.string.try_again_button else R.string.wifi_setup_error_back_to_homepage
        ),
        onPrimaryButtonClick = if (retryable) onRetry else onBackToHomepage,
        showSecondaryButton = true,
        secondaryButtonText = stringResource(id = R.string.update_later_button),
        onSecondaryButtonClick = onFinishLater,
        showTertiaryButton = true,
        tertiaryButtonText = stringResource(id = R.string.get_help),
        onTertiaryButton = onGetHelpClicked,
    )
    BackHandler { }
}
