/*
 * Chooses what a tap does by reading the current empty-screen type. For any type other than
 * ONLY_SUPPORT_WINDOW_ACTUATOR, it shows the modal sheet in a coroutine. For that type, it instead
 * starts WindowActuatorAddDevicesActivity with the fragment's house and system ids.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.MutableState

import com.brabefen.luna.windowactuators.dashboard.WindowActuatorAddDevicesActivity
import com.brabefen.luna.windowactuators.dashboard.viewmodel.WindowActuatorDashboardViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterialApi::class)
internal class SheetClickAction(
    private val scope: CoroutineScope,
    private val fragment: WindowActuatorFragment,
    private val emptyScreenType: MutableState<WindowActuatorDashboardViewModel.EmptyScreenType>,
    private val sheetState: ModalBottomSheetState
) : (() -> Unit) {
    private fun handleAction() {
        // The type is read on each tap, not at construction, so the branch always follows the
        // latest value of the state.
        val screenType = emptyScreenType.value

        if (screenType != WindowActuatorDashboardViewModel.EmptyScreenType.ONLY_SUPPORT_WINDOW_ACTUATOR) {
            // Showing the sheet suspends while it animates, so it runs in a coroutine launched
            // from scope and the tap returns immediately.
            scope.launch {
                ShowSheetLambda(sheetState).invoke()
            }
        } else {
            // Only window actuators are supported here, so go straight to adding devices
            val intent = WindowActuatorAddDevicesActivity.createIntent(
                context = fragment.requireActivity(),
                houseId = fragment.houseId,
                systemId = fragment.systemId
            )

            fragment.startActivity(intent)
        }
    }

    override fun invoke() {
        handleAction()
    }

}
