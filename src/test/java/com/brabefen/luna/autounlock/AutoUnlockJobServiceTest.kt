/*
 * Covers two entry points of AutoUnlockJobService. The first test checks that schedule leaves a
 * periodic job for this service pending in JobScheduler. The second test calls registerGeofences
 * directly with a lock's home point and a phone position. A recording delegate shows which fences
 * get armed: the exit fence when the phone is near home, and both wake-up fences when it is away.
 * The delegate's location methods do nothing, so the position passed in is the only input.
 */
package com.brabefen.luna.autounlock

import android.app.job.JobScheduler
import android.content.Context
import android.location.Location
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.database.DeviceLocation
import com.brabefen.luna.model.Lock
import com.brabefen.luna.utils.LocationResultDelegate
import io.reactivex.disposables.Disposable
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start schedules the geofence job; the job arms the fences that suit where the phone is. */
@RunWith(RobolectricTestRunner::class)
class AutoUnlockJobServiceTest {

    private val app = ApplicationProvider.getApplicationContext<Luna>()

    @Test
    fun scheduleRegistersThePeriodicJob() {
        // Schedules with its flag set to true; the job is looked up by its JOB_ID.
        AutoUnlockJobService.schedule(app, true)

        // getPendingJob returns null if nothing was scheduled, and the !! then fails the test.
        val job = app.getSystemService(JobScheduler::class.java).getPendingJob(AutoUnlockJobService.JOB_ID)
        assertEquals(AutoUnlockJobService::class.java.name, job!!.service.className)
        assertTrue(job.isPeriodic)
    }

    @Test
    fun atHomeTheExitFenceIsArmedAndAwayTheWakeUpFences() {
        val home = DeviceLocation(Lock("lock-1")).apply { setLocation(52.0, 4.0) }
        val fences = mutableListOf<String>()
        val delegate = RecordingDelegate(fences)

        // At 0.0005 degrees north, about 55 m from home, only the exit fence is armed.
        AutoUnlockJobService.registerGeofences(app, delegate, listOf(home), at(52.0005, 4.0))
        assertEquals(listOf("exit"), fences)

        fences.clear()
        // At 0.02 degrees north, about 2.2 km away, the list must be wakeUp followed by
        // innerWakeUp; list equality checks the order too.
        AutoUnlockJobService.registerGeofences(app, delegate, listOf(home), at(52.02, 4.0))
        assertEquals(listOf("wakeUp", "innerWakeUp"), fences)
    }

    private fun at(latitude: Double, longitude: Double) = Location("test").apply {
        this.latitude = latitude
        this.longitude = longitude
    }

    /**
     * Each fence method appends a fixed name to the shared list, so the test sees both which
     * fences were armed and in what order.
     */
    private class RecordingDelegate(val fences: MutableList<String>) : AutoUnlockJobServiceDelegate {
        override fun addExitGeofence(context: Context, deviceLocation: DeviceLocation) {
            fences += "exit"
        }

        override fun addInnerWakeUpGeofence(context: Context, deviceLocation: DeviceLocation) {
            fences += "innerWakeUp"
        }

        override fun addWakeUpGeofence(context: Context, deviceLocation: DeviceLocation) {
            fences += "wakeUp"
        }

        /**
         * Location lookups are no-ops here because registerGeofences is given its position
         * directly.
         */
        override fun checkoutLocation(
            locationResultDelegate: LocationResultDelegate,
            accuracyMeters: Int,
            onSuccess: Runnable,
            onInaccurate: Runnable,
        ) = Unit

        override fun removeLocationUpdates(onFinishJob: () -> Unit) = Unit

        override fun scanForLocation(
            context: Context,
            deviceLocations: List<DeviceLocation>,
            jobStopped: AtomicBoolean,
            timeout: Disposable?,
            onLocationResult: (Location) -> Unit,
            onLocationAvailability: () -> Unit,
            gotLocationProviderClient: () -> Unit,
            finishJob: () -> Unit,
        ) = Unit
    }
}
