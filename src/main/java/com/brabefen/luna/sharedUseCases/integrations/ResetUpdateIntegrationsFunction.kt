/*
 * Exposes the view model's update-integration state reset as a plain no-argument callback for
 * callers.
 */
package com.brabefen.luna.sharedUseCases.integrations

import com.brabefen.luna.sharedUseCases.integrations.viewModel.SharedUseCasesViewModel

class ResetUpdateIntegrationsFunction(private val model: SharedUseCasesViewModel): () -> Unit {
    override operator fun invoke(): Unit = model.resetUpdateIntegrationsViewState()
}
