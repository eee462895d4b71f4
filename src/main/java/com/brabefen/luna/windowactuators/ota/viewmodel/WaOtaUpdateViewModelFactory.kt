/*
 * Builds a WaOtaUpdateViewModel for a given systemId; Hilt supplies the other dependencies.
 */
package com.brabefen.luna.windowactuators.ota.viewmodel

import dagger.assisted.AssistedFactory

@AssistedFactory
interface WaOtaUpdateViewModelFactory {
    fun create(systemId: String): WaOtaUpdateViewModel
}
