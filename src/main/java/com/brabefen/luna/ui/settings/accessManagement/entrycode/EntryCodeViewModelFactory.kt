/*
 * Hilt builds the entry code view model through this factory, passing the lock, user and screen
 * values known only at runtime.
 */
package com.brabefen.luna.ui.settings.accessManagement.entrycode

import com.brabefen.luna.ui.settings.accessManagement.model.AccessControlModelType
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

@AssistedFactory
interface EntryCodeViewModelFactory {
    fun create(
        @Assisted("isSetupFlow") isFromLockTab: Boolean,
        @Assisted("lockId") lockId: String,
        @Assisted("userId") userId: String,
        @Assisted("hasPin") isLocalLockUser: Boolean,
        accessControlModelType: AccessControlModelType
    ): EntryCodeViewModel
}
