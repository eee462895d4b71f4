/*
 * Supplies the secondary dock button: a tertiary button with the delete label whose click sets the
 * shared deleteDialogVisible state to true, so any composable reading that state recomposes and
 * can show the dialog.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.ui.main.R
import com.pelnetro.design.composables.button.PelneTroTertiaryButton

class TertiaryButtonContent(
    private val deleteDialogVisible: MutableState<Boolean>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        PelneTroTertiaryButton(
            text = stringResource(
                id = R.string.alarmAccessManagementModeDeleteDialogButtonDelete,
            ),
            onClick = TertiaryButtonClickAction(
                deleteDialogVisible = deleteDialogVisible,
            ),
        )
    }

    companion object {

        /**
         * The click action is a named function object that holds only the state to flip. Repeated
         * clicks leave the state true, and nothing here sets it back to false.
         */
        private class TertiaryButtonClickAction(
            private val deleteDialogVisible: MutableState<Boolean>,
        ) : () -> Unit {
            override fun invoke() {
                deleteDialogVisible.value = true
            }
        }
    }
}
