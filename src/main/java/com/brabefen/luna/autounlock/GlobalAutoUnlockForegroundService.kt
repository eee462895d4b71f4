/*
 * Registers three circular geofences around a device location through Google Play services, a 1600
 * m and a 500 m entry fence and a 200 m exit fence, each delivering its transitions as a broadcast
 * to GeofenceBroadcastReceiver, and runs high-accuracy fused location updates. Each registration's
 * outcome goes to a companion handler that logs an analytics event and posts a debug notification.
 * On success, the wake-up and exit handlers can stop location updates and then call the caller's
 * stopSelf. requestLocationUpdates stores the client and callback in two fields that
 * stopLocationUpdates reads and clears, so stopping only removes updates after a request has set
 * both.
 */
package com.brabefen.luna.autounlock

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Looper
import com.brabefen.luna.analytics.LunaEvent
import com.brabefen.luna.database.DeviceLocation
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.system.LunaConfig
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.Task
import javax.inject.Inject
import org.slf4j.LoggerFactory

/**
 * Apart from the logger, the only state is the two location fields below, so the geofence methods
 * need nothing from earlier calls.
 */
class GlobalAutoUnlockForegroundService @Inject constructor(): AutoUnlockForegroundServiceDelegate {
    companion object {
        /**
         * The logger is tagged with AutoUnlockForegroundService's simple name, not this class's,
         * so its lines appear under that name.
         */
        private val logger = LoggerFactory.getLogger(AutoUnlockForegroundService::class.java.simpleName)

        /**
         * Runs from addWakeUpGeofence's completion listener with the finished Task; the stop flag
         * is that caller's stopService argument.
         */
        private fun onWakeUpGeofenceAdded(
            context: Context,
            shouldStopLocationUpdatesOnGeofenceRegistered: Boolean,
            autoUnlockForegroundService: GlobalAutoUnlockForegroundService,
            stopSelf: () -> Unit,
            task: Task<Void>
        ) {
            if (task.isSuccessful) {
                LunaEvent("Auto-Unlock").putCustomAttribute(
                    "GEO_TAG",
                    "Success setting Wake Up Geo - 1600M"
                ).logThis()

                // The pre-increment raises the shared counter before the call, so each
                // notification here gets a new id.
                AuAux.showNotification(
                    context.applicationContext,
                    "Service: Added Wakeup Geo",
                    ++AuAux.debugNotifId
                )

                // Updates are removed before stopSelf runs, while this delegate still holds the
                // client and callback that stopLocationUpdates needs.
                if (shouldStopLocationUpdatesOnGeofenceRegistered) {
                    autoUnlockForegroundService.stopLocationUpdates()
                    stopSelf()
                }
            } else {
                LunaEvent("Auto-Unlock").putCustomAttribute(
                    "GEO_TAG",
                    "Failed setting Wake Up Geo - 1600M"
                ).logThis()

                AuAux.showNotification(
                    context.applicationContext,
                    "Service: Failed to Add Wakeup Geo",
                    ++AuAux.debugNotifId
                )
            }
        }

        /**
         * The inner fence has no stop option; both outcomes are only logged and notified.
         */
        private fun onInnerWakeUpGeofenceAdded(
            context: Context,
            task: Task<Void>
        ) {
            if (task.isSuccessful) {
                LunaEvent("Auto-Unlock").putCustomAttribute(
                    "GEO_TAG",
                    "Success setting Inner Wake Up Geo - 500M"
                ).logThis()

                AuAux.showNotification(
                    context.applicationContext,
                    "Service: Added Inner Wakeup Geo",
                    ++AuAux.debugNotifId
                )
            } else {
                LunaEvent("Auto-Unlock").putCustomAttribute(
                    "GEO_TAG",
                    "Failed setting Wake Up Geo - 500M"
                ).logThis()

                AuAux.showNotification(
                    context.applicationContext,
                    "Service: Failed to Add Inner Wakeup Geo",
                    ++AuAux.debugNotifId
                )
            }
        }

        /**
         * Mirrors onWakeUpGeofenceAdded for the exit fence, including stopping updates and the
         * service only on success.
         */
        private fun onExitGeofenceAdded(
            context: Context,
            shouldStopLocationUpdatesOnGeofenceRegistered: Boolean,
            autoUnlockForegroundService: GlobalAutoUnlockForegroundService,
            stopSelf: () -> Unit,
            task: Task<Void>
        ) {
            if (task.isSuccessful) {
                LunaEvent("Auto-Unlock").putCustomAttribute(
                    "GEO_TAG",
                    "Success setting Exit Geo - 200M"
                ).logThis()

                AuAux.showNotification(
                    context.applicationContext,
                    "Service: Added Exit Geo",
                    ++AuAux.debugNotifId
                )

                if (shouldStopLocationUpdatesOnGeofenceRegistered) {
                    autoUnlockForegroundService.stopLocationUpdates()
                    stopSelf()
                }
            } else {
                LunaEvent("Auto-Unlock").putCustomAttribute(
                    "GEO_TAG",
                    "Failed setting Exit Geo - 200M"
                ).logThis()

                AuAux.showNotification(
                    context.applicationContext,
                    "Service: Failed to Add Exit Geo",
                    ++AuAux.debugNotifId
                )
            }
        }
    }

    /**
     * Adds an exit fence of 200 m, built and registered like the wake-up fence. The request id
     * carries the device ID, so each device gets its own fence, and adding it again with the same
     * id replaces the earlier one.
     */
    @SuppressLint("MissingPermission")
    override fun addExitGeofence(
        context: Context,
        deviceLocation: DeviceLocation,
        stopService: Boolean,
        stopSelf: () -> Unit
    ) {
        val geofence = Geofence.Builder()
            .setRequestId("com.brabefen.luna.AutoUnlock.Geofence.Exit" + "_device_" + deviceLocation.deviceID)
            .setCircularRegion(
                deviceLocation.latitude, deviceLocation.longitude, 200f
            )
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
            .build()

        // An initial trigger of 0 sets none of the enter, exit or dwell flags, so a device already
        // outside the circle at registration is not reported; only later exits fire.
        val geofencingRequest =
            GeofencingRequest.Builder().setInitialTrigger(0)
                .addGeofence(geofence).build()

        // Each of the three fences uses its own request code, so their PendingIntents stay
        // separate even though they target the same receiver intent.
        val geoPendingIntent = PendingIntent.getBroadcast(
            context,
            11679,
            Intent(context, GeofenceBroadcastReceiver::class.java),
            AutoUnlockForegroundService.getMutablePendingIntentForGeofence()
        )

        // Only a SecurityException thrown during the call is caught here; a failure reported later
        // arrives as an unsuccessful Task in the listener.
        try {
            // The worker is started before registration and whatever its outcome, so it runs even
            // if the exit fence fails to register.
            AULeftHouseWorker.start(context)

            LocationServices.getGeofencingClient(context)
                .addGeofences(geofencingRequest, geoPendingIntent)
                .addOnCompleteListener {
                    onExitGeofenceAdded(
                        context,
                        stopService,
                        this,
                        stopSelf,
                        it
                    )
                }
        } catch (se: SecurityException) {
            // The analytics event is recorded first, then the exception is logged locally with its
            // stack trace.
            logLocationPermissionException()

            logger.error("Location Permission not granted", se)
        }
    }

    /**
     * Adds a 500 m entry fence, with no completion effect beyond logging and a notification.
     */
    @SuppressLint("MissingPermission")
    override fun addInnerWakeUpGeofence(
        context: Context,
        deviceLocation: DeviceLocation
    ) {
        val geofence = Geofence.Builder()
            .setRequestId("com.brabefen.luna.AutoUnlock.Geofence.Enter.WakeUp.Inner" + "_device_" + deviceLocation.deviceID)
            .setCircularRegion(
                deviceLocation.latitude, deviceLocation.longitude, 500f
            )
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
            .build()

        val geofencingRequest =
            GeofencingRequest.Builder().setInitialTrigger(0)
                .addGeofence(geofence).build()

        val geoPendingIntent = PendingIntent.getBroadcast(
            context,
            22674,
            Intent(context, GeofenceBroadcastReceiver::class.java),
            AutoUnlockForegroundService.getMutablePendingIntentForGeofence()
        )

        try {
            LocationServices.getGeofencingClient(context)
                .addGeofences(geofencingRequest, geoPendingIntent)
                .addOnCompleteListener {
                    onInnerWakeUpGeofenceAdded(
                        context,
                        it
                    )
                }
        } catch (se: SecurityException) {
            logLocationPermissionException()

            logger.error("Location Permission not granted", se)
        }
    }

    /**
     * Adds the outermost, 1600 m entry fence; like the exit fence, on success it can stop updates
     * and the service.
     */
    @SuppressLint("MissingPermission")
    override fun addWakeUpGeofence(
        context: Context,
        deviceLocation: DeviceLocation,
        stopService: Boolean,
        stopSelf: () -> Unit
    ) {
        val geofence = Geofence.Builder()
            .setRequestId("com.brabefen.luna.AutoUnlock.Geofence.Enter.WakeUp" + "_device_" + deviceLocation.deviceID)
            .setCircularRegion(
                deviceLocation.latitude, deviceLocation.longitude, 1600f
            )
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
            .build()

        val geofencingRequest =
            GeofencingRequest.Builder().setInitialTrigger(0)
                .addGeofence(geofence).build()

        val geoPendingIntent = PendingIntent.getBroadcast(
            context,
            22673,
            Intent(context, GeofenceBroadcastReceiver::class.java),
            AutoUnlockForegroundService.getMutablePendingIntentForGeofence()
        )

        try {
            LocationServices.getGeofencingClient(context)
                .addGeofences(geofencingRequest, geoPendingIntent)
                .addOnCompleteListener {
                    onWakeUpGeofenceAdded(
                        context,
                        stopService,
                        this,
                        stopSelf,
                        it
                    )
                }
        } catch (se: SecurityException) {
            logLocationPermissionException()

            logger.error("Location Permission not granted", se)
        }
    }

    /**
     * Shared by all three geofence methods so a missing permission is reported under one attribute
     * value.
     */
    private fun logLocationPermissionException() {
        LunaEvent("Auto-Unlock").putCustomAttribute(
            "GEO_TAG", "Location Permission Exception"
        ).logThis()
    }

    /**
     * Set together by requestLocationUpdates and cleared together by stopLocationUpdates; both
     * stay null until the first request.
     */
    var fusedLocationProviderClient: FusedLocationProviderClient? = null
    var locationCallback: LocationCallback? = null

    /**
     * Filters a fix by its accuracy radius in metres and only then runs the callback, which reads
     * the location itself.
     */
    private fun handleLocationResult(
        locationResult: LocationResult?,
        goodLocationAccuracy: Int,
        onLocationChanged: Runnable
    ) {
        // The result can be null only through this nullable parameter; the callback in
        // requestLocationUpdates always passes a non-null one.
        when {
            // if locationResult is null, something is very wrong
            locationResult == null -> logger.error("locationResult is null in AutoUnlockForegroundService, this should never happen")

            // if we have location, check location accuracy
            else -> locationResult.lastLocation?.let { newLocation ->
                if (AppFeaturesModel.isDebugModeEnabled()) {
                    logger.debug(
                        "AutoUnlockForegroundService onLocationResult accuracy:${newLocation.accuracy}" + " lat:${newLocation.latitude} lng:${newLocation.longitude}"
                    )
                }

                // A fix with accuracy 35 passes a threshold of 40; one with 55 is dropped, unless
                // the config's auto-unlock debugging flag lets every fix through.
                if (newLocation.accuracy <= goodLocationAccuracy || LunaConfig.getConfig()
                        .isDebuggingAutoUnlock()
                ) {
                    onLocationChanged.run()
                }
            } ?: logger.error("locationResult is null in AutoUnlockForegroundService, this should never happen")
        }
    }

    @SuppressLint("MissingPermission")
    override fun requestLocationUpdates(
        context: Context,
        requestedInterval: Long,
        onLocationChanged: (location: Location) -> Unit
    ) {
        // Setting the fastest interval equal to the interval keeps updates from arriving faster
        // than requested, even when other requests on the device produce fixes more often.
        val locationRequest = LocationRequest()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationRequest.interval = requestedInterval
        locationRequest.fastestInterval = requestedInterval

        // The settings request asks for the dialog to be shown if needed and requires BLE as well
        // as location.
        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
            .setAlwaysShow(true)
            .setNeedBle(true)
        val locationSettingsRequest: LocationSettingsRequest = builder.build()

        val settingsClient = LocationServices.getSettingsClient(context)
        // The returned task is not awaited, so updates are requested next whatever the settings
        // check finds.
        settingsClient.checkLocationSettings(locationSettingsRequest)

        try {
            // Both fields are overwritten on every call, so stopLocationUpdates later acts on the
            // most recent client and callback.
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
            locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    // The accuracy threshold is 40 m; the runnable reads lastLocation again and
                    // hands it to the caller's lambda.
                    handleLocationResult(locationResult, 40) {
                        locationResult.lastLocation?.let(onLocationChanged) ?: logger.error("locationResult is null in ${AutoUnlockForegroundService::class.java.simpleName}, this should never happen")
                    }
                }
            }

            // The safe call returns null only when the client field is null, which is the only
            // case that logs this error.
            if (fusedLocationProviderClient?.requestLocationUpdates(
                    locationRequest,
                    locationCallback!!,
                    Looper.getMainLooper()
                ) == null
            ) {
                logger.error("can't get a ${FusedLocationProviderClient::class.java.simpleName} instance")
            }
        } catch (e: SecurityException) {
            // if permissions were removed while the service is running, e.g. user deleted app permissions
            LunaEvent("Auto-Unlock").putCustomAttribute(
                "Error", "Location Permissions missing - service"
            ).logThis()

            logger.error("Location Permissions not granted", e)
        }
    }

    /**
     * Removes updates only when both fields are set, then clears both. A second call therefore
     * finds the client null and logs an error instead of removing updates twice.
     */
    override fun stopLocationUpdates() {
        if (fusedLocationProviderClient != null && locationCallback != null) {
            fusedLocationProviderClient!!.removeLocationUpdates(locationCallback!!)

            locationCallback = null
            fusedLocationProviderClient = null
        } else if (fusedLocationProviderClient != null) {
            // This branch is reached when the client is set but the callback is null.
            logger.error("${LocationCallback::class.java.simpleName} has not been instantiated")
        } else {
            logger.error("${FusedLocationProviderClient::class.java.simpleName} has not been instantiated")
        }
    }
}
