/*
 * A non-suspending callback that hides a modal bottom sheet. It does this by launching a coroutine
 * in the given scope, because hiding the sheet suspends.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterialApi::class)
internal class HideSheetAction(
    private val scope: CoroutineScope,
    private val state: ModalBottomSheetState
) : (() -> Unit) {
    private fun hideSheet() {
        // Each call launches its own coroutine, and invoke returns before the hide finishes; if
        // the scope is already cancelled, the hide does not run.
        scope.launch {
            HideSheetLambda(state).invoke()
        }
    }

    override fun invoke() {
        hideSheet()
    }
}
