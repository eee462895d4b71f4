/*
 * Hub store built on WindowActuatorDeviceStore. It reads the hubs list of the devices response.
 * getWindowActuatorHubAndUpdate stores every hub returned but answers only the first. When the
 * list is empty it fails with NoSuchElementException.
 */
package com.brabefen.luna.windowactuators.repository

import com.brabefen.luna.database.windowactuator.WindowActuatorDeviceDao
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.windowactuators.model.WindowActuatorDevicesResponse
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorHub
import javax.inject.Inject

/** The hub of each window actuator system, from the server and as stored. */
class WindowActuatorHubRepository @Inject constructor(dao: WindowActuatorDeviceDao, api: BrabeFenAPIClientWrapper) :
    WindowActuatorDeviceStore<WindowActuatorHub>(dao, api, "hub", WindowActuatorHub::class.java) {

    /**
     * A null hubs list is treated as empty by the base class.
     */
    override fun devicesOf(response: WindowActuatorDevicesResponse) = response.hubs

    override fun idOf(device: WindowActuatorHub) = device.ID

    override fun serialNumberOf(device: WindowActuatorHub) = device.serialNumber

    /** Fetches and stores the system's hub; a system without a hub is a failure. */
    suspend fun getWindowActuatorHubAndUpdate(systemId: String): AuResult<WindowActuatorHub> =
        when (val result = fetchAndStore(systemId)) {
            is AuResult.Failure -> result
            is AuResult.Success -> result.value.firstOrNull()?.let { AuResult.Success(it) }
                ?: AuResult.Failure(NoSuchElementException("No hub in window actuator system $systemId"))
        }

    /**
     * Returns the first stored hub, or null when none is stored. It blocks the calling thread.
     */
    fun getHubFromDB(systemId: String): WindowActuatorHub? = storedDevices(systemId).firstOrNull()

    /**
     * The lookup uses the serial number only, with no system given.
     */
    fun getHubFromDbBySerialNumber(serialNumber: String): WindowActuatorHub? = storedDeviceBySerialNumber(serialNumber)

    /**
     * Deletes only the hubs stored for this system.
     */
    suspend fun deleteWindowActuatorHub(systemId: String) = deleteStored(systemId)
}
