/*
 * Refreshes a Compose state with the security areas the view model finds connected to one
 * integration, using the current integrations list.
 */
package com.brabefen.luna.sharedUseCases.integrations

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.brabefen.luna.alarms.data.dto.IntegrationsDto
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.sharedUseCases.integrations.viewModel.SharedUseCasesViewModel

fun loadConnectedAreas(
    model: SharedUseCasesViewModel,
    integrationDto: IntegrationsDto?,
    integrations: State<List<IntegrationsDto>>,
    connectedAreas: MutableState<List<SecurityArea>>
) {
    // An empty list leaves connectedAreas untouched, so any areas set earlier stay in place.
    if (integrations.value.isNotEmpty()) {
        connectedAreas.value = model.getConnectedAreas(
            integrationDto = integrationDto,
            integrations = integrations.value
        )
    }
}
