package com.brabefen.luna.ui.setup.issNewDeviceSetup

import com.brabefen.luna.framework.Capabilities
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import io.reactivex.Single
import javax.inject.Inject

/** Where the add-device flow gets a device's capabilities: from the server, by serial number or device id. */
class ISSNewDeviceSetupRepository @Inject constructor(
    private val lockCapabilitiesRepository: LockCapabilitiesRepository
) {
    fun getDeviceCapabilities(capabilitiesInput: CapabilitiesInput): Single<Capabilities> =
        lockCapabilitiesRepository.getRemote().getDeviceCapabilities(capabilitiesInput).map { it }
}
