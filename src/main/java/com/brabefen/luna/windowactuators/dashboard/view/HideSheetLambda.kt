/*
 * Wraps ModalBottomSheetState.hide in a suspend invoke, so it can only be called from a coroutine,
 * as HideSheetAction does.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState

@OptIn(ExperimentalMaterialApi::class)
internal class HideSheetLambda(
    private val state: ModalBottomSheetState
) {
    internal suspend fun invoke() {
        // Suspends while the sheet animates to its hidden state.
        state.hide()
    }
}
