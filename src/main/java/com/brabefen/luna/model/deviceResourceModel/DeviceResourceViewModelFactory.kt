package com.brabefen.luna.model.deviceResourceModel

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory

/** Makes the [DeviceResourceViewModel] of one device, named by any of its ids. */
@AssistedFactory
interface DeviceResourceViewModelFactory {
    fun create(
        @Assisted("udId") udId: String? = null,
        @Assisted("serialNumber") serialNumber: String? = null,
        @Assisted("hostHardwareId") hostHardwareId: String? = null,
    ): DeviceResourceViewModel
}
