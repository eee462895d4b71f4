package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handles the Back Navigation from the Back Key
 * when the BottomSheet is visible
 */
class BackHandlerContent(
    private val state: ModalBottomSheetState,
    private val scope: CoroutineScope
) {

    @Composable
    fun content() {
        // Enabled only while the sheet is visible, so Back is not intercepted once it is hidden;
        // hide() suspends, hence the launch.
        BackHandler(state.isVisible) {
            scope.launch {
                state.hide()
            }
        }
    }
}
