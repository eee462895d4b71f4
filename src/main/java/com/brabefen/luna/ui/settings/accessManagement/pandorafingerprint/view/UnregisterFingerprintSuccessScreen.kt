/*
 * Shows a fixed confirmation after a fingerprint is unregistered, reusing the setup intro layout
 * with an image, no loading indicator, and a single finish button that calls continueSetup.
 */
package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.universal.setup.fingerprint.FingerprintSetupIntroScreen

@Composable
fun UnregisterFingerprintSuccessScreen(continueSetup: () -> Unit = { }) {
    FingerprintSetupIntroScreen(
        modifier = Modifier,
        title = stringResource(R.string.un_register_fingerprint_success_title),
        showImage = true,
        message = stringResource(R.string.un_register_fingerprint_success_message),
        isLoading = false,
        primaryButtonTitle = stringResource(R.string.button_finish_visible),
        onPrimaryButtonClick = continueSetup
    )
}
