/*
 * Small actions and adapters that drive a credential list and its bottom sheet. This one confirms
 * the selected credential and then hides the sheet.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.runtime.MutableState
import com.brabefen.luna.ui.settings.accessManagement.multicredential.model.CredentialResponse

class ConfirmSelectionAction(
    private val selectedCredential: MutableState<CredentialResponse?>,
    private val onSelect: (CredentialResponse) -> Unit,
    private val visible: MutableState<Boolean>
) : () -> Unit {

    /**
     * If nothing is selected, onSelect is skipped, but the sheet is still hidden.
     */
    override fun invoke() {
        selectedCredential.value?.let(onSelect)
        // This runs after onSelect, so the callback sees the state from before the sheet closes.
        visible.value = false
    }
}
