package com.brabefen.luna.autounlock

import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.database.DeviceLocation
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.LockData
import com.google.android.gms.location.Geofence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Coming near home, the service follows the phone and starts the unlock operation once it is at the door. */
@RunWith(RobolectricTestRunner::class)
class AutoUnlockForegroundServiceTest {

    private val app = ApplicationProvider.getApplicationContext<Luna>()

    /**
     * Clears LockOperationService's running flag so a later test does not start with it set.
     */
    @After
    fun tearDown() = LockOperationService.setRunning(false)

    @Test
    fun approachingHomeUnlocksOnlyOnceInsideTheHomeCircle() {
        // The app is initialised to level 1 before any lock data is stored.
        app.initToLevel(1)
        val lock = Lock("lock-1").apply { name = "Front"; setHouseID("house-1"); houseName = "Lake house" }
        LockData(lock).save()
        // The lock's home point is 52.0, 4.0, with auto-unlock on; both positions below are
        // measured from here.
        DeviceLocation(lock).apply { setLocation(52.0, 4.0); enableAutoUnlock(true) }.save()
        val service = Robolectric.buildService(AutoUnlockForegroundService::class.java).create().get()
        var onLocation: ((Location) -> Unit)? = null
        // The delegate stands in for fence and location work; only requestLocationUpdates does
        // anything, keeping the callback the service passes in.
        service.delegate = object : AutoUnlockForegroundServiceDelegate {
            override fun addExitGeofence(context: Context, deviceLocation: DeviceLocation, stopService: Boolean, stopSelf: () -> Unit) = Unit
            override fun addInnerWakeUpGeofence(context: Context, deviceLocation: DeviceLocation) = Unit
            override fun addWakeUpGeofence(context: Context, deviceLocation: DeviceLocation, stopService: Boolean, stopSelf: () -> Unit) = Unit
            override fun requestLocationUpdates(context: Context, requestedInterval: Long, onLocationChanged: (location: Location) -> Unit) {
                onLocation = onLocationChanged
            }
            override fun stopLocationUpdates() = Unit
        }

        // Starts the service with the same extras the geofence receiver uses: lock-1 and an
        // entering transition.
        service.onStartCommand(
            Intent().putExtra(GeofenceBroadcastReceiver.EXTRA_DEVICE_ID, "lock-1")
                .putExtra(GeofenceBroadcastReceiver.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER), 0, 1,
        )
        // 0.01 degrees of latitude is about 1.1 km from home, which is too far, so no service has
        // been started.
        onLocation!!(at(52.01, 4.0))
        assertNull(shadowOf(app).nextStartedService)

        // 0.0005 degrees of latitude is about 55 m from home, and this position starts
        // LockOperationService.
        onLocation!!(at(52.0005, 4.0))
        val started = shadowOf(app).nextStartedService
        assertEquals(LockOperationService::class.java.name, started.component!!.className)
        assertEquals("lock-1", started.getStringExtra("com.brabefen.lock_extras_key"))
    }

    /**
     * Builds a Location with only latitude and longitude set; no accuracy or time is given.
     */
    private fun at(latitude: Double, longitude: Double) = Location("test").apply {
        this.latitude = latitude
        this.longitude = longitude
    }
}
