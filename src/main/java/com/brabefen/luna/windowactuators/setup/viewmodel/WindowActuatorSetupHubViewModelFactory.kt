/*
 * Lets Hilt build WindowActuatorSetupHubViewModel with its three runtime ids. The @Assisted keys
 * must match the constructor's, because all three parameters are String?.
 */
package com.brabefen.luna.windowactuators.setup.viewmodel

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

@AssistedFactory
interface WindowActuatorSetupHubViewModelFactory {
    fun create(
        @Assisted("serialNumber") serialNumber: String?,
        @Assisted("udId") udId: String?,
        @Assisted("lockId") lockId: String?,
    ): WindowActuatorSetupHubViewModel
}
