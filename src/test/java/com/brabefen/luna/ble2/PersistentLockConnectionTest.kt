/*
 * Tests sending lock actions through a persistent lock connection. Without a link, an action
 * errors. Given a link, ensureBLEConnection opens it by scanning for the lock, then runs the
 * action single over it. Reads made over the open link also update the lock's door state. A
 * parameter the fake link doesn't answer errors. The Bluetooth manager singleton is shared, so the
 * fake connection factory is cleared at the end.
 */
package com.brabefen.luna.ble2

import android.bluetooth.le.ScanResult
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.ble2.LockAction
import com.brabefen.ble2.LockActionResult
import com.brabefen.ble2.proto.DoorState
import com.brabefen.ble2.proto.LockState
import com.brabefen.luna.model.Lock
import com.brabefen.luna.utils.AuResult
import io.reactivex.Single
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

/** Calibration and its test operations send lock actions over a link they open first. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
class PersistentLockConnectionTest {

    @Test
    fun lockActionGoesOverTheOpenedLinkAndFailsWithoutOne() {
        val manager = BrabeFenBluetoothManager.getInstance()
        val adapter = manager.bluetoothAdapter!!
        shadowOf(adapter).setEnabled(true)
        val lock = Lock("lock-2")
        // No link has been opened for lock-2 yet, so the unlock single errors once instead of
        // completing.
        assertTrue(lock.sendLockActionRx(LockAction.UNLOCK).test().errorCount() == 1)

        // Only unlock and door-state reads are answered here. The other calls are left to the base
        // connection class.
        manager.connectionFactory = BrabeFenBluetoothManager.ConnectionFactory { id, _, _ ->
            object : BrabeFenBluetoothManager.GenericBluetoothConnection(id) {
                override fun disconnect() = Unit
                override fun sendLockAction(action: LockAction): Single<LockActionResult> =
                    Single.just(LockActionResult(action, LockState.Unlocked))
                override fun getDoorState(): Single<DoorState> = Single.just(DoorState.CLOSED)
            }
        }
        val connection = PersistentLockConnection(lock)
        // ensureBLEConnection is handed the action single and completes only after the scan below
        // finds the lock and the link is up.
        val result = GlobalScope.async(Dispatchers.Unconfined) {
            connection.ensureBLEConnection(lock.sendLockActionRx(LockAction.UNLOCK))
        }
        // Named as the lock's id, so the scan result matches lock-2.
        val device = adapter.getRemoteDevice("00:11:22:33:44:02").also { shadowOf(it).setName("lock-2") }
        @Suppress("DEPRECATION")
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single().onScanResult(0, ScanResult(device, null, -50, 0))
        // Delivers the queued connection and action work, so the deferred holds its result.
        ShadowLooper.idleMainLooper()
        // The result is the fake's answer, so the unlock really went over the opened link.
        assertEquals(LockActionResult(LockAction.UNLOCK, LockState.Unlocked), (result.getCompleted() as AuResult.Success).value)
        // The door state read is kept for the auto-lock status that follows it.
        assertEquals(DoorState.CLOSED, lock.sendGetDoorStatusRx().blockingGet())
        assertEquals(DoorState.CLOSED, lock.doorState)
        // The latch time is a parameter this lock's link doesn't answer.
        assertTrue(lock.getParameterOverBLE("LATCH_PULL_TIME").test().errorCount() == 1)
        // Ends the link before the factory is cleared, so no later test meets it.
        connection.shutdownNow()
        manager.connectionFactory = null
    }
}
