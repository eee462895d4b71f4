/*
 * Lets Dagger build an AutoLockViewModel for a lock id passed in when it is called.
 */
package com.brabefen.luna.ui.settings.lock

import dagger.assisted.AssistedFactory

@AssistedFactory
interface AutoLockViewModelFactory {
    fun create(lockId: String): AutoLockViewModel
}
