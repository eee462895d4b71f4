/*
 * Handles a failed load by raising the error-dialog flag and then emptying the displayed schedule
 * list.
 */
package com.brabefen.luna.alarms.deviceSettings.schedules

import androidx.compose.runtime.MutableState

suspend fun showLoadError(
    errorDialogShown: MutableState<Boolean>,
    schedules: MutableState<List<AlarmScheduleData>>
) {
    errorDialogShown.setErrorDialogShown(true)
    schedules.updateSchedules(emptyList())
}
