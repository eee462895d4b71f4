package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.material.ModalBottomSheetState

/**
 * Lambda-based coroutine callback for hiding the bottom sheet.
 */
internal class HideSheetLambda(
    private val sheetState: ModalBottomSheetState
) {
    /**
     * Must be called from a coroutine; it returns only after hide() completes.
     */
    suspend operator fun invoke() {
        sheetState.hide()
    }
}
