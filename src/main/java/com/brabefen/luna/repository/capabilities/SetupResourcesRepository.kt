package com.brabefen.luna.repository.capabilities

import com.brabefen.luna.alarms.data.dto.DeviceSetupResponse
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.model.deviceResourceModel.DeterminationModel
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import javax.inject.Inject

/**
 * **SetupResourcesRepository**
 *
 * Data layer for setup operations:
 * - Setup resources retrieval
 * - Device serial lookup
 * - Questionnaire data fetching
 *
 * **Usage Example:**
 * ```kotlin
 * // Get setup resources for a device
 * val result = setupResourcesRepository.fetchSetupResources(deviceIdentifier)
 *
 * // Look up device by serial number
 * val deviceResult = setupResourcesRepository.getDeviceBySerialNumber(serialNumber)
 *
 * // Fetch questionnaire
 * val questionnaireResult = setupResourcesRepository.getQuestionnaire(questionnaireId)
 * ```
 *
 * @property apiClientWrapper The BrabeFenAPIClient wrapper for API operations
 *
 * @see SetupResourcesResponse For the setup resources data structure
 * @see DeviceSetupResponse For device lookup result structure
 */
class SetupResourcesRepository @Inject constructor(
    private val apiClientWrapper: BrabeFenAPIClientWrapper
) {
    /**
     * Fetches setup resources for a device.
     *
     * @param deviceIdentifier The device identifier
     * @return AuResult containing SetupResourcesResponse on success, or error on failure
     */
    suspend fun fetchSetupResources(deviceIdentifier: String): AuResult<SetupResourcesResponse> {
        // The identifier is passed through unchanged. This class adds no validation, caching or
        // error mapping, so the AuResult is exactly what the wrapper returns.
        return apiClientWrapper.getSetupResources(deviceIdentifier)
    }

    /**
     * Retrieves device setup information by serial number.
     *
     * @param serialNumber The device serial number
     * @return AuResult containing DeviceSetupResponse with device information on success
     */
    suspend fun getDeviceBySerialNumber(serialNumber: String): AuResult<DeviceSetupResponse> {
        // The serial number is not checked or normalized here, so blank or differently formatted
        // values reach the wrapper as given.
        return apiClientWrapper.getDeviceSetupBySerialNumber(serialNumber)
    }

    /**
     * Fetches questionnaire data.
     *
     * @param questionnaireId The questionnaire identifier
     * @return AuResult containing DeterminationModel with questionnaire data on success
     */
    suspend fun getQuestionnaire(questionnaireId: String): AuResult<DeterminationModel> {
        // The class holds no state, so repeated calls with the same ID each make a new wrapper
        // call.
        return apiClientWrapper.getDeterminationData(questionnaireId)
    }
}
