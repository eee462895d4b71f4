/*
 * Each test builds a lock through lock(), which starts the app to level 1, checks that
 * BluetoothAgentFactory is the manager's connection factory, grants BLUETOOTH_CONNECT and enables
 * the adapter. It also registers the lock with the cloud when asked. Every connection call runs
 * through whileScanning, which runs the call on an IO coroutine while the peripheral answers the
 * manager's scans. The first test opens, unlocks, locks and reads status; the second shows a lock
 * the cloud doesn't know being refused. The connection is always closed in finally.
 */
package com.quabevan.ble.connection

import android.Manifest
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.ble2.BluetoothAgentFactory
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.LockPeripheralStandIn
import com.brabefen.luna.waitUntil
import com.google.gson.JsonObject
import com.quabevan.ble.connection.supporting.Command
import com.quabevan.ble2.LockAction
import com.quabevan.model.Lock
import com.quabevan.model.supporting.position.LockPosition
import com.quabevan.network.AuResult
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The device library's lock connection (made by [ConnectionFactory]) reaches the lock through the
 * Bluetooth manager the app's start sets up: the link is handed out after the online handshake
 * (cloud and lock stand-ins), and its commands operate the lock.
 */
@OptIn(DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class LockConnectionTest {

    @get:Rule
    val cloud = CloudApiRule()

    /**
     * The app, the manager singleton and one peripheral are shared by all steps of a test.
     */
    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private val manager = BrabeFenBluetoothManager.getInstance()
    private val peer = LockPeripheralStandIn()

    @After
    fun tearDown() {
        // The manager is a singleton, so its factory is cleared so that no factory is left over
        // for the next test.
        manager.connectionFactory = null
    }

    private fun lock(id: String, known: Boolean): Lock {
        app.initToLevel(1)
        // Only after initToLevel(1) must the manager hold a BluetoothAgentFactory.
        assertTrue(manager.connectionFactory is BluetoothAgentFactory)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        if (known) {
            val post = URL(cloud.baseUrl() + "locks").openConnection() as HttpURLConnection
            post.requestMethod = "POST"
            post.doOutput = true
            post.setRequestProperty("Content-Type", "application/json")
            // Registers the lock ID with the cloud, and the request must return 200.
            post.outputStream.use { it.write("""{"LockID":"$id","LockName":"Front"}""".toByteArray()) }
            assertEquals(200, post.responseCode)
        }
        // The Lock carries only its id.
        return Lock().apply { this.id = id }
    }

    /** Runs [block] off the main thread while the lock answers the manager's scans. */
    private fun <T> whileScanning(id: String, block: suspend () -> T): T {
        // The block runs on Dispatchers.IO so the waiting thread stays free to answer scans.
        val result: Deferred<T> = GlobalScope.async(Dispatchers.IO) { block() }
        waitUntil(1000, 10, scanAnswering(manager, "00:11:22:33:44:2B", id, peer)) { result.isCompleted }
        // await returns the block's value or rethrows whatever it threw.
        if (result.isCompleted) return runBlocking { result.await() }
        throw AssertionError("no answer from $id")
    }

    @Test
    fun theConnectionOpensWithTheLocksStateAndUnlocksAndLocksIt() {
        val connection = ConnectionFactory.createLockConnection(lock("lock-q1", known = true))
        try {
            // Opening reports the lock's position, Locked.
            assertEquals(AuResult.Success(LockPosition.Locked), whileScanning("lock-q1") { connection.open() })
            assertTrue(connection.isConnected())

            assertEquals(AuResult.Success(LockAction.UNLOCK), whileScanning("lock-q1") { connection.send(Command.Unlock) })
            // The peripheral's own state confirms that the unlock reached it.
            assertEquals("Unlocked", peer.lockState)

            // A block of commands runs in order; the loop-back command answers its own value.
            val block = whileScanning("lock-q1") { connection.sendArray(Command.Lock, Command.LoopBack(7)) }
            // The array result is keyed by command; the values come out in sending order, Lock
            // first and then LoopBack(7).
            assertEquals(listOf(AuResult.Success(LockAction.LOCK), AuResult.Success(7)), (block as AuResult.Success).value.values.toList())
            assertEquals("Locked", peer.lockState)

            // The status answer comes back as the lock's payload.
            val status = whileScanning("lock-q1") { connection.send(Command.GetStatus) } as AuResult.Success
            assertEquals("Locked", (status.value as JsonObject).getAsJsonObject("payload")["lockState"].asString)
        } finally {
            runBlocking { connection.close() }
        }
    }

    /** A lock the cloud doesn't know gets no handshake: opening fails, and commands fail without reaching the lock. */
    @Test
    fun aFailedHandshakeFailsTheOpenAndNoCommandIsSent() {
        val connection = ConnectionFactory.createLockConnection(lock("lock-q2", known = false))
        try {
            val opened = whileScanning("lock-q2") { connection.open() }
            // The failure message is AuthorizationFailed.
            assertEquals("AuthorizationFailed", (opened as AuResult.Failure).error.message)
            assertFalse(connection.isConnected())

            assertTrue(whileScanning("lock-q2") { connection.send(Command.Unlock) } is AuResult.Failure)
            // The lock is still Locked after the Unlock attempt.
            assertEquals("Locked", peer.lockState)
        } finally {
            runBlocking { connection.close() }
        }
    }
}
