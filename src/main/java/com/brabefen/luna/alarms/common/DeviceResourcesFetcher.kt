/*
 * Loads the resources of one device by serial number, publishes them to deviceResourcesState, and
 * then starts the device setup lookup for the same serial number. The setup lookup runs after
 * either outcome. After a success, it runs once the resources are stored. After a failed result or
 * an exception, it runs from the shared failure handler once the failure event is written. Failure
 * events carry only the exception's localized message.
 */
package com.brabefen.luna.alarms.common

import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import kotlinx.coroutines.flow.update

internal suspend fun DeviceSetupInitViewModel.DeviceResourcesFetcher(serialNumber: String) {
    DeviceSetupInitViewModel.logger.debug("Getting device resources: $serialNumber")
    // This call is outside the try, so its exceptions propagate to the caller rather than being
    // reported as a failure event.
    val deviceResourcesResp = deviceResourceRepository.getDeviceResources(serialNumber)
    val operationType = OperationType.EVENT
    // Shared by a failed result and by an exception thrown while handling the result
    val reportFailure: (ViewModelException) -> Unit = { exception ->
        deviceResourcesState.update {
            DeviceSetupInitViewModel.logger.error("Error getting device resources: ${exception.localizedMessage}")
            ViewModelResult.Failure.forEvent(exception.localizedMessage)
        }
        getDeviceSetupBySerialNumber(serialNumber)
    }
    try {
        when (deviceResourcesResp) {
            is AuResult.Success -> {
                deviceResourcesState.update { ViewModelResult.Success.forEvent(deviceResourcesResp.value) }
                // Issued after the resources state is set, so observers already hold the resources
                // when setup loading begins.
                this@DeviceResourcesFetcher.getDeviceSetupBySerialNumber(serialNumber)
                ViewModelResult.Success(operationType, Unit, null)
            }
            is AuResult.Failure -> {
                val exception = ViewModelException(
                    operationType,
                    deviceResourcesResp.error,
                    DefaultSupplementalErrorCodeMapper(deviceResourcesResp.error),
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
