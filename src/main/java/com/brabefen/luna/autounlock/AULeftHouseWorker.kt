package com.brabefen.luna.autounlock

import android.annotation.SuppressLint
import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.brabefen.luna.database.DeviceLocation
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Started together with the exit fence: a while later it checks where the phone is and, when it
 * is already away from home, arms the wake-up fences in case the exit transition never arrived.
 */
class AULeftHouseWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    /** How the worker reaches the geofence delegate in the app's graph. */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface DelegateEntryPoint {
        fun autoUnlockJobServiceDelegate(): AutoUnlockJobServiceDelegate
    }

    @SuppressLint("MissingPermission")
    override fun doWork(): Result {
        val deviceLocations = DeviceLocation.getAllAutoUnlockEnabled()
        if (deviceLocations.isEmpty()) return Result.success()
        val location = try {
            Tasks.await(
                LocationServices.getFusedLocationProviderClient(applicationContext).lastLocation,
                LOCATION_WAIT_SECONDS,
                TimeUnit.SECONDS,
            )
        } catch (e: Exception) {
            log.error("#AU-CHECK no location for the left-house check (from job: {})", inputData.getBoolean(KEY_FROM_JOB, false), e)
            null
        } ?: return Result.success()
        val delegate = EntryPointAccessors.fromApplication(applicationContext, DelegateEntryPoint::class.java)
            .autoUnlockJobServiceDelegate()
        AutoUnlockJobService.registerGeofences(applicationContext, delegate, deviceLocations, location)
        return Result.success()
    }

    companion object {
        val log: Logger = LoggerFactory.getLogger(AULeftHouseWorker::class.java.simpleName)

        private const val WORK_NAME = "AULeftHouseWorker"
        private const val KEY_FROM_JOB = "fromJob"
        private const val LOCATION_WAIT_SECONDS = 30L
        private const val DELAY_MINUTES = 15L

        /** A check started by the job keeps one already queued; others replace it. */
        @JvmStatic
        @JvmOverloads
        fun start(context: Context, fromJob: Boolean = false) {
            val request = OneTimeWorkRequestBuilder<AULeftHouseWorker>()
                .setInitialDelay(DELAY_MINUTES, TimeUnit.MINUTES)
                .setInputData(workDataOf(KEY_FROM_JOB to fromJob))
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                if (fromJob) ExistingWorkPolicy.KEEP else ExistingWorkPolicy.REPLACE,
                request,
            )
        }
    }
}
