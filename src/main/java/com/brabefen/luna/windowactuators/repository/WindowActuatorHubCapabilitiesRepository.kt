/*
 * Fetches a hub's capabilities from the server by serial number and stores the whole answer as
 * JSON, keyed by that serial. It can also delete that stored entry.
 */
package com.brabefen.luna.windowactuators.repository

import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.constants.GsonSingleton
import com.brabefen.luna.database.windowactuator.WindowActuatorDeviceDao
import com.brabefen.luna.database.windowactuator.WindowActuatorHubCapabilitiesEntity
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import javax.inject.Inject

/** The capabilities of window actuator hubs by serial number, as the server gives them, kept once fetched. */
class WindowActuatorHubCapabilitiesRepository @Inject constructor(
    private val dao: WindowActuatorDeviceDao,
    private val api: BrabeFenAPIClientWrapper,
) {
    /** Fetches the hub's capabilities again and stores them. */
    suspend fun update(serialNumber: String): AuResult<Unit> {
        // The query pairs the serial with the hub device type, so the server answers for a hub.
        val params = mapOf("serialNumber" to serialNumber, "deviceType" to AAEDeviceType.WINDOW_ACTUATOR_HUB.toQueryString())
        return when (val result = api.getDeviceCapabilitiesSuspendedV2(params)) {
            is AuResult.Failure -> result
            is AuResult.Success -> {
                // A failed fetch returns before this line, leaving any stored entry untouched.
                dao.saveHubCapabilities(WindowActuatorHubCapabilitiesEntity(serialNumber, GsonSingleton.get().toJson(result.value)))
                AuResult.Success(Unit)
            }
        }
    }

    /**
     * Removes only the stored copy; the server is not called.
     */
    suspend fun deleteLocalCapabilities(serialNumber: String) = dao.deleteHubCapabilities(serialNumber)
}
