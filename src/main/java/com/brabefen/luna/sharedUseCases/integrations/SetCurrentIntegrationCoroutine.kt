/*
 * Suspending helper that stores the given integration, which may be null, as the view model's
 * current integration.
 */
package com.brabefen.luna.sharedUseCases.integrations

import com.brabefen.luna.alarms.data.dto.IntegrationsDto
import com.brabefen.luna.sharedUseCases.integrations.viewModel.SharedUseCasesViewModel

suspend fun SetCurrentIntegrationCoroutine(model: SharedUseCasesViewModel, currentValue: IntegrationsDto?) {
    model.setCurrentIntegration(currentValue)
}
