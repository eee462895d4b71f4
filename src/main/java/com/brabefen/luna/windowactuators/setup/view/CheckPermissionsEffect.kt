/*
 * Wraps the view model's permission check in a suspending call, so it can be run from a coroutine
 * scope.
 */
package com.brabefen.luna.windowactuators.setup.view

import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel

internal class CheckPermissionsEffect(private val viewModel: WindowActuatorSetupHubViewModel) {
    suspend fun checkPermissions() {
        viewModel.checkPermissions()
    }
}
