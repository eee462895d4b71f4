/*
 * Loads the default resources for a device category and publishes the outcome to the view model's
 * deviceResourcesState flow. The device type is first mapped to a universal device id, and then
 * the repository is queried once. On success, the returned value is stored as a success event. A
 * failed result, or an exception thrown while updating state, is wrapped in a ViewModelException
 * and stored as a failure event that holds only its localized message.
 */
package com.brabefen.luna.alarms.common

import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.viewmodel.DefaultSupplementalErrorCodeMapper
import com.brabefen.luna.utils.viewmodel.OperationType
import com.brabefen.luna.utils.viewmodel.ViewModelException
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import kotlinx.coroutines.flow.update

internal suspend fun DeviceSetupInitViewModel.DefaultDeviceResourcesFetcher(deviceType: AAEDeviceType) {
    // Only keypads and key fobs get their own id, so KEYFOB maps to ALARM_KEYFOB while any
    // unlisted type maps to ALARM.
    val deviceId = when (deviceType) {
        AAEDeviceType.ALARM_KEYPAD -> UniversalDeviceId.ALARM_KEYPAD
        AAEDeviceType.KEYFOB -> UniversalDeviceId.ALARM_KEYFOB
        else -> UniversalDeviceId.ALARM
    }
    // This runs before the try block, so an exception thrown by the repository call itself reaches
    // the caller instead of the catch below.
    val deviceResourcesResp = deviceResourceRepository.getDeviceResourcesCoroutine(deviceId.value, null, null, false)

    val operationType = OperationType.EVENT
    // Shared by a failed result and by an exception thrown while handling the result
    val reportFailure: (ViewModelException) -> Unit = { exception ->
        deviceResourcesState.update {
            DeviceSetupInitViewModel.logger.error("Error getting default device resources: ${exception.localizedMessage}")
            ViewModelResult.Failure.forEvent(exception.localizedMessage)
        }
    }
    try {
        when (deviceResourcesResp) {
            is AuResult.Success -> {
                deviceResourcesState.update { ViewModelResult.Success.forEvent(deviceResourcesResp.value) }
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
