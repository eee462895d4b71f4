/*
 * Builds the choose-hub setup screen as a Material Scaffold with a top bar and a body. Both parts
 * get the same quitDialogState, so a close tap in the bar can open the dialog that the body draws.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brabefen.luna.windowactuators.model.setup.WASystemData

internal class WASetupChooseHubScaffold(
    private val shouldShowQuitDialog: Boolean,
    private val onNavigateBack: () -> Unit,
    private val quitDialogState: MutableState<Boolean>,
    private val hubs: List<WASystemData>,
    private val selectedHub: WASystemData?,
    private val onHubSelected: (WASystemData) -> Unit,
    private val onQuit: () -> Unit,
) {
    
    @Composable
    fun composeScaffold() {
        // The helpers are built again on each recomposition, so they always hold the current hubs,
        // selection and callbacks.
        val topBar = WASetupChooseHubTopBar(
            shouldShowQuitDialog = shouldShowQuitDialog,
            onNavigateBack = onNavigateBack,
            quitDialogState = quitDialogState,
        )

        val scaffoldContent = WASetupChooseHubScaffoldContent(
            onNavigateBack = onNavigateBack,
            hubs = hubs,
            selectedHub = selectedHub,
            onHubSelected = onHubSelected,
            onQuit = onQuit,
            quitDialogState = quitDialogState,
        )

        // Scaffold passes its inner padding to composeContent, which keeps the body below the top
        // bar.
        Scaffold(
            topBar = { topBar.composeTopBar() },
            content = { scaffoldContent.composeContent(it) },
        )
    }
}
