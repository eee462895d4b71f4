package com.brabefen.luna.autounlock

import android.content.Context
import android.location.Location
import com.brabefen.luna.database.DeviceLocation

/**
 * What [AutoUnlockForegroundService] asks of the location side: the geofences around a device and
 * continuous location updates while the user approaches home.
 */
interface AutoUnlockForegroundServiceDelegate {
    fun addExitGeofence(context: Context, deviceLocation: DeviceLocation, stopService: Boolean, stopSelf: () -> Unit)

    fun addInnerWakeUpGeofence(context: Context, deviceLocation: DeviceLocation)

    fun addWakeUpGeofence(context: Context, deviceLocation: DeviceLocation, stopService: Boolean, stopSelf: () -> Unit)

    fun requestLocationUpdates(context: Context, requestedInterval: Long, onLocationChanged: (location: Location) -> Unit)

    fun stopLocationUpdates()
}
