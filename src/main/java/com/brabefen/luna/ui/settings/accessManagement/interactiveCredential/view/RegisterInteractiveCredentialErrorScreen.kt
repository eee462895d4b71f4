/*
 * The registration's error page, built on the shared ErrorScreen. Close always shows, and retry
 * shows only when canRetry is true. Retry calls onInit, which emits StartPreparePage, so the flow
 * restarts at the prepare page.
 */
package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.viewmodel.RegisterInteractiveCredentialViewModel

/** A registration's error: retry (when [canRetry]) starts again from the prepare page; close and back leave. */
@Composable
fun RegisterInteractiveCredentialErrorScreen(
    errorMessage: String,
    canRetry: Boolean,
    viewModel: RegisterInteractiveCredentialViewModel,
    onClosePressed: () -> Unit,
) {
    ErrorScreen(
        errorMessage = errorMessage,
        showCloseButton = true,
        showPrimaryButton = canRetry,
        retryText = stringResource(R.string.try_again),
        onRetry = viewModel::onInit,
        onClose = onClosePressed,
    )
    // System back runs the same callback as the close mark, so back leaves the flow and does not
    // return to an earlier page.
    BackHandler(onBack = onClosePressed)
}
