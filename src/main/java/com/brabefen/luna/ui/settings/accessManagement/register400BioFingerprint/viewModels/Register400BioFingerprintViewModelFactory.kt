/*
 * Lets Hilt build the 400 bio fingerprint view model from a lock ID and a user ID.
 */
package com.brabefen.luna.ui.settings.accessManagement.register400BioFingerprint.viewModels

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

@AssistedFactory
interface Register400BioFingerprintViewModelFactory {
    fun create(
        @Assisted("lockId") lockId: String?,
        @Assisted("userId") userId: String?
    ): Register400BioFingerprintViewModel
}
