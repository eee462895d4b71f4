/*
 * Wraps a Boolean state in a no-argument function object; calling it passes that state to
 * showDeleteScheduleDialog to hide the delete-schedule dialog.
 */
package com.brabefen.luna.alarms.deviceSettings.schedules

import androidx.compose.runtime.MutableState
import com.brabefen.luna.cameras.settings.schedules.showDeleteScheduleDialog

private class HideDeleteDialogAction(
    private val state: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        state.hideDeleteDialog()
    }
}

// Uses the default value of the dialog flag
private fun MutableState<Boolean>.hideDeleteDialog() {
    showDeleteScheduleDialog(this)
}
