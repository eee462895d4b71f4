package com.brabefen.luna.alarms.deviceSettings.alarmGeoFence

/**
 * The geofence reminders of one alarm hub: where its house is, which areas the reminders cover
 * and whether to remind to arm on leaving and to disarm on arriving.
 */
data class AlarmGeoFenceSettings(
    val alarmName: String,
    val alarmId: String,
    val latitude: Double,
    val longitude: Double,
    val areas: List<String>,
    val armReminder: Boolean,
    val disarmReminder: Boolean,
)
