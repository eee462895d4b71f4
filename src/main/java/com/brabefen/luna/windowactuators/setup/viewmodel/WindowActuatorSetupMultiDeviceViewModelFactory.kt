/*
 * Lets Hilt build the multi-device view model with the system id given at runtime.
 */
package com.brabefen.luna.windowactuators.setup.viewmodel

import dagger.assisted.AssistedFactory

@AssistedFactory
interface WindowActuatorSetupMultiDeviceViewModelFactory {
    fun create(systemId: String?): WindowActuatorSetupMultiDeviceViewModel
}
