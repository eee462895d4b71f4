/*
 * alarmId is the primary key, so each hub has at most one row, and an insert with REPLACE
 * overwrites it. location is embedded as columns of this table.
 */
package com.brabefen.luna.alarms_cameras_common.geofence

import androidx.room.TypeConverters
import com.brabefen.luna.database.alarm.AlarmConverters
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.brabefen.luna.alarms.deviceSettings.alarmGeoFence.AlarmGeoFenceSettings

/**
 * The stored geofence reminders of one alarm hub.
 */
@TypeConverters(AlarmConverters::class)
@Entity
data class AlarmGeoFenceEntity(
    @PrimaryKey
    val alarmId: String,
    val areas: List<String>,
    val remindArm: Boolean,
    val remindDisarm: Boolean,
    @Embedded
    val location: LocationData,
) {
    /**
     * Maps the names used by the settings to this entity's columns, for example armReminder to
     * remindArm.
     */
    constructor(settings: AlarmGeoFenceSettings) : this(
        alarmId = settings.alarmId,
        areas = settings.areas,
        remindArm = settings.armReminder,
        remindDisarm = settings.disarmReminder,
        location = LocationData(settings.latitude, settings.longitude),
    )
}
