/*
 * Runs the Bluetooth manager against Robolectric's shadow adapter and scanner. With the adapter
 * off, a lock connection request is refused and the manager reports Bluetooth as disabled. With it
 * on, a lock scan sets the state to Scanning, hands back found locks ordered strongest signal
 * first, and cancelling it returns the manager to Idle. A second test asks for two locks back to
 * back, answers no scan, and moves the main looper clock forward 31 seconds; both requests must
 * then end in PeripheralNotFound.
 */
package com.brabefen.ble2

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.time.Duration
import java.util.SortedSet

/** The phone's Bluetooth as the lock screens and setup flows use it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BrabeFenBluetoothManagerTest {

    @Test
    fun bluetoothOffRefusesConnectionsAndScansFindLocksNearestFirst() {
        val manager = BrabeFenBluetoothManager.getInstance()
        val adapter = manager.bluetoothAdapter!!
        // The adapter is switched off before the request, so the refusal the assertions expect
        // comes from the disabled state.
        shadowOf(adapter).setEnabled(false)

        var error: BrabeFenBluetoothManager.GetConnectionError? = null
        manager.getConnection(
            "lock-1",
            BrabeFenBluetoothManager.ConnectionOptions(BrabeFenBluetoothManager.GetConnectionOptions.LOCK),
        ) { _, e -> error = e }
        // The looper is not idled before these checks, so the test expects the error to reach the
        // callback during getConnection itself.
        assertTrue(BrabeFenBluetoothManager.isBleDisabled())
        assertEquals(BrabeFenBluetoothManager.State.BluetoothDisabled, manager.state)
        assertEquals(BrabeFenBluetoothManager.GetConnectionError.BluetoothDisabled, error)

        shadowOf(adapter).setEnabled(true)
        var found: SortedSet<BrabeFenScanResult>? = null
        manager.scanForDevices(BrabeFenBluetoothManager.ScanOptions.AllLocks { found = it })
        assertEquals(BrabeFenBluetoothManager.State.Scanning, manager.state)
        val far = adapter.getRemoteDevice("00:11:22:33:44:01").also { shadowOf(it).setName("far-lock") }
        val near = adapter.getRemoteDevice("00:11:22:33:44:02").also { shadowOf(it).setName("near-lock") }
        // single() also fails the test unless the scan registered exactly one callback with the
        // shadow scanner.
        val callback = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
        // The far device is reported first, at RSSI -90, so the ordering checked below cannot just
        // follow arrival order.
        @Suppress("DEPRECATION")
        callback.onScanResult(0, ScanResult(far, null, -90, 0))
        @Suppress("DEPRECATION")
        callback.onScanResult(0, ScanResult(near, null, -40, 0))
        // Results are read only after the main looper runs whatever the scan callback posted.
        ShadowLooper.idleMainLooper()

        // near-lock (-40) comes before far-lock (-90), and lockId matches the device name set
        // above.
        assertEquals(listOf("near-lock", "far-lock"), found!!.map { it.lockId })
        manager.cancelScan()
        assertEquals(BrabeFenBluetoothManager.State.Idle, manager.state)
    }

    @Test
    fun aConnectionSoughtWhileAnotherIsSoughtStillEndsWhenItsLockIsNotFound() {
        val manager = BrabeFenBluetoothManager.getInstance()
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        val options = BrabeFenBluetoothManager.ConnectionOptions(BrabeFenBluetoothManager.GetConnectionOptions.LOCK)
        val errors = mutableListOf<BrabeFenBluetoothManager.GetConnectionError?>()
        manager.getConnection("lock-a", options) { _, e -> errors += e }
        manager.getConnection("lock-b", options) { _, e -> errors += e }
        // No scan is answered, so after 31 seconds of looper time neither lock has been found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))

        // One error per request, so the second request did not replace or swallow the first.
        assertEquals(List(2) { BrabeFenBluetoothManager.GetConnectionError.PeripheralNotFound }, errors)
    }
}
