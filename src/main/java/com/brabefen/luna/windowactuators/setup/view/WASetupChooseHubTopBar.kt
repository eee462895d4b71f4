/*
 * Draws the choose-hub top bar with a close icon. A tap on it either opens the quit confirmation
 * dialog or navigates back at once.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

internal class WASetupChooseHubTopBar(
    private val shouldShowQuitDialog: Boolean,
    private val onNavigateBack: () -> Unit,
    private val quitDialogState: MutableState<Boolean>,
) {
    @Composable
    fun composeTopBar() {
        PelneTroTopBar(
            title = stringResource(2132088012),
            trailingIcon = Icons.XMARK.resId,
            onTrailingClick = {
                onBackPressed()
            }
        )
    }

    private fun onBackPressed() {
        // shouldShowQuitDialog is fixed when the bar is built. When it is true, this only sets the
        // shared flag and leaves navigation to the dialog's confirm action.
        if (shouldShowQuitDialog) {
            quitDialogState.value = true
        } else {
            onNavigateBack()
        }
    }
}
