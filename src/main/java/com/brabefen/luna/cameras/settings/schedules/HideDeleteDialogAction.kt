package com.brabefen.luna.cameras.settings.schedules

import androidx.compose.runtime.MutableState

/**
 * Callback for the second button. It hands the shared dialog state to showDeleteScheduleDialog.
 */
class HideDeleteDialogAction(private val isDeleteDialogVisible: MutableState<Boolean>) :
    Function0<Unit> {
    override fun invoke() {
        // Uses the dialog function's default visibility argument
        showDeleteScheduleDialog(isDeleteDialogVisible)
    }
}
