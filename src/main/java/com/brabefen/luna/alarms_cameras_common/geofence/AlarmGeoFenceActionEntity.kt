/*
 * Room entity that stores, per house, an alarm id, its areas and arm and disarm reminder flags.
 * AlarmConverters lets Room store the areas list. Rows are deleted together with their parent
 * GeoFenceEntity row.
 */
package com.brabefen.luna.alarms_cameras_common.geofence

import androidx.room.TypeConverters
import com.brabefen.luna.database.alarm.AlarmConverters
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

@TypeConverters(AlarmConverters::class)
@Entity(
    foreignKeys = [
        ForeignKey(
            entity = GeoFenceEntity::class,
            parentColumns = ["houseId"],
            childColumns = ["houseId"],
            onDelete = ForeignKey.CASCADE,
        )
    ]
)
data class AlarmGeoFenceActionEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    // Foreign key to GeoFenceEntity row's houseId.
    @ColumnInfo(index = true)
    val houseId: String,
    val alarmId: String,
    val areas: List<String> = emptyList(),
    val armReminder: Boolean = false,
    val disarmReminder: Boolean = false
)
