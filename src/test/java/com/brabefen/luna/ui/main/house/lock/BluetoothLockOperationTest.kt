package com.brabefen.luna.ui.main.house.lock

import android.Manifest
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.ble2.LockAction
import com.brabefen.luna.Luna
import com.brabefen.luna.ble2.BluetoothAgentFactory
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.LockPeripheralStandIn
import com.brabefen.luna.waitUntil
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The lock tab's controller operates the lock over the Bluetooth link the app's start sets up: the
 * link is handed out once the online handshake (cloud and lock stand-ins) has made it Admin.
 */
@RunWith(RobolectricTestRunner::class)
class BluetoothLockOperationTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private val manager = BrabeFenBluetoothManager.getInstance()
    private val peer = LockPeripheralStandIn()
    /**
     * Synchronized, so appends from whichever thread delivers a callback do not race with the
     * test's reads of the list.
     */
    private val calls: MutableList<Pair<String, List<Any?>>> = Collections.synchronizedList(mutableListOf())
    /**
     * A dynamic proxy stands in for every LockOperationListener method: it records the method name
     * and its arguments (an empty list when there are none) and returns null.
     */
    private val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(LockOperationListener::class.java)) { _, method, args ->
        calls += method.name to (args?.toList() ?: emptyList())
        null
    } as LockOperationListener

    @After
    fun tearDown() {
        manager.connectionFactory = null
    }

    /** The lock tab's controller for [lockId], whose link is being opened; [known]: the cloud has the lock. */
    private fun start(lockId: String, known: Boolean): Pair<Lock, SeamlessController> {
        // Level 1 of the app's start is what installs BluetoothAgentFactory, as the next assertion
        // checks.
        app.initToLevel(1)
        assertTrue(manager.connectionFactory is BluetoothAgentFactory)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        if (known) {
            val post = URL(cloud.baseUrl() + "locks").openConnection() as HttpURLConnection
            post.requestMethod = "POST"
            post.doOutput = true
            post.setRequestProperty("Content-Type", "application/json")
            post.outputStream.use { it.write("""{"LockID":"$lockId","LockName":"Front"}""".toByteArray()) }
            assertEquals(200, post.responseCode)
        }
        val lock = Lock(lockId).apply { name = "Front" }
        val controller = SeamlessController(lock, listener, null)
        controller.updateWithChosenLock(lock)
        // Either outcome ends the wait, so the same helper serves the authorized case and the
        // refused one.
        waitFor(lockId) { lock.hasAuthorizedConnection() || lock.bluetoothConnectionError != null }
        return lock to controller
    }

    /** The lock is found by the scan, behind the stand-in's GATT link. */
    private fun waitFor(lockId: String, condition: () -> Boolean) =
        waitUntil(500, 10, scanAnswering(manager, "00:11:22:33:44:1A", lockId, peer), condition)

    @Test
    fun theLockIsUnlockedAndLockedAgainOverItsBluetoothLink() {
        val (lock, controller) = start("lock-ble1", known = true)
        try {
            assertTrue(lock.hasAuthorizedConnection())

            controller.sendLockAction(LockAction.UNLOCK)
            waitFor("lock-ble1") { controller.currentStatus.first == LockStatus.UNLOCKED }
            assertEquals(LockStatus.UNLOCKED, controller.currentStatus.first)
            assertEquals("Unlocked", peer.lockState)

            // The button toggles: an unlocked lock is locked.
            controller.operateLock()
            waitFor("lock-ble1") { controller.currentStatus.first == LockStatus.LOCKED }
            assertEquals("Locked", peer.lockState)
            // Two successes: one for the UNLOCK action and one for the toggle's LOCK.
            assertEquals(2, calls.count { it.first == "onBluetoothOperationSuccess" })
            assertTrue(calls.none { it.first == "onBluetoothConnectionFailure" })
        } finally {
            // Disconnecting in finally keeps a failed assertion from leaving the link open.
            controller.forcefulDisconnect()
        }
    }

    /** A lock the cloud doesn't know gets no handshake: the link is refused and the action is not sent. */
    @Test
    fun aFailedHandshakeGivesNoLinkAndTheActionFails() {
        val (lock, controller) = start("lock-ble2", known = false)
        try {
            assertFalse(lock.hasAuthorizedConnection())
            assertEquals(BrabeFenBluetoothManager.GetConnectionError.AuthorizationFailed, lock.bluetoothConnectionError)

            controller.sendLockAction(LockAction.UNLOCK)
            // Runs the main looper's queued work so the failure callback has been delivered before
            // it is read.
            ShadowLooper.idleMainLooper()
            // The last failure carries the reason and the error name as two strings.
            assertEquals(listOf("NOT_CONNECTED", "AuthorizationFailed"), calls.last { it.first == "onBluetoothConnectionFailure" }.second)
            assertEquals("Locked", peer.lockState)
        } finally {
            controller.forcefulDisconnect()
        }
    }
}
