package com.brabefen.luna.alarms_cameras_common.geofence

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The geofence of one house: its centre. Alarm and camera actions refer to it by houseId.
 */
@Entity
data class GeoFenceEntity(
    @PrimaryKey
    val houseId: String,
    @Embedded
    val location: LocationData,
)

data class LocationData(
    val latitude: Double,
    val longitude: Double,
)
