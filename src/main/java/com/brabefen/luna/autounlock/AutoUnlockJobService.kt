package com.brabefen.luna.autounlock

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.location.Location
import com.brabefen.luna.database.DeviceLocation
import dagger.hilt.android.AndroidEntryPoint
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Periodic job that keeps the Auto-Unlock geofences in place: it finds where the phone is and, for
 * each device with Auto-Unlock on, registers the exit fence when the phone is at home or the
 * wake-up fences when it is away. The work itself is done by [AutoUnlockJobServiceDelegate].
 */
@AndroidEntryPoint
class AutoUnlockJobService : JobService() {

    @Inject
    lateinit var delegate: AutoUnlockJobServiceDelegate

    private val jobStopped = AtomicBoolean(false)
    private var timeout: Disposable? = null

    override fun onStartJob(params: JobParameters): Boolean {
        val deviceLocations: List<DeviceLocation> = DeviceLocation.getAllAutoUnlockEnabled()
        if (deviceLocations.isEmpty()) {
            log.debug("#AU-CHECK no device has Auto-Unlock enabled, nothing to do")
            return false
        }
        jobStopped.set(false)
        val finishJob: () -> Unit = {
            timeout?.dispose()
            jobFinished(params, false)
        }
        // Gives up when no accurate location arrives in time.
        timeout = Observable.timer(SCAN_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .subscribe { delegate.removeLocationUpdates(finishJob) }
        delegate.scanForLocation(
            this,
            deviceLocations,
            jobStopped,
            timeout,
            onLocationResult = { location ->
                registerGeofences(this, delegate, deviceLocations, location)
                finishJob()
            },
            onLocationAvailability = { log.debug("#AU-CHECK location not available") },
            gotLocationProviderClient = { log.debug("#AU-CHECK waiting for a location") },
            finishJob = finishJob,
        )
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        jobStopped.set(true)
        timeout?.dispose()
        delegate.removeLocationUpdates {}
        return true
    }

    companion object {
        val log: Logger = LoggerFactory.getLogger(AutoUnlockJobService::class.java.simpleName)

        const val JOB_ID = 6271

        /** Radius (m) of the exit fence: inside it the phone counts as at home. */
        const val HOME_RADIUS_METERS = 200f

        private const val SCAN_TIMEOUT_SECONDS = 120L
        private val PERIOD_MILLIS = TimeUnit.MINUTES.toMillis(30)

        /**
         * Schedules the periodic job. An already scheduled job is kept unless [override] is set.
         */
        @JvmStatic
        fun schedule(context: Context, override: Boolean) {
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            if (!override && scheduler.getPendingJob(JOB_ID) != null) {
                log.debug("#AU-CHECK job already scheduled")
                return
            }
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, AutoUnlockJobService::class.java))
                .setPeriodic(PERIOD_MILLIS)
                .setPersisted(false)
                .build()
            val result = scheduler.schedule(job)
            log.debug("#AU-CHECK job scheduled: {}", result == JobScheduler.RESULT_SUCCESS)
        }

        /** At home: watch for leaving. Away: watch for coming back. */
        @JvmStatic
        fun registerGeofences(
            context: Context,
            delegate: AutoUnlockJobServiceDelegate,
            deviceLocations: List<DeviceLocation>,
            location: Location,
        ) {
            for (deviceLocation in deviceLocations) {
                val home = Location("home").apply {
                    latitude = deviceLocation.latitude
                    longitude = deviceLocation.longitude
                }
                if (location.distanceTo(home) <= HOME_RADIUS_METERS) {
                    delegate.addExitGeofence(context, deviceLocation)
                } else {
                    delegate.addWakeUpGeofence(context, deviceLocation)
                    delegate.addInnerWakeUpGeofence(context, deviceLocation)
                }
            }
        }
    }
}
