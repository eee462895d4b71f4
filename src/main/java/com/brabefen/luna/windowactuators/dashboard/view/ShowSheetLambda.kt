/*
 * Wraps ModalBottomSheetState.show in a suspend invoke, so it runs only inside a coroutine, such
 * as the one SheetClickAction launches.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState

@OptIn(ExperimentalMaterialApi::class)
internal class ShowSheetLambda(
    private val state: ModalBottomSheetState
) {
    internal suspend fun invoke() {
        // Suspends while the sheet animates open.
        state.show()
    }
}
