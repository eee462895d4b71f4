/*
 * Handles a tap on one credential row. Only an owner tapping an editable credential selects it and
 * toggles the bottom sheet. Any other tap only logs the owner flag and the credential state.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.MutableState
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.CredentialResponse
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.isEditable
import kotlinx.coroutines.CoroutineScope

class CredentialClickHandler(
    private val isOwner: Boolean,
    private val credential: CredentialResponse,
    private val selectedCredential: MutableState<CredentialResponse?>,
    private val scope: CoroutineScope,
    private val sheetState: ModalBottomSheetState,
) : () -> Unit {

    override fun invoke() {
        if (isOwner && credential.isEditable) {
            // The selection is stored before the sheet toggles, so it is already in place when the
            // sheet changes.
            selectedCredential.value = credential
            scope.toggleBottomSheet(sheetState)
        } else {
            logger.info("Credential not clickable by isOwner:$isOwner, state:${credential.state}")
        }
    }
}
