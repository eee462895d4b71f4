package com.brabefen.luna.ui.setup.issNewDeviceSetup.deviceFound

import com.brabefen.luna.model.SetupResourcesResponse
import dagger.assisted.AssistedFactory

/** Makes the [DeviceFoundViewModel] for the setup resources of the device found. */
@AssistedFactory
interface DeviceFoundViewModelFactory {
    fun create(setupResources: SetupResourcesResponse?): DeviceFoundViewModel
}
