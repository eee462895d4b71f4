/*
 * Room queries for the house geofences, keyed by houseId, and for the alarm, doorbell-mode and
 * privacy-mode action rows tied to them. Suspend calls read or write once. Flow calls run the
 * query again and emit again whenever the tables they read change. Every insert here uses REPLACE,
 * so callers save whole rows rather than patch fields.
 */
package com.brabefen.luna.alarms_cameras_common.geofence

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/** The houses' geofences and the alarm, doorbell and privacy-mode actions tied to them. */
@Dao
interface GeoFenceDao {

    @Query("SELECT * FROM GeoFenceEntity")
    suspend fun getAllGeoFences(): List<GeoFenceEntity>

    /**
     * Null when the house has no stored location.
     */
    @Query("SELECT * FROM GeoFenceEntity WHERE houseId = :houseId")
    suspend fun getGeoFenceById(houseId: String): GeoFenceEntity?

    @Query("SELECT * FROM GeoFenceEntity WHERE houseId = :houseId")
    fun getGeoFenceByIdFlow(houseId: String): Flow<GeoFenceEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertGeoFence(geoFenceEntity: GeoFenceEntity)

    /**
     * Deleting the row also deletes the house's DoorbellModeGeoFenceActionEntity rows, through
     * their CASCADE foreign key.
     */
    @Query("DELETE FROM GeoFenceEntity WHERE houseId = :houseId")
    suspend fun deleteGeoFenceById(houseId: String)

    @Query("SELECT * FROM AlarmGeoFenceActionEntity")
    suspend fun getAllAlarmGeoFenceActions(): List<AlarmGeoFenceActionEntity>

    /** The house's geofence with its alarm reminders; none while the house has no alarm reminders set. */
    @Transaction
    @Query(
        "SELECT GeoFenceEntity.* FROM GeoFenceEntity JOIN AlarmGeoFenceActionEntity " +
            "ON AlarmGeoFenceActionEntity.houseId = GeoFenceEntity.houseId WHERE GeoFenceEntity.houseId = :houseId"
    )
    fun getAlarmGeoFenceActionsFlow(houseId: String): Flow<AlarmGeoFence?>

    /**
     * This is not a suspend function, so Room runs the query on the calling thread. Null when the
     * house has no alarm action row.
     */
    @Query("SELECT * FROM AlarmGeoFenceActionEntity WHERE houseId = :houseId")
    fun getAlarmGeoFenceActionsOnce(houseId: String): AlarmGeoFenceActionEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAlarmGeoFenceAction(alarmGeoFenceActionEntity: AlarmGeoFenceActionEntity)

    @Query("SELECT * FROM DoorbellModeGeoFenceActionEntity")
    suspend fun getAllCameraGeoFenceActions(): List<DoorbellModeGeoFenceActionEntity>

    /**
     * houseId is not unique in this table, so Room emits only the first matching row, or null when
     * there is none.
     */
    @Query("SELECT * FROM DoorbellModeGeoFenceActionEntity WHERE houseId = :houseId")
    fun getDoorbellModeGeoFenceActionsFlow(houseId: String): Flow<DoorbellModeGeoFenceActionEntity?>

    @Query("SELECT * FROM DoorbellModeGeoFenceActionEntity WHERE cameraId = :cameraId")
    fun getDoorbellModeGeoFenceActionsFlowByCamera(cameraId: String): Flow<DoorbellModeGeoFenceActionEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDoorbellModeGeoFenceAction(entity: DoorbellModeGeoFenceActionEntity)

    @Query("SELECT * FROM PrivacyModeGeoFenceActionEntity WHERE houseId = :houseId")
    fun getPrivacyModeGeoFenceActionsFlow(houseId: String): Flow<PrivacyModeGeoFenceActionEntity?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPrivacyModeGeoFenceAction(entity: PrivacyModeGeoFenceActionEntity)
}
