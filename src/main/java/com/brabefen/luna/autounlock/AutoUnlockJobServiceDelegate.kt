/*
 * Declares what AutoUnlockJobService and AULeftHouseWorker call on the injected delegate. There
 * are three geofence registrations per device, chosen by registerGeofences according to distance
 * from home. There is also one location scan that receives the job's stop flag, its timeout and
 * its finish callback.
 */
package com.brabefen.luna.autounlock

import android.content.Context
import android.location.Location
import com.brabefen.luna.database.DeviceLocation
import com.brabefen.luna.utils.LocationResultDelegate
import io.reactivex.disposables.Disposable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * What [AutoUnlockJobService] asks of the location side: the geofences around each Auto-Unlock
 * device and one scan for the current location.
 */
interface AutoUnlockJobServiceDelegate {
    fun addExitGeofence(context: Context, deviceLocation: DeviceLocation)

    fun addInnerWakeUpGeofence(context: Context, deviceLocation: DeviceLocation)

    fun addWakeUpGeofence(context: Context, deviceLocation: DeviceLocation)

    fun checkoutLocation(
        locationResultDelegate: LocationResultDelegate,
        accuracyMeters: Int,
        onSuccess: Runnable,
        onInaccurate: Runnable,
    )

    /**
     * Takes the job's finish callback; the job passes it when its timeout fires and an empty
     * lambda when the system stops the job.
     */
    fun removeLocationUpdates(onFinishJob: () -> Unit)

    fun scanForLocation(
        context: Context,
        deviceLocations: List<DeviceLocation>,
        jobStopped: AtomicBoolean,
        timeout: Disposable?,
        onLocationResult: (Location) -> Unit,
        onLocationAvailability: () -> Unit,
        gotLocationProviderClient: () -> Unit,
        finishJob: () -> Unit,
    )
}
