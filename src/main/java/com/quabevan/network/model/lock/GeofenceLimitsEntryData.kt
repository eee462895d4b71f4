package com.quabevan.network.model.lock

import com.google.gson.annotations.SerializedName

/**
 * Holds the platform-specific geofence limits.
 */
data class GeofenceLimitsEntryData(@SerializedName("debounceInterval") val debounceInterval: Int?,
                                   @SerializedName("gpsAccuracyMultiplier") val gpsAccuracyMultiplier: Float?,
                                   @SerializedName("maximumGeofence") val maximumGeofence: Int?,
                                   @SerializedName("minimumGeofence") val minimumGeofence: Int?,
                                   @SerializedName("minGPSAccuracyRequired") val minimumGpsAccuracyRequired: Int?)
