/*
 * Room access to the window_actuator_system table, one row per systemId, with rows grouped by
 * houseId.
 */
package com.brabefen.luna.database.windowactuator

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/** The stored window actuator systems. */
@Dao
interface WindowActuatorSystemDao {

    @Query("SELECT * FROM window_actuator_system")
    suspend fun getAllWindowActuatorSystems(): List<WindowActuatorSystemEntity>

    /**
     * Returns null when no system has that id.
     */
    @Query("SELECT * FROM window_actuator_system WHERE systemId = :systemId")
    suspend fun getWindowActuatorSystem(systemId: String): WindowActuatorSystemEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveWindowActuatorSystem(entity: WindowActuatorSystemEntity)

    /**
     * Rewrites only the three hub registration columns and leaves systemJson as it was; a null
     * argument stores null. No row changes when the systemId is unknown.
     */
    @Query("UPDATE window_actuator_system SET pubSubChannel = :pubSubChannel, ratchet = :ratchet, provisionKey = :provisionKey WHERE systemId = :systemId")
    suspend fun updateHubRegistrationInfoWithSystemId(systemId: String, pubSubChannel: String?, ratchet: String?, provisionKey: String?)

    @Query("DELETE FROM window_actuator_system WHERE houseId = :houseId")
    suspend fun deleteSystemByHouseId(houseId: String)

    /**
     * Both conditions must hold, so listed ids that belong to another house stay in place; an
     * empty list deletes nothing.
     */
    @Query("DELETE FROM window_actuator_system WHERE houseId = :houseId AND systemId IN (:systemIds)")
    suspend fun deleteSystemBySystemIdsAndHouseId(systemIds: List<String>, houseId: String)

    @Query("DELETE FROM window_actuator_system WHERE systemId = :systemId")
    suspend fun deleteSystemBySystemId(systemId: String)
}
