/*
 * Loads the setup record for a device by serial number from the alarm repository and publishes the
 * outcome to deviceSetupState. On success, the returned value is stored as a success event. A
 * failed result is wrapped in a ViewModelException with a supplemental error code mapped from the
 * same error. Any exception thrown while updating state takes the same failure path, and only the
 * localized message reaches the state.
 */
package com.brabefen.luna.alarms.common

import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import kotlinx.coroutines.flow.update

internal suspend fun DeviceSetupInitViewModel.DeviceSetupFetcher(serialNumber: String) {
    DeviceSetupInitViewModel.logger.debug("Getting device setup: $serialNumber")
    // Called before the try block, so an exception from the repository itself is not caught here
    // and reaches the caller.
    val resp = alarmRepository.getDeviceSetupBySerialNumber(serialNumber)
    val operationType = OperationType.EVENT
    // Shared by a failed result and by an exception thrown while handling the result
    val reportFailure: (ViewModelException) -> Unit = { exception ->
        deviceSetupState.update {
            DeviceSetupInitViewModel.logger.error("Error getting device setup: ${exception.localizedMessage}")
            ViewModelResult.Failure.forEvent(exception.localizedMessage)
        }
    }
    try {
        when (resp) {
            is AuResult.Success -> {

                deviceSetupState.update { ViewModelResult.Success.forEvent(resp.value) }
                ViewModelResult.Success(operationType, Unit, null)

            }
            is AuResult.Failure -> {

                val exception = ViewModelException(
                    operationType,
                    resp.error,
                    DefaultSupplementalErrorCodeMapper(resp.error),
                    null
                )
                reportFailure(exception)
                ViewModelResult.Failure(exception)
            }
        }
    } catch (e: Exception) {
        val exception = ViewModelException(operationType, e, DefaultSupplementalErrorCodeMapper(e), null)
        reportFailure(exception)
        ViewModelResult.Failure(exception)
    }
}
