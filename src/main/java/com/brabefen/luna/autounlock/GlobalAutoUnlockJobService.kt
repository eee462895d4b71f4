/*
 * Registers Play Services geofences around a saved device location and runs a one-off
 * high-accuracy location scan for a background job. Each add*Geofence method builds one geofence
 * keyed by the device ID. It ties that geofence to a broadcast PendingIntent for
 * GeofenceBroadcastReceiver under its own request code, and reports the outcome through a debug
 * notification from the companion. scanForLocation stores the fused client and a fresh callback in
 * the instance fields, and each location result passes through checkoutLocation, which counts
 * attempts and picks the accurate or inaccurate path. removeLocationUpdates reads those same
 * fields, so it detaches updates only after scanForLocation has set them.
 */
package com.brabefen.luna.autounlock

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.Looper

import com.brabefen.luna.analytics.LunaEvent
import com.brabefen.luna.database.DeviceLocation
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.utils.BrabeFenUtils
import com.brabefen.luna.utils.LocationResultDelegate
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task

import io.reactivex.disposables.Disposable

import java.util.concurrent.atomic.AtomicBoolean

import javax.inject.Inject

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/*
 * Job service delegate that registers the auto-unlock geofences and scans for the current location.
 */

class GlobalAutoUnlockJobService @Inject constructor() : AutoUnlockJobServiceDelegate {
    /**
     * Set by scanForLocation and read by the callback and removeLocationUpdates; it stays null
     * until a scan has started.
     */
    var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Created anew on each scanForLocation call; the not-null assertions in the removal calls rely
     * on it being set before updates are requested.
     */
    var locationCallback: LocationCallback? = null
    /**
     * Counts non-null location results in the current scan. checkoutLocation increments it,
     * scanForLocation resets it to 0, and the callback ends the job once it passes 25.
     */
    var locationCheckCount = 0

    @SuppressLint("MissingPermission")
    override fun addExitGeofence(context: Context, deviceLocation: DeviceLocation) {

        log.debug("#AU-CHECK AutoUnlockJobService addExitGeofence method called")

        // Exit-only fence with a 200 m radius around the device. The request ID embeds the device
        // ID, so each device gets its own fence and re-adding the same ID replaces the earlier
        // registration.
        val exitGeofence = Geofence.Builder()
                .setRequestId("com.brabefen.luna.AutoUnlock.Geofence.Exit_device_${deviceLocation.deviceID}")
                .setCircularRegion(
                        deviceLocation.latitude,
                        deviceLocation.longitude,
                        200.0f
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                .build()

        // An initial trigger of 0 sets no initial-trigger flags, so nothing fires just because the
        // device is already on one side of the circle when the fence is registered.
        val requestedGeofencesToAdd = GeofencingRequest.Builder()
                .setInitialTrigger(0)
                .addGeofence(exitGeofence)
                .build()

        // Each geofence method uses a different request code, so the three PendingIntents stay
        // distinct instead of one updating another under FLAG_UPDATE_CURRENT.
        val pendingIntent = PendingIntent.getBroadcast(
                context,
                11679,
                Intent(context, GeofenceBroadcastReceiver::class.java),
                getPendingIntentFlags()
        )

        try {
            // The left-house worker starts before the fence is registered, so it runs even if
            // adding the fence fails later; a SecurityException from either call skips the rest of
            // the block.
            AULeftHouseWorker.start(
                    context,
                    fromJob = true
            )

            // Registration completes asynchronously, and the listener only posts a success or
            // failure notification without retrying.
            LocationServices.getGeofencingClient(context)
                    .addGeofences(requestedGeofencesToAdd, pendingIntent)
                    .addOnCompleteListener { onExitGeofenceAdded(context, it) }

        } catch (e: SecurityException) {
            // Only a SecurityException is caught here; it is recorded as an analytics event and
            // the fence is not added.
            LunaEvent("Auto-Unlock")
                    .putCustomAttribute("Error", "Failed setting Exit Geo - job")
                    .logThis()
            log.error("Location Permission not granted", e)
        }
    }

    @SuppressLint("MissingPermission")
    override fun addInnerWakeUpGeofence(context: Context, deviceLocation: DeviceLocation) {

        log.debug("#AU-CHECK AutoUnlockJobService addInnerWakeUpGeofence method called")

        // Middle fence with a 500 m radius that fires on both entry and exit, so the receiver
        // hears about crossings in either direction.
        val enterInnerGeofence = Geofence.Builder()
                .setRequestId("com.brabefen.luna.AutoUnlock.Geofence.Enter.WakeUp.Inner_device_${deviceLocation.deviceID}")
                .setCircularRegion(
                        deviceLocation.latitude,
                        deviceLocation.longitude,
                        500.0f
                ).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                .build()

        val requestedGeofencesToAdd = GeofencingRequest.Builder()
                .setInitialTrigger(0)
                .addGeofence(enterInnerGeofence)
                .build()

        val pendingIntent = PendingIntent.getBroadcast(
                context,
                22674,
                Intent(context, GeofenceBroadcastReceiver::class.java),
                getPendingIntentFlags()
        )

        try {
            LocationServices.getGeofencingClient(context)
                    .addGeofences(requestedGeofencesToAdd, pendingIntent)
                    .addOnCompleteListener { onInnerWakeUpGeofenceAdded(context, it) }

        } catch (e: SecurityException) {
            LunaEvent("Auto-Unlock")
                    .putCustomAttribute("Error", "Failed setting Inner Wakeup Geo - job")
                    .logThis()
            log.error("Location Permission not granted", e)
        }
    }

    @SuppressLint("MissingPermission")
    override fun addWakeUpGeofence(context: Context, deviceLocation: DeviceLocation) {

        log.debug("#AU-CHECK AutoUnlockJobService addWakeUpGeofence method called")

        // Outermost fence, with a 1600 m radius and enter-only; it is the widest of the three
        // circles built on the same coordinates (200 m, 500 m, 1600 m).
        val enterGeofence = Geofence.Builder()
                .setRequestId("com.brabefen.luna.AutoUnlock.Geofence.Enter.WakeUp_device_${deviceLocation.deviceID}")
                .setCircularRegion(
                    deviceLocation.latitude,
                    deviceLocation.longitude,
                    1600.0f
                )
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .build()

        val requestedGeofencesToAdd = GeofencingRequest.Builder()
                .setInitialTrigger(0)
                .addGeofence(enterGeofence)
                .build()

        val pendingIntent = PendingIntent.getBroadcast(
                context,
                22673,
                Intent(context, GeofenceBroadcastReceiver::class.java),
                getPendingIntentFlags()
        )

        try {
            LocationServices.getGeofencingClient(context)
                    .addGeofences(requestedGeofencesToAdd, pendingIntent)
                    .addOnCompleteListener { onWakeUpGeofenceAdded(context, it) }

        } catch (e: SecurityException) {
            LunaEvent("Auto-Unlock")
                    .putCustomAttribute("Error", "Failed setting wakeUp Geo - job")
                    .logThis()
            log.error("Location Permission not granted", e)
        }
    }

    /**
     * Examines the newest fix and runs exactly one of the two callbacks. The accuracy test is
     * strict: with accuracyMeters 40, a 39.9 m fix succeeds while a 40.0 m fix goes to
     * onInaccurate. The auto-unlock debugging config flag sends every fix to onSuccess whatever
     * its accuracy. A null last location runs neither callback and does not raise
     * locationCheckCount.
     */
    override fun checkoutLocation(
            locationResultDelegate: LocationResultDelegate,
            accuracyMeters: Int,
            onSuccess: Runnable,
            onInaccurate: Runnable
    ) {
        locationResultDelegate.lastLocation?.let { lastLocation ->
            if (AppFeaturesModel.isDebugModeEnabled()) {
                log.debug(
                        "AutoUnlockJobService onLocationResult accuracy:${lastLocation.accuracy} " +
                                "lat:${lastLocation.latitude} lng:${lastLocation.longitude}"
                )
            }
            // Counted before the accuracy test, so accurate and inaccurate fixes both use up the
            // retry budget checked in scanForLocation.
            locationCheckCount++
            if (lastLocation.accuracy < accuracyMeters || LunaConfig.getConfig().isDebuggingAutoUnlock()) {
                onSuccess.run()
            } else {
                // couldn't get an accurate last location
                onInaccurate.run()
            }
        } ?: log.error("last location is null from ${LocationCallback::class.java.simpleName}, this should never happen")
    }

    /**
     * From Android 12 (S) a PendingIntent must state its mutability, so the mutable flag is
     * added only there, letting the geofencing event extras be filled in. FLAG_UPDATE_CURRENT
     * keeps the one PendingIntent per request code and
     * refreshes its extras.
     */
    fun getPendingIntentFlags(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
    }

    /**
     * Calls onFinishJob exactly once on every path. When both the client and the callback are set,
     * updates are removed and the method returns early; otherwise it falls through to the final
     * call.
     */
    override fun removeLocationUpdates(onFinishJob: () -> Unit) {
        fusedLocationClient?.let { client ->
            locationCallback?.let { client.removeLocationUpdates(it) }?.let {
                log.error("${LocationCallback::class.java.simpleName} has not been instantiated")
                onFinishJob()
                return
            }
        }
        log.error("${FusedLocationProviderClient::class.java.simpleName} has not been instantiated")
        onFinishJob()
    }

    /**
     * Starts high-accuracy updates (every 5 s, no faster than 1 s) on the main looper and reports
     * back through the lambdas. gotLocationProviderClient runs once updates are requested, and
     * onLocationResult gets the first fix better than 40 m. onLocationAvailability runs when the
     * provider reports location unavailable, and finishJob runs after a SecurityException or more
     * than 25 fixes. Nothing starts if jobStopped is already set.
     */
    @SuppressLint("MissingPermission")
    override fun scanForLocation(
            context: Context,
            deviceLocations: List<DeviceLocation>,
            jobStopped: AtomicBoolean,
            timeout: Disposable?,
            onLocationResult: (Location) -> Unit,
            onLocationAvailability: () -> Unit,
            gotLocationProviderClient: () -> Unit,
            finishJob: () -> Unit,
    ) {
        log.debug("#AU-CHECK AutoUnlockJobService scanForLocation method called")

        if (jobStopped.get()) {
            return
        }
        // The same request drives both the settings check and the update request below.
        val mLocationRequest = LocationRequest().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            interval = 5000L
            fastestInterval = 1000L
        }

        val builder = LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest)

        val client: SettingsClient =
            LocationServices.getSettingsClient(context.applicationContext)
        client.checkLocationSettings(builder.build())
        // Reset before the new callback is installed, so the retry limit counts only this scan's
        // fixes.
        locationCheckCount = 0
        locationCallback = object : LocationCallback() {
            override fun onLocationAvailability(locationAvailability: LocationAvailability) {
                // When the provider reports no location, updates are dropped at once rather than
                // waiting for the retry limit, and the caller decides what follows.
                if (!locationAvailability.isLocationAvailable) {
                    fusedLocationClient?.removeLocationUpdates(locationCallback!!)
                    onLocationAvailability.invoke()
                }
            }


            @SuppressLint("MissingPermission")
            override fun onLocationResult(locationResult: LocationResult) {
                // Locks on the callback object, so the accuracy check and the retry check for one
                // result finish before another result is handled.
                synchronized(this) {
                    // Once the job is marked stopped, results are no longer checked or delivered,
                    // though the retry check below still runs.
                    if (!jobStopped.get()) {
                        // A fix must be better than 40 m. An accurate fix is handed to the caller
                        // and stops updates; an inaccurate one only posts a debug notification and
                        // waits for the next fix.
                        checkoutLocation(
                                object : LocationResultDelegate {
                                    override fun getLastLocation(): Location? =
                                            locationResult.lastLocation

                                },
                                40,
                                {
                                    deliverLocationAndStop(
                                            locationResult,
                                            this@GlobalAutoUnlockJobService,
                                            onLocationResult
                                    )
                                },
                                { notifyInaccurateLocation(context) }
                        )
                    }
                    // Checked after every result, accurate or not. The 26th counted fix cancels
                    // the timeout, removes updates and calls finishJob; if that fix was also
                    // accurate, its location is delivered first.
                    if (locationCheckCount > 25) {
                        // too many location checks without an accurate fix; end this job
                        LunaEvent("Auto-Unlock")
                                .putCustomAttribute("Scheduled Job", "Max Location Retries")
                                .logThis()
                        AuAux.showNotification(
                                context.applicationContext,
                                "Job Max Location Retries",
                                ++AuAux.debugNotifId
                        )
                        if (timeout != null) {
                            BrabeFenUtils.safeUnsubscribe(timeout)
                        }
                        fusedLocationClient?.removeLocationUpdates(locationCallback!!)
                        finishJob()
                    }

                }
            }

            // Hands over the newest fix, if there is one, and removes updates through the
            // service's own fields so that the scan stops.
            private fun deliverLocationAndStop(
                    locationResult: LocationResult,
                    globalAutoUnlockJobService: GlobalAutoUnlockJobService,
                    onLocationResult: (Location) -> Unit
            ) {
                locationResult.lastLocation?.let { location ->
                    onLocationResult(location)
                }
                globalAutoUnlockJobService.fusedLocationClient?.removeLocationUpdates(
                        globalAutoUnlockJobService.locationCallback!!
                )
            }

            // Only posts a debug notification; the scan keeps running and the next fix is checked
            // again.
            private fun notifyInaccurateLocation(
                    context: Context
            ) {
                AuAux.showNotification(
                        context.applicationContext,
                        "Job Inaccurate Location",
                        ++AuAux.debugNotifId
                )
            }
        }

        try {
            // The client is stored before updates are requested so that the callback and
            // removeLocationUpdates can remove them later. gotLocationProviderClient runs right
            // after the request is issued, not after a first fix.
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
            fusedLocationClient?.let {
                fusedLocationClient?.requestLocationUpdates(
                        mLocationRequest,
                        locationCallback!!,
                        Looper.getMainLooper()
                )
            }
            gotLocationProviderClient()
        } catch (e: SecurityException) {
            // A missing location permission ends the job at once, recording only an analytics
            // event.
            LunaEvent("Auto-Unlock")
                    .putCustomAttribute("Error", "Location Exception - job")
                    .logThis()
            finishJob()
        }
    }

    companion object {
        val log: Logger =
                LoggerFactory.getLogger(AutoUnlockJobService::class.java.simpleName)

        /**
         * Like the two handlers below, this only reports through a debug notification whether
         * registration succeeded, each time taking the next ID from the shared counter.
         */
        private fun onExitGeofenceAdded(context: Context, task: Task<Void>) {
            if (task.isSuccessful) {
                AuAux.showNotification(
                        context.applicationContext,
                        "Job: Added Exit Geofence",
                        ++AuAux.debugNotifId
                )
            } else {
                AuAux.showNotification(
                        context.applicationContext,
                        "Job: Failed to Add Exit Geofence",
                        ++AuAux.debugNotifId
                )
            }
        }

        private fun onInnerWakeUpGeofenceAdded(context: Context, task: Task<Void>) {
            if (task.isSuccessful) {
                AuAux.showNotification(
                        context.applicationContext,
                        "Job: Added Inner Wakeup Geo",
                        ++AuAux.debugNotifId
                )
            } else {
                AuAux.showNotification(
                        context.applicationContext,
                        "Job: Failed to Add Inner Wakeup Geo",
                        ++AuAux.debugNotifId
                )
            }
        }

        private fun onWakeUpGeofenceAdded(context: Context, task: Task<Void>) {
            if (task.isSuccessful) {
                AuAux.showNotification(
                        context.applicationContext,
                        "Job: Added WakeUp Geofence",
                        ++AuAux.debugNotifId
                )
            } else {
                AuAux.showNotification(
                        context.applicationContext,
                        "Job: Failed to Add WakeUp Geofence",
                        ++AuAux.debugNotifId
                )
            }
        }
    }
}
