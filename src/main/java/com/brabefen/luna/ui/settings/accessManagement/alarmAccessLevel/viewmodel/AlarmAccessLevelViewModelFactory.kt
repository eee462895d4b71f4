/*
 * Dagger assisted factory for AlarmAccessLevelViewModel; the two named keys tell apart its two
 * String assisted parameters.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessLevel.viewmodel

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

@AssistedFactory
interface AlarmAccessLevelViewModelFactory {
    fun create(
        @Assisted("userId") userId: String,
        @Assisted("alarmHubId") alarmHubId: String,
    ): AlarmAccessLevelViewModel
}
