/*
 * Turns a geofence event into foreground-service starts, one per triggering fence that names a
 * device. Events with an error are logged and dropped, and only ENTER and EXIT transitions pass.
 * Each start carries the device id and the raw transition code, and each passing fence also posts
 * a debug notification.
 */
package com.brabefen.luna.autounlock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Receives the Auto-Unlock geofence transitions and hands each device's transition to the
 * Auto-Unlock foreground service. The request ids end in `_device_<id>`.
 */
class GeofenceBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val event = GeofencingEvent.fromIntent(intent) ?: return
        if (event.hasError()) {
            log.error("#AU-CHECK geofence error: {}", GeofenceStatusCodes.getStatusCodeString(event.errorCode))
            return
        }
        val transition = event.geofenceTransition
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT) return
        for (geofence in event.triggeringGeofences.orEmpty()) {
            val requestId = geofence.requestId
            // Leaving a wake-up ring means moving away from home: nothing to do.
            if (transition == Geofence.GEOFENCE_TRANSITION_EXIT && !requestId.contains(".Exit_device_")) continue
            // This is the text after the first "_device_", so "home.Exit_device_42" yields "42".
            // An id without "_device_" gives an empty string and is skipped.
            val deviceId = requestId.substringAfter("_device_", "")
            if (deviceId.isEmpty()) continue
            // The pre-increment gives each notification a fresh id, so one does not replace the
            // last.
            AuAux.showNotification(context.applicationContext, "Geofence $transition: $requestId", ++AuAux.debugNotifId)
            // An event with two device fences starts the service twice, once per device.
            ContextCompat.startForegroundService(
                context,
                Intent(context, AutoUnlockForegroundService::class.java)
                    .putExtra(EXTRA_DEVICE_ID, deviceId)
                    .putExtra(EXTRA_TRANSITION, transition),
            )
        }
    }

    companion object {
        val log: Logger = LoggerFactory.getLogger(GeofenceBroadcastReceiver::class.java.simpleName)

        const val EXTRA_DEVICE_ID = "com.brabefen.luna.AutoUnlock.DEVICE_ID"
        const val EXTRA_TRANSITION = "com.brabefen.luna.AutoUnlock.TRANSITION"
    }
}
