/*
 * Creates the schedule view model for one user and system; the @Assisted names keep the two
 * strings of the same type apart.
 */
package com.brabefen.luna.ui.settings.accessManagement.windowaccessschedule.viewmodel

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

@AssistedFactory
interface WindowAccessScheduleViewModelFactory {
    fun create(
        @Assisted("userId") userId: String,
        @Assisted("systemId") systemId: String,
    ): WindowAccessScheduleViewModel
}
