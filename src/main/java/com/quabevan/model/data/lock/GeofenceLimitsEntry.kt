/*
 * Groups five non-null geofence numbers; only gpsAccuracyMultiplier is a Float.
 */
package com.quabevan.model.data.lock

data class GeofenceLimitsEntry(
    val debounceInterval: Int,
    val gpsAccuracyMultiplier: Float,
    val maximumGeofence: Int,
    val minimumGeofence: Int,
    val minimumGpsAccuracyRequired: Int
)
