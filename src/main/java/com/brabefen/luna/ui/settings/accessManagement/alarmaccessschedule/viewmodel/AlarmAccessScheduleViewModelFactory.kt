/*
 * Hilt builds the schedule view model through this factory, passing the user and hub ids known
 * only at runtime.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmaccessschedule.viewmodel

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

@AssistedFactory
interface AlarmAccessScheduleViewModelFactory {
    fun create(
        @Assisted("userId") userId: String,
        @Assisted("alarmHubId") alarmHubId: String,
    ): AlarmAccessScheduleViewModel
}
