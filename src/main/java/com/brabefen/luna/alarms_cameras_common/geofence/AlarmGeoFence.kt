package com.brabefen.luna.alarms_cameras_common.geofence

import androidx.room.Embedded
import androidx.room.Relation

/** A house's geofence with the alarm reminders set on it. */
data class AlarmGeoFence(
    @Embedded
    val geoFenceEntity: GeoFenceEntity,
    @Relation(parentColumn = "houseId", entityColumn = "houseId")
    val alarmGeoFenceActionEntity: AlarmGeoFenceActionEntity,
)
