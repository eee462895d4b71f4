/*
 * Receives broadcasts and turns each into a one-time WorkManager job run by
 * AlarmCameraGeofenceWorker. onReceive first tries handleGeofenceIntent, which parses a Play
 * services geofencing event and enqueues unique work carrying the house id and transition type.
 * Only when the intent holds no geofencing event does it fall back to enqueueExtrasWork, which
 * copies the bundle stored by createIntent into the work input. Both requests ask for expedited
 * execution and run as normal work once the expedited quota is used up.
 */
package com.brabefen.luna.alarms_cameras_common.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import org.slf4j.LoggerFactory

class AlarmCameraGeofenceBroadcastReceiver : BroadcastReceiver() {
    companion object {
        val logger = LoggerFactory.getLogger("AlarmCameraGeofenceBroadcastReceiver")

        /**
         * Unique work name used with REPLACE, so a newer geofence transition replaces any pending
         * or running job for an earlier one.
         */
        const val GEOFENCE_WORK_ID = "alarm_camera_geofence_trigger_work"
        const val GEOFENCE_TRANSITION_KEY = "GEOFENCE_TRANSITION_KEY"

        /**
         * Wraps the given bundle under the key that enqueueExtrasWork reads back. Such intents
         * take the extras path when fromIntent finds no geofencing event in them.
         */
        fun createIntent(context: Context, extras: Bundle): Intent {
            return Intent(context, AlarmCameraGeofenceBroadcastReceiver::class.java).apply {
                putExtra("EXTRA_BUNDLE", extras)
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        logger.info("onReceive, ${if (intent != null && intent.extras != null) intent.extras!!.keySet() else null}")
        // A null context or intent is dropped without enqueuing anything. The extras path runs
        // only when handleGeofenceIntent returns false.
        if (context != null && intent != null && !handleGeofenceIntent(context, intent)) {
            enqueueExtrasWork(context, intent)
        }
    }

    fun enqueueExtrasWork(context: Context, intent: Intent): Boolean {
        // Returns false and enqueues nothing when the intent has no wrapped bundle.
        val data = intent.getBundleExtra("EXTRA_BUNDLE") ?: return false

        // Cancel the original notification
        data.getNumber("notificationId")?.toInt()?.let { notificationId ->
            NotificationManagerCompat
                .from(context.applicationContext)
                .cancel(notificationId)
        }

        // Convert bundle to map so we can put it into a work request
        val dataMap = data.keySet().associateWith { key -> data.get(key) }

        // Create the work
        val workRequest = OneTimeWorkRequestBuilder<AlarmCameraGeofenceWorker>()
            .setInputData(Data.Builder().putAll(dataMap)
                .putBoolean("extra_work", true).build())
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .build()

        // This uses plain enqueue, not unique work, so every extras broadcast gets its own job.
        // The extra_work flag marks input that came from this path.
        WorkManager
            .getInstance(context)
            .enqueue(workRequest)

        return true
    }

    /**
     * Returns true whenever the intent parses as a geofencing event, error events included, so the
     * caller skips the extras path.
     */
    fun handleGeofenceIntent(context: Context, intent: Intent): Boolean {
        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        if (geofencingEvent != null) {
            // An error is logged and the broadcast is treated as handled, with no work
            // enqueued.
            if (geofencingEvent.hasError()) {
                // Turns the numeric error code into its status name for the log.
                val errorMessage = GeofenceStatusCodes
                    .getStatusCodeString(geofencingEvent.errorCode)
                logger.error(errorMessage)
                return true
            }

            // Setup the work request
            val workData = Data.Builder()
                .putString("house_id", intent.getStringExtra("house_id"))
                .putInt(GEOFENCE_TRANSITION_KEY, geofencingEvent.geofenceTransition)
                .build()

            // The input holds the house_id extra, which is null if the intent lacks it, and the
            // transition code under GEOFENCE_TRANSITION_KEY.
            val workRequest = OneTimeWorkRequestBuilder<AlarmCameraGeofenceWorker>()
                .setInputData(workData)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()

            // Enqueue the work
            WorkManager
                .getInstance(context)
                .enqueueUniqueWork(
                    GEOFENCE_WORK_ID,
                    ExistingWorkPolicy.REPLACE,
                    workRequest
                )

            // If we get here then the broadcast was a geofencing broadcast
            return true
        }

        // If we get here then the broadcast was likely an extra, don't try to handle it as a geofence
        return false
    }
}
