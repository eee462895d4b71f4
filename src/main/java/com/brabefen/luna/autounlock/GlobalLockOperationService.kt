/*
 * Registers a 200-metre exit geofence around a stored device location, so that leaving the area is
 * reported to GeofenceBroadcastReceiver through a broadcast PendingIntent. addExitGeofence builds
 * the fence and the request, starts AULeftHouseWorker, and then passes both to the Play Services
 * geofencing client. The client reports its result asynchronously to onAddGeofenceComplete, which
 * logs an analytics event and shows a debug notification. A missing location permission raises a
 * SecurityException, which is logged and not rethrown.
 */
package com.brabefen.luna.autounlock

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.brabefen.luna.analytics.LunaEvent
import com.brabefen.luna.database.DeviceLocation
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task

import javax.inject.Inject

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@SuppressLint("MissingPermission")
class GlobalLockOperationService @Inject constructor() : LockOperationServiceDelegate {
    companion object {
        val LOG: Logger = LoggerFactory.getLogger(LockOperationService::class.java.simpleName)

        /**
         * Completion callback for addGeofences. Pre-incrementing AuAux.debugNotifId gives each
         * debug notification a new id, so it does not replace the previous notification.
         */
        fun onAddGeofenceComplete(context: Context, task: Task<Void>) {
            if (task.isSuccessful) {
                LunaEvent("Auto-Unlock").putCustomAttribute("GEO_TAG", "Success setting Exit Geo - 200M").logThis()
                AuAux.showDebugNotification(context.applicationContext, "Job: Added Exit Geofence", ++AuAux.debugNotifId)
            } else {
                LunaEvent("Auto-Unlock").putCustomAttribute("GEO_TAG", "Failure setting Exit Geo - 200M").logThis()
                AuAux.showDebugNotification(context.applicationContext, "Job: Failed to Add Exit Geofence", ++AuAux.debugNotifId)
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun addExitGeofence(context: Context, deviceLocation: DeviceLocation) {
        val exitGeofence = Geofence.Builder()
            .setRequestId("com.brabefen.luna.AutoUnlock.Geofence.Exit_device_${deviceLocation.deviceID}")
            .setCircularRegion(deviceLocation.latitude, deviceLocation.longitude, 200f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
            .build()

        val geofencingRequest = GeofencingRequest.Builder().apply {
            // No initial-trigger flags are set, so registering while already outside the circle
            // fires no immediate event. Only a later crossing out of the circle does.
            setInitialTrigger(0)
        }.addGeofence(exitGeofence).build()

        val geofenceIntent = PendingIntent.getBroadcast(
            context,
            11679,
            Intent(context, GeofenceBroadcastReceiver::class.java),
            AutoUnlockForegroundService.getMutablePendingIntentForGeofence()
        )

        try {
            // The worker starts before registration and inside the try, so a SecurityException
            // from it is handled in the same way.
            AULeftHouseWorker.start(context)
            LocationServices.getGeofencingClient(context).addGeofences(geofencingRequest, geofenceIntent).addOnCompleteListener {
                onAddGeofenceComplete(context, it)
            }
        } catch (e: SecurityException) {
            LunaEvent("Auto-Unlock").putCustomAttribute("Error", "Failed setting Exit Geo - job").logThis()
            LOG.error("Location Permission not granted", e)
        }
    }
}
