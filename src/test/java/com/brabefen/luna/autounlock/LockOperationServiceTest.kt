package com.brabefen.luna.autounlock

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.LockPeripheralStandIn
import com.brabefen.luna.utils.busEvents.AutoUnlockEvent
import com.brabefen.luna.utils.libextensions.LunaBus
import com.squareup.otto.Bus
import com.brabefen.luna.waitUntil
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Auto-Unlock's background operation: the service started for a lock unlocks it over Bluetooth and posts the result. */
@RunWith(RobolectricTestRunner::class)
class LockOperationServiceTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    /**
     * The Bluetooth manager is a single shared instance, so anything the test changes on it is
     * reset in tearDown.
     */
    private val manager = BrabeFenBluetoothManager.getInstance()
    private val peer = LockPeripheralStandIn()

    /** Lock tabs that earlier tests in this JVM left open stay on the app's bus; they are not part of this run. */
    @Before
    fun dropStaleAutoUnlockSubscribers() {
        // Reaches into the private handler map of the Otto Bus and removes every handler
        // registered for AutoUnlockEvent.
        val handlers = Bus::class.java.getDeclaredField("handlersByType").apply { isAccessible = true }
        (handlers.get(LunaBus.getInstance()) as MutableMap<*, *>).remove(AutoUnlockEvent::class.java)
    }

    @After
    fun tearDown() {
        // Clears the shared manager's connection factory and the running flag so neither carries
        // into later tests.
        manager.connectionFactory = null
        LockOperationService.setRunning(false)
    }

    @Test
    fun theServiceStartedForALockUnlocksItAndPostsTheResult() {
        app.initToLevel(1)
        // Without the connect permission and an enabled adapter, the Bluetooth path would not be
        // taken.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        val post = URL(cloud.baseUrl() + "locks").openConnection() as HttpURLConnection
        post.requestMethod = "POST"
        post.doOutput = true
        post.setRequestProperty("Content-Type", "application/json")
        post.outputStream.use { it.write("""{"LockID":"lock-auop","LockName":"Front"}""".toByteArray()) }
        assertEquals(200, post.responseCode)
        val lock = Lock("lock-auop").apply { name = "Front"; setHouseID("house-1"); houseName = "Lake house" }
        LockData(lock).save()

        // operateLock only queues the service intent; the next lines read it and run the service
        // by hand.
        LockOperationService.operateLock(app, lock)
        val intent = shadowOf(app).nextStartedService
        assertEquals(LockOperationService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(LockOperationService::class.java, intent).create().get()
        // onHandleIntent blocks until the operation ends, so it runs on a worker thread while the
        // test thread drives the scan.
        val worker = Thread { service.onHandleIntent(intent) }.apply { start() }
        // The wait, with limits 1500 and 10, ends once the worker thread is no longer alive.
        waitUntil(1500, 10, scanAnswering(manager, "00:11:22:33:44:3A", "lock-auop", peer)) { !worker.isAlive }

        assertEquals("Unlocked", peer.lockState)
        // The result is read from the notification posted under id 3884; its title must be
        // auto_open_status_close formatted with the lock name.
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(3884)
        assertEquals(app.getString(R.string.auto_open_status_close, "Front"), shadowOf(posted).contentTitle)
    }
}
