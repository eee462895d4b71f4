/*
 * Room table row that stores one geofence privacy action for a house: which cameras it covers,
 * whether it is on, and the modes used when arriving and leaving.
 */
package com.brabefen.luna.alarms_cameras_common.geofence

import androidx.room.TypeConverters
import com.brabefen.luna.database.alarm.AlarmConverters
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey
import kotlinx.parcelize.Parcelize

/**
 * Deleting the geofence row with the same houseId also deletes these rows through the cascade, and
 * the converters let Room store the cameraIds list.
 */
@TypeConverters(AlarmConverters::class)
@Entity(
    foreignKeys = [ForeignKey(
        entity = GeoFenceEntity::class,
        parentColumns = ["houseId"], childColumns = ["houseId"],
        onDelete = ForeignKey.CASCADE
    )]
)
/**
 * Parcelable so a row can travel in a bundle, and id 0 lets Room assign the key on insert.
 */
@Parcelize
data class PrivacyModeGeoFenceActionEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    @ColumnInfo(index = true)
    val houseId: String,
    val cameraIds: List<String>,
    val enabled: Boolean = false,
    val arrivingMode: PrivacyGeofenceNotificationMode = PrivacyGeofenceNotificationMode.Toggle,
    val leavingMode: PrivacyGeofenceNotificationMode = PrivacyGeofenceNotificationMode.Text,
) : Parcelable
