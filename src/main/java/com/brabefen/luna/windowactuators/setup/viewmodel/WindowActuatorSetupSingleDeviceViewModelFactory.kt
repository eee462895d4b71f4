/*
 * Builds the single-device view model at runtime; the two qualifiers keep its two nullable String
 * parameters apart.
 */
package com.brabefen.luna.windowactuators.setup.viewmodel

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

@AssistedFactory
interface WindowActuatorSetupSingleDeviceViewModelFactory {
    fun create(
        @Assisted("serialNumber") serialNumber: String?,
        @Assisted("universalDeviceId") universalDeviceId: String?,
    ): WindowActuatorSetupSingleDeviceViewModel
}
