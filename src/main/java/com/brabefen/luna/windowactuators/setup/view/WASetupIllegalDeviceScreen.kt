package com.brabefen.luna.windowactuators.setup.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen

/** The scanned hub can't be set up in this account: the only way on is back to the keychain. */
@Composable
fun WASetupIllegalDeviceScreen(onClearStackToKeychain: () -> Unit) {
    BackHandler(onBack = onClearStackToKeychain)
    ErrorScreen(
        title = stringResource(R.string.device_setup_error_title),
        message = stringResource(R.string.device_setup_error_description),
        showPrimaryButton = true,
        primaryButtonText = stringResource(R.string.label_finish),
        onPrimaryButtonClick = onClearStackToKeychain,
    )
}
