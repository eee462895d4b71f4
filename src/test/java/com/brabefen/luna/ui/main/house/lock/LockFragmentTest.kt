package com.brabefen.luna.ui.main.house.lock

import android.Manifest
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.House
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.intermediary.HouseData
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.LockPeripheralStandIn
import com.brabefen.luna.waitUntil
import java.net.HttpURLConnection
import java.net.URL
import com.brabefen.luna.ui.main.house.HouseActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The lock tab's latch countdown: one already running continues for what is left, and its end clears the logged time. */
@RunWith(RobolectricTestRunner::class)
class LockFragmentTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val manager = BrabeFenBluetoothManager.getInstance()

    @After
    fun tearDown() {
        manager.connectionFactory = null
    }

    @Test
    fun aRunningLatchCountdownContinuesAndItsEndClearsTheLoggedTime() {
        Luna.getApp().initToLevel(1)
        HouseData(House("house-l", "Home")).save()
        LockData(Lock("lock-l").apply { name = "Front"; setHouseID("house-l") }).save()
        val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), "house-l", "lock-l")
        val activity = Robolectric.buildActivity(HouseActivity::class.java, intent).setup().get()
        val fragment = LockFragment.newInstance("lock-l", true, "house-l", null)
        // commitNow attaches the fragment synchronously, so the following wait sees the fragment's
        // own loading.
        activity.supportFragmentManager.beginTransaction().replace(R.id.house_fragment_container, fragment).commitNow()
        // The countdown's ticks show the lock's status: as on a device, it runs once the house load has given the fragment its lock.
        waitUntil { fragment.lock != null }

        // A 10 s latch whose countdown began 4 s ago, for an UNLATCHED status that arrived now.
        val began = System.currentTimeMillis() - 4_000
        // The log time and the latch time give the same start, so the remaining time is 10 s less
        // the 4 s passed, 6 s.
        fragment.logCountDownTimeManager.setLogTime("lock-l", began)
        // The status event is marked as arriving now, after the countdown began.
        fragment.lastEventTimeMillis = System.currentTimeMillis()
        fragment.onLatchTimeReceived(10_000, began)
        assertTrue(fragment.latchCountDownTimer is LatchCountDownTimer)

        // 7 s of looper time passes the remaining 6 s: the finished timer is cleared and the
        // lock's log time reads back as 0.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS)
        assertNull(fragment.latchCountDownTimer)
        assertEquals(0L, fragment.logCountDownTimeManager.getLogTime("lock-l"))
    }

    /** The lock tab's button operates the lock over the Bluetooth link the app's start set up (the lock stand-in behind it). */
    @Test
    fun theLockButtonLocksAndUnlocksOverTheLocksBluetoothLink() {
        val app = Luna.getApp()
        app.initToLevel(1)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        val post = URL(cloud.baseUrl() + "locks").openConnection() as HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        post.outputStream.use { it.write("""{"LockID":"lock-lb","LockName":"Front"}""".toByteArray()) }
        assertEquals(200, post.responseCode)
        HouseData(House("house-lb", "Home")).save()
        LockData(Lock("lock-lb").apply { name = "Front"; setHouseID("house-lb") }).save()
        // Empty capabilities are saved locally for the lock, so the fragment finds them stored.
        LockCapabilitiesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())).getLocal()
            .saveDeviceCapabilities("lock-lb", LockCapabilities())
        val peer = LockPeripheralStandIn()
        val waitFor = { condition: () -> Boolean -> waitUntil(500, 10, scanAnswering(manager, "00:11:22:33:44:1B", "lock-lb", peer), condition) }

        val intent = HouseActivity.createIntent(ApplicationProvider.getApplicationContext(), "house-lb", "lock-lb")
        val activity = Robolectric.buildActivity(HouseActivity::class.java, intent).setup().get()
        val fragment = LockFragment.newInstance("lock-lb", true, "house-lb", null)
        activity.supportFragmentManager.beginTransaction().replace(R.id.house_fragment_container, fragment).commitNow()
        // The wait holds until the fragment has built its controller and the lock's link is
        // authorized.
        waitFor { fragment.seamlessController != null && fragment.lock.hasAuthorizedConnection() }
        assertTrue(fragment.lock.hasAuthorizedConnection())

        // Nothing is known of the bolt yet: the button locks; then, locked, it unlocks.
        fragment.onLockButtonClick(fragment.binding.lockmanLockButtonLottie)
        waitFor { fragment.seamlessController.currentStatus.first == LockStatus.LOCKED }
        assertEquals(LockStatus.LOCKED, fragment.seamlessController.currentStatus.first)
        fragment.onLockButtonClick(fragment.binding.lockmanLockButtonLottie)
        waitFor { peer.lockState == "Unlocked" }
        assertEquals("Unlocked", peer.lockState)
    }
}
