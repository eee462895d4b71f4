/*
 * Exposes the view model's create-integration state reset as a plain no-argument callback.
 */
package com.brabefen.luna.sharedUseCases.integrations

import com.brabefen.luna.sharedUseCases.integrations.viewModel.SharedUseCasesViewModel

class ResetCreateIntegrationsFunction(private val model: SharedUseCasesViewModel): () -> Unit {
    override operator fun invoke() = model.resetCreateIntegrationsViewState()
}
