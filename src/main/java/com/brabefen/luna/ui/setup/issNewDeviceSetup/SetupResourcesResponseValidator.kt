package com.brabefen.luna.ui.setup.issNewDeviceSetup

import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.utils.viewmodel.ViewModelResult

/**
 * Checks, from the setup resources the cloud returns for a serial number, that the device is free to
 * be set up by this user. A device already registered fails with [REGISTERED_TO_CURRENT_USER] or
 * [REGISTERED_TO_ANOTHER_USER], the response as the failure's tag (callers show the device from it).
 */
class SetupResourcesResponseValidator {

    fun validateDeviceOwnership(response: SetupResourcesResponse): ViewModelResult<SetupResourcesResponse> =
        when {
            response.isOwned != true -> ViewModelResult.Success.forEvent(response)
            response.isOwnedByCurrentUser == true -> ViewModelResult.Failure.forEvent(
                "Device is already registered to the current user", REGISTERED_TO_CURRENT_USER, response
            )
            else -> ViewModelResult.Failure.forEvent(
                "Device is already registered to another user", REGISTERED_TO_ANOTHER_USER, response
            )
        }

    companion object {
        const val REGISTERED_TO_CURRENT_USER = 17
        const val REGISTERED_TO_ANOTHER_USER = 18
    }
}
