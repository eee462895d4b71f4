/*
 * Room reads and writes the stored geofence reminders, one row per alarmId. Each update touches a
 * single column for the given alarmId and changes no row if that alarmId has no row.
 * AlarmConverters turns the areas list into a form Room can store.
 */
package com.brabefen.luna.alarms_cameras_common.geofence

import androidx.room.TypeConverters
import com.brabefen.luna.database.alarm.AlarmConverters
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Needed because updateAlarmGeoFenceAreasById binds a List<String> as a query parameter.
 */
@TypeConverters(AlarmConverters::class)
@Dao
interface AlarmGeoFenceDao {

    /**
     * Returns null when no row has this alarmId.
     */
    @Query("SELECT * FROM AlarmGeoFenceEntity WHERE alarmId = :alarmId")
    suspend fun getAlarmGeoFenceById(alarmId: String): AlarmGeoFenceEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAlarmGeoFence(alarmGeoFenceEntity: AlarmGeoFenceEntity)

    /**
     * The list is stored through AlarmConverters, just as the entity's areas column is.
     */
    @Query("UPDATE AlarmGeoFenceEntity SET areas = :areas WHERE alarmId = :alarmId")
    suspend fun updateAlarmGeoFenceAreasById(alarmId: String, areas: List<String>)

    @Query("UPDATE AlarmGeoFenceEntity SET remindArm = :value WHERE alarmId = :alarmId")
    suspend fun updateAlarmGeoFenceArmReminderById(alarmId: String, value: Boolean)

    @Query("UPDATE AlarmGeoFenceEntity SET remindDisarm = :value WHERE alarmId = :alarmId")
    suspend fun updateAlarmGeoFenceDisarmReminderById(alarmId: String, value: Boolean)

    /**
     * The embedded location puts latitude and longitude directly on this table, so they can be set
     * here by name.
     */
    @Query("UPDATE AlarmGeoFenceEntity SET latitude = :latitude, longitude = :longitude WHERE alarmId = :alarmId")
    suspend fun updateAlarmGeoFenceLocation(alarmId: String, latitude: Double, longitude: Double)

    /**
     * Splits a LocationData into the two columns that the query above sets.
     */
    suspend fun updateAlarmGeoFenceLocationById(alarmId: String, location: LocationData) =
        updateAlarmGeoFenceLocation(alarmId, location.latitude, location.longitude)
}
