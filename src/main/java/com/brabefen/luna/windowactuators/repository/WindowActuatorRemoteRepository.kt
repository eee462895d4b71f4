/*
 * Remote store built on WindowActuatorDeviceStore. It reads the remotes list of the devices
 * response and keys each row by ID (remoteID in the JSON). The serial number may be null.
 */
package com.brabefen.luna.windowactuators.repository

import com.brabefen.luna.database.windowactuator.WindowActuatorDeviceDao
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.windowactuators.model.WAHubRegistrationData
import com.brabefen.luna.windowactuators.model.WindowActuatorDevicesResponse
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorRemote
import javax.inject.Inject

/** The remotes of each window actuator system, from the server and as stored. */
class WindowActuatorRemoteRepository @Inject constructor(dao: WindowActuatorDeviceDao, api: BrabeFenAPIClientWrapper) :
    WindowActuatorDeviceStore<WindowActuatorRemote>(dao, api, "remote", WindowActuatorRemote::class.java) {

    /**
     * A null remotes list is treated as empty by the base class.
     */
    override fun devicesOf(response: WindowActuatorDevicesResponse) = response.remotes

    override fun idOf(device: WindowActuatorRemote) = device.ID

    /**
     * A null serial number is passed on as null to the stored row.
     */
    override fun serialNumberOf(device: WindowActuatorRemote) = device.serialNumber

    /**
     * Runs the same fetch as updateRemotesWithProvision; both refresh every remote of the system.
     */
    suspend fun getWindowActuatorRemoteAndUpdate(systemId: String): AuResult<List<WindowActuatorRemote>> = fetchAndStore(systemId)

    /** After a hub is provisioned, its system's remotes are fetched again. */
    suspend fun updateRemotesWithProvision(hubEventData: WAHubRegistrationData): AuResult<List<WindowActuatorRemote>> =
        fetchAndStore(hubEventData.systemId)

    /**
     * Blocks the calling thread until the store answers.
     */
    fun getRemoteListFromDb(systemId: String): List<WindowActuatorRemote> = storedDevices(systemId)

    fun getRemoteFromDbBySerialNumber(serialNumber: String): WindowActuatorRemote? = storedDeviceBySerialNumber(serialNumber)

    suspend fun deleteWindowActuatorRemote(systemId: String) = deleteStored(systemId)
}
