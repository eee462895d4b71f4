/*
 * The Dagger assisted factory that Hilt uses to build the view model: the caller supplies the lock
 * id, user and credential type, and the repository and dispatcher are injected.
 */
package com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.viewmodel

import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.settings.accessManagement.interactiveCredential.model.RegisterInteractiveCredentialUser
import dagger.assisted.AssistedFactory

@AssistedFactory
interface RegisterInteractiveCredentialViewModelFactory {
    fun create(
        lockId: String,
        user: RegisterInteractiveCredentialUser,
        credentialType: CredentialType
    ): RegisterInteractiveCredentialViewModel
}
