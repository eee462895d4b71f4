/*
 * Registers a back handler whose enabled flag follows the sheet's isVisible value and whose
 * callback hides the sheet. The callback is a HideSheetAction built from the same scope and state.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.brabefen.luna.alarms.deviceSettings.BackHandler

import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterialApi::class)
internal class DetailSheetBackHandlerContent(
    private val state: ModalBottomSheetState,
    private val scope: CoroutineScope
) {

    @Composable
    internal fun BackHandlerContent() {
        BackHandler(
            enabled = state.isVisible,
            onBack = remember(scope, state) { HideSheetAction(scope, state) }
        )
    }
}
