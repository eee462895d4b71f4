/*
 * Room access to two tables of window actuator systems. Device rows are filtered by kind and
 * system, or by kind and serial number, and hub capability rows are keyed by serial number.
 * replaceDevices clears one kind of one system and refills it inside one transaction.
 */
package com.brabefen.luna.database.windowactuator

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

/** The stored hubs, actuators and remotes of window actuator systems, and the hubs' capabilities. */
@Dao
interface WindowActuatorDeviceDao {

    /**
     * Only devices of the given kind match, so hubs, actuators and remotes of one system are read
     * apart.
     */
    @Query("SELECT * FROM window_actuator_device WHERE kind = :kind AND systemId = :systemId")
    suspend fun getDevices(kind: String, systemId: String): List<WindowActuatorDeviceEntity>

    /**
     * Returns null when no device of that kind has the serial number.
     */
    @Query("SELECT * FROM window_actuator_device WHERE kind = :kind AND serialNumber = :serialNumber")
    suspend fun getDeviceBySerialNumber(kind: String, serialNumber: String): WindowActuatorDeviceEntity?

    @Query("DELETE FROM window_actuator_device WHERE kind = :kind AND systemId = :systemId")
    suspend fun deleteDevices(kind: String, systemId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveDevices(devices: List<WindowActuatorDeviceEntity>)

    /** The system's devices of the kind become exactly [devices]. */
    @Transaction
    suspend fun replaceDevices(kind: String, systemId: String, devices: List<WindowActuatorDeviceEntity>) {
        // Deleting first drops devices missing from the new list; REPLACE alone would keep them.
        deleteDevices(kind, systemId)
        // An empty list leaves the system with no devices of that kind.
        saveDevices(devices)
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveHubCapabilities(entity: WindowActuatorHubCapabilitiesEntity)

    /**
     * Removes the capabilities of one hub only; device rows are left as they are.
     */
    @Query("DELETE FROM window_actuator_hub_capabilities WHERE serialNumber = :serialNumber")
    suspend fun deleteHubCapabilities(serialNumber: String)
}
