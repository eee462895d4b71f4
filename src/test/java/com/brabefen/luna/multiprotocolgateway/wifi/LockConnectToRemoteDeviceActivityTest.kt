/*
 * Starts LockConnectToRemoteDeviceActivity under Robolectric for a lock ID and waits for what the
 * page shows, with CloudApiRule's server running. The rows each test needs are saved before the
 * start and deleted in a finally block, so a failed wait still removes them. The three tests cover
 * a lock with no bridge, a lock whose bridge the current user owns, and an ID with no stored lock.
 */
package com.brabefen.luna.multiprotocolgateway.wifi

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.Role
import com.brabefen.luna.model.User
import com.brabefen.luna.model.intermediary.BridgeData
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.capabilities.BridgeCapabilitiesData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.texts
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Connecting a lock to one of the user's bridges or window actuator hubs, started for a lock as the Wi-Fi setup
 * starts it: the remote devices the lock could join are listed.
 */
@RunWith(RobolectricTestRunner::class)
class LockConnectToRemoteDeviceActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private fun start(lockId: String): Activity {
        // initToLevel(1) is called here as well, so a test that saves nothing still starts with
        // the app initialised.
        Luna.getApp().initToLevel(1)
        val intent = LockConnectToRemoteDeviceActivity.createIntent(ApplicationProvider.getApplicationContext(), lockId)
        return Robolectric.buildActivity(LockConnectToRemoteDeviceActivity::class.java, intent).setup().get()
    }

    /**
     * Each round idles the main looper for 16 ms and sleeps 10 ms, up to 1500 rounds, then throws
     * naming what never happened.
     */
    private fun runUntil(what: String, done: () -> Boolean) {
        repeat(1500) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("$what never happened")
    }

    @Test
    fun aLockWithNoRemoteDeviceToJoinIsToldNoneWasFound() {
        Luna.getApp().initToLevel(1)
        // Saves a house and a lock but no bridge, so the lock has nothing to join.
        val house = HouseData(House("house-r", "Home")).also { it.save() }
        val lock = LockData(Lock("lock-r").apply { name = "Front"; setHouseID("house-r") }).also { it.save() }
        try {
            val activity = start("lock-r")
            runUntil("the empty list") { activity.getString(R.string.no_remote_device_found) in texts(activity) }
        } finally {
            lock.delete()
            house.delete()
        }
    }

    @Test
    fun aBridgeOfALockTheUserOwnsIsOffered() {
        Luna.getApp().initToLevel(1)
        // The current user is "me", matching the owner added to lock-b below.
        User.setCurrentUser(User("me"))
        // The bridge lists lock-b, and its capabilities row is keyed by the bridge's serial S-b.
        val saved = listOf(HouseData(House("house-b", "Home")),
            LockData(Lock("lock-b").apply { setHouseID("house-b"); addUser(User("me"), Role.OWNER) }),
            BridgeData(Bridge("bridge-b", "S-b").apply { name = "Garage bridge"; lockIds = listOf("lock-b") }),
            BridgeCapabilitiesData("S-b", """{"numberOfDevicesSupported":2}"""))
        saved.forEach { it.save() }
        try {
            val activity = start("lock-b")
            runUntil("the bridge listed") { "Garage bridge" in texts(activity) }
        } finally {
            saved.forEach { it.delete() }
            // Clearing the current user keeps it from reaching later tests.
            User.setCurrentUser(null)
        }
    }

    @Test
    fun aLockMissingFromThePhoneLeavesThePage() {
        // No row exists for this ID, so the page is expected to finish instead of listing devices.
        val activity = start("lock-missing")
        runUntil("the page leaving") { activity.isFinishing }
    }
}
