package com.quabevan.network.model.lock

import com.google.gson.annotations.SerializedName

/**
 * The limits for the geofence, keyed by platform; only the 'ios' entry is read.
 */
data class GeofenceLimitsData(@SerializedName("ios") val iosLimits: GeofenceLimitsEntryData?)
