/*
 * Actuator store built on WindowActuatorDeviceStore. It takes the actuators list from the devices
 * response and keys each row by ID and serial number. Its public methods forward to the base
 * class's fetch, read and delete.
 */
package com.brabefen.luna.windowactuators.repository

import com.brabefen.luna.database.windowactuator.WindowActuatorDeviceDao
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.windowactuators.model.WindowActuatorDevicesResponse
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorActuator
import javax.inject.Inject

/** The actuators of each window actuator system, from the server and as stored. */
class WindowActuatorActuatorRepository @Inject constructor(dao: WindowActuatorDeviceDao, api: BrabeFenAPIClientWrapper) :
    WindowActuatorDeviceStore<WindowActuatorActuator>(dao, api, "actuator", WindowActuatorActuator::class.java) {

    override fun devicesOf(response: WindowActuatorDevicesResponse) = response.actuators

    override fun idOf(device: WindowActuatorActuator) = device.ID

    override fun serialNumberOf(device: WindowActuatorActuator) = device.serialNumber

    /**
     * Calls the server and replaces the stored actuators for the system. On failure the store is
     * left as it was.
     */
    suspend fun getWindowActuatorAndUpdate(systemId: String): AuResult<List<WindowActuatorActuator>> = fetchAndStore(systemId)

    /** After provisioning, the actuators of the system are fetched again. */
    suspend fun updateActuatorsWithProvision(systemId: String): AuResult<List<WindowActuatorActuator>> = fetchAndStore(systemId)

    /**
     * Blocks the calling thread until the store answers.
     */
    fun getActuatorsFromDB(systemId: String): List<WindowActuatorActuator> = storedDevices(systemId)

    /**
     * No system is given, so the lookup is by kind and serial number only.
     */
    fun getActuatorFromDbBySerialNumber(serialNumber: String): WindowActuatorActuator? = storedDeviceBySerialNumber(serialNumber)

    suspend fun deleteWindowActuator(systemId: String) = deleteStored(systemId)
}
