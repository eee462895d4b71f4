/*
 * Lets Hilt build LockAccessLevelViewModel with user and lock ids supplied at run time, matched by
 * assisted names.
 */
package com.brabefen.luna.ui.settings.accessManagement.lockaccesslevel.viewmodel

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

@AssistedFactory
interface LockAccessLevelViewModelFactory {
    fun create(
        @Assisted("userId") userId: String,
        @Assisted("lockId") lockId: String,
    ): LockAccessLevelViewModel
}
