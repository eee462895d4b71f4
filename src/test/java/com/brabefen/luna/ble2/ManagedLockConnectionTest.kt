/*
 * Tests opening and closing a managed lock connection. With Bluetooth off, open fails without
 * scanning. With it on, open waits for a scan result naming the lock and returns the lock with an
 * authorized connection. Close disconnects once and the lock loses that connection. Open runs on
 * the unconfined dispatcher, so it runs on the test thread until it suspends, and its result can
 * be read with getCompleted after the looper idles.
 */
package com.brabefen.luna.ble2

import android.bluetooth.le.ScanResult
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.model.Lock
import com.brabefen.luna.utils.AuResult
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** The lock connection the settings and setup screens open before they talk to a lock. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
class ManagedLockConnectionTest {

    /**
     * A shared singleton: the connection factory set below is reset at the end of the test.
     */
    private val manager = BrabeFenBluetoothManager.getInstance()

    /**
     * With the unconfined dispatcher, open runs at once on this thread up to its first suspension,
     * such as waiting on the scan.
     */
    private fun openAsync(connection: ManagedLockConnection, lock: Lock) =
        GlobalScope.async(Dispatchers.Unconfined) { connection.open(lock) }

    @Test
    fun bluetoothOffFailsAndFoundLockConnectsUntilClosed() {
        val adapter = manager.bluetoothAdapter!!
        shadowOf(adapter).setEnabled(false)
        val connection = ManagedLockConnection()
        val lock = Lock("lock-1")
        // getCompleted throws unless the deferred is done. It is done here because the disabled
        // adapter fails open without suspending.
        assertTrue(openAsync(connection, lock).getCompleted() is AuResult.Failure)
        connection.close()

        shadowOf(adapter).setEnabled(true)
        var disconnects = 0
        // A fake link that only counts disconnects, to check that close releases the link exactly
        // once.
        manager.connectionFactory = BrabeFenBluetoothManager.ConnectionFactory { id, _, _ ->
            object : BrabeFenBluetoothManager.GenericBluetoothConnection(id) {
                override fun disconnect() { disconnects++ }
            }
        }
        // This open suspends on the scan, so the deferred stays pending until the result below
        // arrives.
        val opening = openAsync(connection, lock)
        // The name matches the lock id, which is how the scan picks this device.
        val device = adapter.getRemoteDevice("00:11:22:33:44:01").also { shadowOf(it).setName("lock-1") }
        @Suppress("DEPRECATION")
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(0, ScanResult(device, null, -50, 0))
        // Runs the connection work the scan result queued on the main looper, so the deferred
        // completes before it is read.
        ShadowLooper.idleMainLooper()
        assertEquals(lock, (opening.getCompleted() as AuResult.Success).value)
        assertTrue(lock.hasAuthorizedConnection())

        connection.close()
        ShadowLooper.idleMainLooper()
        // A single disconnect shows close released the link once.
        assertEquals(1, disconnects)
        assertTrue(!lock.hasAuthorizedConnection())
        manager.connectionFactory = null
    }
}
