/*
 * Lets Hilt create LockAccessScheduleViewModel with user and lock ids passed at run time, matched
 * by assisted names.
 */
package com.brabefen.luna.ui.settings.accessManagement.lockaccessschedule.viewmodel

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

@AssistedFactory
interface LockAccessScheduleViewModelFactory {
    fun create(
        @Assisted("userId") userId: String,
        @Assisted("lockId") lockId: String,
    ): LockAccessScheduleViewModel
}
