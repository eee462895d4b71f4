/*
 * The registration's completed page, drawn with the complete resources in the shared
 * InteractiveCredentialPage frame. No back arrow or back handler is installed, and the close mark
 * runs onBackClicked.
 */
package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.model.getCompleteResData
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.viewmodel.RegisterInteractiveCredentialViewModel

/** The lock has learnt the credential: next names it ([RegisterInteractiveCredentialViewModel.onComplete]). */
@Composable
fun RegisterInteractiveCredentialCompleteScreen(
    viewModel: RegisterInteractiveCredentialViewModel,
    onBackClicked: () -> Unit,
    credentialType: CredentialType,
) {
    val detail = getCompleteResData(credentialType)
    // Next calls onComplete, which does nothing until the view model has stored the credential
    // reported at LOAD_SUCCESS. After that, it emits StartRenamePage with that credential's slot,
    // lock and user.
    InteractiveCredentialPage(
        credentialType = credentialType,
        image = detail.image,
        text = stringResource(detail.contentMsg),
        onBack = null,
        onClose = onBackClicked,
        buttonText = stringResource(R.string.next),
        buttonEnabled = true,
        onButton = viewModel::onComplete,
    )
}
