package com.brabefen.luna.autounlock

import android.content.Context
import com.brabefen.luna.database.DeviceLocation

/** What [LockOperationService] asks of the location side once the door was unlocked. */
interface LockOperationServiceDelegate {
    fun addExitGeofence(context: Context, deviceLocation: DeviceLocation)
}
