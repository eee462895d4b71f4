package com.brabefen.luna.sharedUseCases.integrations

import com.brabefen.luna.sharedUseCases.integrations.viewModel.SharedUseCasesViewModel

/**
 * The first String is deviceId and the second is actionId; callers must keep that order.
 */
class DeleteIntegrationFunction(private val model: SharedUseCasesViewModel): (String, String) -> Unit {
    // The returned Job is discarded to fit the Unit-returning function type
    override operator fun invoke(deviceId: String, actionId: String) {
        model.deleteIntegration(deviceId, actionId)
    }
}
