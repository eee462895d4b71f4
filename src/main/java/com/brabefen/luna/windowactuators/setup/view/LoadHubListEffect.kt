/*
 * Exposes the view model's available-hub lookup as a suspending call that can be run from a
 * coroutine.
 */
package com.brabefen.luna.windowactuators.setup.view

import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel

internal class LoadHubListEffect(private val viewModel: WindowActuatorSetupHubViewModel) {
    suspend fun loadHubList() {
        viewModel.getAvailableHubList()
    }
}
