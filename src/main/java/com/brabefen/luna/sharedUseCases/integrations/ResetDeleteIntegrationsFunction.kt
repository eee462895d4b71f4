/*
 * Exposes the view model's delete-integration state reset as a plain no-argument callback.
 */
package com.brabefen.luna.sharedUseCases.integrations

import com.brabefen.luna.sharedUseCases.integrations.viewModel.SharedUseCasesViewModel

class ResetDeleteIntegrationsFunction(private val model: SharedUseCasesViewModel): () -> Unit {
    override operator fun invoke() = model.resetDeleteIntegrationsViewState()
}
