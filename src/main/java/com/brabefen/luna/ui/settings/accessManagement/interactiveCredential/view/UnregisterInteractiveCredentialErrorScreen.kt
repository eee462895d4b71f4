/*
 * Shows the failure screen for unregistering through the shared ErrorScreen, with fixed title,
 * retry and description strings. The retry button shows only when retryEnabled is true. Retry and
 * help clicks go to the view model, while the on-screen back action and the system back button use
 * separate callbacks.
 */
package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import androidx.activity.compose.BackHandler
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.viewmodel.UnregisterInteractiveCredentialViewModel

@Composable
fun UnregisterInteractiveCredentialErrorScreen(
    message: String,
    retryEnabled: Boolean,
    viewModel: UnregisterInteractiveCredentialViewModel,
    onNavigateBack: () -> Unit,
    onSystemBackButton: () -> Unit,
) {
    ErrorScreen(
        title = stringResource(R.string.treg_unenroll_err_headline),
        errorMessage = message,
        showPrimaryButton = retryEnabled,
        retryText = stringResource(R.string.try_again),
        description = stringResource(R.string.temp_remove_cred_button_title),
        onBackClick = { onNavigateBack() },
        onRetry = { viewModel.onRetry() },
        onSecondaryButtonClick = { viewModel.onGetHelp() },
    )

    // While this screen is composed, the system back press calls onSystemBackButton instead of the
    // default back handling.
    BackHandler {
        onSystemBackButton()
    }
}
