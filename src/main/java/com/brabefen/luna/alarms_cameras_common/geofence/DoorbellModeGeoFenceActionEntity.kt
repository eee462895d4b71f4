package com.brabefen.luna.alarms_cameras_common.geofence

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * The doorbell notification modes a camera switches to when its house's geofence is entered
 * ([homeMode]) or left ([awayMode]). Deleting the house's GeoFenceEntity row deletes these rows too.
 */
@Entity(
    foreignKeys = [ForeignKey(
        entity = GeoFenceEntity::class,
        parentColumns = ["houseId"], childColumns = ["houseId"],
        onDelete = ForeignKey.CASCADE
    )]
)
data class DoorbellModeGeoFenceActionEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    @ColumnInfo(index = true)
    val houseId: String,
    val cameraId: String,
    val enabled: Boolean = false,
    val homeMode: DoorbellGeofenceNotificationMode = DoorbellGeofenceNotificationMode.Call,
    val awayMode: DoorbellGeofenceNotificationMode = DoorbellGeofenceNotificationMode.Call,
)
