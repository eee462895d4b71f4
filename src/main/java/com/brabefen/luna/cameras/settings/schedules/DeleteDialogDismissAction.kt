/*
 * A reusable no-argument callback that hides the delete dialog by setting its shared visibility
 * state to false.
 */
package com.brabefen.luna.cameras.settings.schedules

import androidx.compose.runtime.MutableState

class DeleteDialogDismissAction(
    private val deleteDialogVisible: MutableState<Boolean>
): () -> Unit {
    override fun invoke() {
        deleteDialogVisible.value = false
    }
}
