/*
 * A Dagger assisted factory that builds an UnregisterCredentialViewModel for one lock, managed
 * user and credential type.
 */
package com.brabefen.luna.ui.settings.credentials

import com.brabefen.luna.model.credential.CredentialType
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

@AssistedFactory
interface UnregisterCredentialViewModelFactory {
    fun create(
        @Assisted("lockId") lockId: String,
        @Assisted("managedUserId") managedUserId: String,
        credentialType: CredentialType
    ): UnregisterCredentialViewModel
}
