/*
 * Creates a DeviceSetupAddOwnersViewModel from the lock, doorbell and house ids and the repository
 * that the caller passes in.
 */
package com.brabefen.luna.ui.setup.common.deviceSetupAddOwners

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

@AssistedFactory
interface DeviceSetupAddOwnersViewModelFactory {
    /**
     * The identifiers keep the three String ids apart, because Dagger matches assisted parameters
     * by their type and identifier.
     */
    fun create(
        @Assisted("lockId") lockId: String?,
        @Assisted("doorbellId") doorbellId: String?,
        @Assisted("houseId") houseId: String?,
        deviceOwnerRepository: DeviceSetupAddOwnersRepository
    ): DeviceSetupAddOwnersViewModel
}
