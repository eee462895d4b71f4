package com.brabefen.luna.windowactuators.repository

import com.brabefen.luna.constants.GsonSingleton
import com.brabefen.luna.database.windowactuator.WindowActuatorDeviceDao
import com.brabefen.luna.database.windowactuator.WindowActuatorDeviceEntity
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.windowactuators.model.WindowActuatorDevicesResponse
import com.google.gson.JsonObject
import kotlinx.coroutines.runBlocking

/**
 * What the hub, actuator and remote repositories share: one kind of device of a system, fetched
 * from the server's device list and stored by the system, read back from the store.
 */
abstract class WindowActuatorDeviceStore<T : Any>(
    private val dao: WindowActuatorDeviceDao,
    private val api: BrabeFenAPIClientWrapper,
    private val kind: String,
    private val type: Class<T>,
) {
    protected abstract fun devicesOf(response: WindowActuatorDevicesResponse): List<JsonObject>?

    protected abstract fun idOf(device: T): String

    protected abstract fun serialNumberOf(device: T): String?

    /** Fetches the system's devices of this kind and stores them in place of the stored ones. */
    protected suspend fun fetchAndStore(systemId: String): AuResult<List<T>> =
        when (val result = api.getWindowActuatorDevices(systemId)) {
            is AuResult.Failure -> result
            is AuResult.Success -> {
                val devices = devicesOf(result.value).orEmpty().map { json ->
                    if (!json.has("systemID")) json.addProperty("systemID", systemId)
                    GsonSingleton.get().fromJson(json, type)
                }
                dao.replaceDevices(kind, systemId, devices.map { entity(systemId, it) })
                AuResult.Success(devices)
            }
        }

    /** The stored devices of the system (blocks until read). */
    protected fun storedDevices(systemId: String): List<T> =
        runBlocking { dao.getDevices(kind, systemId) }.map { GsonSingleton.get().fromJson(it.json, type) }

    protected fun storedDeviceBySerialNumber(serialNumber: String): T? =
        runBlocking { dao.getDeviceBySerialNumber(kind, serialNumber) }?.let { GsonSingleton.get().fromJson(it.json, type) }

    protected suspend fun deleteStored(systemId: String) = dao.deleteDevices(kind, systemId)

    private fun entity(systemId: String, device: T) =
        WindowActuatorDeviceEntity(idOf(device), kind, systemId, serialNumberOf(device), GsonSingleton.get().toJson(device))
}
