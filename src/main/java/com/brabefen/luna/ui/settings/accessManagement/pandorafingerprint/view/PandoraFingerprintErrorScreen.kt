package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen

/**
 * The fingerprint flow's error page: the reason, a try-again and a help button, and a close mark
 * that quits. The unregister flow names the same parts its own way; its close runs its navigate-up
 * handler.
 */
@Composable
fun PandoraFingerprintErrorScreen(
    description: String = "",
    onTryAgain: () -> Unit = {},
    onGetHelp: () -> Unit = {},
    onQuit: () -> Unit = {},
    errorText: String? = null,
    onTryAgainButtonPress: (() -> Unit)? = null,
    onHelpButtonPress: (() -> Unit)? = null,
    onNavigateUpUpButtonPress: (() -> Boolean)? = null
) {
    ErrorScreen(
        title = stringResource(R.string.biometrics_registration_flow_header_title),
        message = errorText ?: description,
        showCloseButton = true,
        onClose = { onNavigateUpUpButtonPress?.invoke() ?: onQuit() },
        primaryButtonText = stringResource(R.string.try_again_button_label),
        onPrimaryButtonClick = onTryAgainButtonPress ?: onTryAgain,
        showSecondaryButton = true,
        secondaryButtonText = stringResource(R.string.get_help),
        onSecondaryButtonClick = onHelpButtonPress ?: onGetHelp
    )
}
