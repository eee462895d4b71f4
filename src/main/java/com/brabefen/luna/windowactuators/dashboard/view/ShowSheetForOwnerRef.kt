/*
 * A no-argument callable that holds a scope, a visibility flag and a sheet state. On each call it
 * passes all three to WindowActuatorFragment.showSheetForOwner, so that call can be handed over
 * wherever a () -> Unit is expected. Unlike most classes in this package, it is public.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterialApi::class)
class ShowSheetForOwnerRef(
    private val scope: CoroutineScope,
    private val visible: MutableState<Boolean>,
    private val sheetState: ModalBottomSheetState
): Function0<Unit> {
    private fun showSheet() {
        WindowActuatorFragment.showSheetForOwner(scope, visible, sheetState)
    }

    override fun invoke() {
        showSheet()
    }

}
