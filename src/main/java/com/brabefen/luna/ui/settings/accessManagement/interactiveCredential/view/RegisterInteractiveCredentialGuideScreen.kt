/*
 * Renders the guide step of interactive credential registration through the shared base screen,
 * using the instruction text chosen for the given credential type. A remembered flag drives the
 * base screen's confirmation dialog: clicking opens it, OK closes it and then calls onBackExit,
 * and cancel only closes it. Back goes to viewModel.onInit and consent goes to
 * viewModel.guideCheck.
 */
package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.model.getGuideResData
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.viewmodel.RegisterInteractiveCredentialViewModel

@Composable
fun RegisterInteractiveCredentialGuideScreen(
    viewModel: RegisterInteractiveCredentialViewModel,
    onBackExit: () -> Unit = {},
    credentialType: CredentialType
) {
    // Plain remember keeps the dialog flag across recompositions but not across configuration
    // changes, so rotating resets it to hidden.
    val isVisible = remember { mutableStateOf(false) }
    val detail = getGuideResData(credentialType)
    RegisterInteractiveCredentialBaseScreen(
        isDialogVisible = true,
        backOnClick = viewModel::onInit,
        isFinish = true,
        instruction = stringResource(id = detail.contentMsg),
        onClick = { isVisible.value = true },
        isVisible = isVisible.value,
        okOnClick = {
            isVisible.value = false
            onBackExit()
        },
        cancelOnClick = { isVisible.value = false },
        consentAndConfirm = viewModel::guideCheck,
        model = viewModel,
        credentialType = credentialType
    )
}
