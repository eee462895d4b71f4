/*
 * Decides whether lock setup should offer the optional-installation button: true only when the
 * whole-flow feature is enabled, the response's device type is a lock, and its lock UX
 * capabilities set the button flag.
 */
package com.brabefen.luna.ui.setup.reskin.usecase

import com.brabefen.luna.constants.SetupResourceDeviceTypes
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.model.capability.response.deviceCapabilities.LockCapabilitiesResponse
import com.brabefen.luna.model.intermediary.AppFeaturesModel

import javax.inject.Inject

class ShowInstallationOptionalUseCase @Inject constructor(){

    operator fun invoke( setupResourcesResponse: SetupResourcesResponse?): Boolean {
        // A null response, capabilities of another type, or a null flag all yield false.
        return AppFeaturesModel.isLockSetupEntireFlowEnabled() &&
                setupResourcesResponse?.deviceType?.equals(SetupResourceDeviceTypes.LOCK) == true &&
                (setupResourcesResponse.capabilities as? LockCapabilitiesResponse)?.uxCapabilities?.showInstallationOptionalButton == true
    }
}
