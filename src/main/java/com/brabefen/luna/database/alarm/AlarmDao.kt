/*
 * Room queries over the alarm table, keyed by alarmId and grouped by houseId. The list of all hubs
 * is a Flow that Room emits again after each change to the table, while lookups and deletes are
 * one-shot suspend calls.
 */
package com.brabefen.luna.database.alarm

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/** The stored alarm hubs. */
@Dao
interface AlarmDao {

    @Query("SELECT * FROM alarm")
    fun getAllAlarms(): Flow<List<AlarmEntity>>

    /**
     * Returns null when no hub has that id.
     */
    @Query("SELECT * FROM alarm WHERE alarmId = :alarmId")
    suspend fun getAlarmByAlarmId(alarmId: String): AlarmEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveAlarm(alarmEntity: AlarmEntity)

    @Query("DELETE FROM alarm WHERE alarmId = :alarmId")
    suspend fun deleteAlarmByAlarmId(alarmId: String)

    /**
     * Removes every hub of the house in one statement.
     */
    @Query("DELETE FROM alarm WHERE houseId = :houseId")
    suspend fun deleteAlarmByHouseId(houseId: String)
}
