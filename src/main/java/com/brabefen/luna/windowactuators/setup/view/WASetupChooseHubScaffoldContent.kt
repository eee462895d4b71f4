/*
 * Draws the hub list inside the scaffold's padding and, while the shared quitDialogState is true,
 * places the quit-registration confirmation dialog over it. The top bar sets that flag, and this
 * code clears it.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.windowactuators.model.setup.WASystemData

internal class WASetupChooseHubScaffoldContent(
    private val onNavigateBack: () -> Unit,
    private val hubs: List<WASystemData>,
    private val selectedHub: WASystemData?,
    private val onHubSelected: (WASystemData) -> Unit,
    private val onQuit: () -> Unit,
    private val quitDialogState: MutableState<Boolean>,
) {
    
    @Composable
    fun composeContent(it: PaddingValues) {
        // The padding comes before fillMaxSize, so the layout fills only the space the scaffold
        // leaves free.
        ConstraintLayout(Modifier.padding(it).fillMaxSize()) {
            ChooseHubConstraints(
                hubs = hubs,
                selectedHub = selectedHub,
                onHubSelected = onHubSelected,
                onQuit = onQuit,
            )
        }

        // This reads a MutableState, so the dialog appears or goes away when the flag changes,
        // with no other trigger.
        if (quitDialogState.value) {
            QuitConfirmationAlertDialog.Compose(
                QuitConfirmationAlertDialog.Type.QuitDeviceRegistration,
                {
                    // Dismissing only clears the flag, which keeps the user on this screen.
                    quitDialogState.value = false
                },
                {
                    // The flag is cleared before navigating back; otherwise it would stay true and
                    // the dialog would show again if this screen were still composed.
                    quitDialogState.value = false
                    onNavigateBack()
                },
            )
        }
    }
}
