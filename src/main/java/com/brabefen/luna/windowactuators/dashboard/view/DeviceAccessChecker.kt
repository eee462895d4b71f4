/*
 * A two-argument callable taking a device type and an index. It forwards both to the view model's
 * checkUserAccess, together with the dashboard list derived from dashboardState.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.runtime.MutableState

import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.windowactuators.dashboard.viewmodel.WindowActuatorDashboardViewModel
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorDashBoardListData

internal class DeviceAccessChecker(
    private val viewModel: WindowActuatorDashboardViewModel,
    private val dashboardState: MutableState<WindowActuatorDashBoardListData>
): Function2<AAEDeviceType, Int, Unit> {
    private fun checkAccess(type: AAEDeviceType, index: Int) {
        // The list is derived from dashboardState on every call rather than at construction, so
        // each check uses the state's current value.
        viewModel.checkUserAccess(type, index, WindowActuatorFragment.getDashboardList(dashboardState))
    }

    override fun invoke(type: AAEDeviceType, index: Int) {
        checkAccess(type, index)
    }
}
