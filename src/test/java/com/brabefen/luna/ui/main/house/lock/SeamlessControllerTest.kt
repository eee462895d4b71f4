/*
 * Robolectric tests of SeamlessController with no reachable lock: which action operateLock picks
 * from the shown status, the latch flag and a pending action, and whether the operation goes over
 * Bluetooth or through the bridge by mode. Each listener callback is recorded in calls, and
 * performed() keeps just the argument lists of onPerformLockOperation. Each test disconnects the
 * controller and clears the hub controller's state for its lock in finally.
 */
package com.brabefen.luna.ui.main.house.lock

import android.os.Looper
import com.brabefen.ble2.LockAction
import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.remote.hub.RemoteHubController
import com.brabefen.luna.waitUntil
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The lock button's action follows the shown state, and the transport follows the operation mode. */
@RunWith(RobolectricTestRunner::class)
class SeamlessControllerTest {

    @get:Rule
    val server = CloudApiRule()

    private val calls = mutableListOf<Pair<String, List<Any?>>>()
    private val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(LockOperationListener::class.java)) { _, method, args ->
        calls += method.name to (args?.toList() ?: emptyList())
        null
    } as LockOperationListener

    private fun performed() = calls.filter { it.first == "onPerformLockOperation" }.map { it.second }

    @Test
    fun aLockedLockIsOpenedAndOverBluetoothOnlyNoAuthenticationIsAsked() {
        val lock = Lock("hub-lock").apply { bridge = Bridge("bridge-1", "B1") }
        val controller = SeamlessController(lock, listener, null)
        // A lock with a bridge still starts in Bluetooth-only mode.
        assertEquals(SeamlessController.OperationMode.OnlyBluetooth, controller.mode)
        try {
            controller.mode = SeamlessController.OperationMode.OnlyBridge
            RemoteHubController.setKnownState(lock, LockStatus.LOCKED, DoorState.CLOSED)
            // The pause and the idled main looper let the known state reach the controller before
            // its status is read.
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(LockStatus.LOCKED, controller.currentStatus.first)

            controller.mode = SeamlessController.OperationMode.OnlyBluetooth
            // With the status LOCKED: a plain press unlocks, with the latch enabled it unlatches,
            // and a pending LOCK action wins over both; each is passed on with false.
            controller.operateLock()
            controller.latchEnabled = true
            controller.operateLock()
            controller.setPendingLockAction(LockAction.LOCK)
            controller.operateLock()

            assertEquals(
                listOf(listOf(LockAction.UNLOCK, false), listOf(LockAction.UNLATCH, false), listOf(LockAction.LOCK, false)),
                performed(),
            )
            // No Bluetooth link exists, so each of the three operations reports a connection
            // failure.
            assertEquals(3, calls.count { it.first == "onBluetoothConnectionFailure" })
            assertTrue(calls.none { it.first.contains("Authentication") })
            // One transport report per mode switch: true on the switch to the bridge, false on the
            // switch back.
            assertEquals(listOf(true, false), calls.filter { it.first == "onTransportTypeChange" }.map { it.second[0] })
        } finally {
            controller.forcefulDisconnect()
            RemoteHubController.clearConnection(lock)
        }
    }

    @Test
    fun throughTheBridgeTheActionWaitsForDeviceAuthentication() {
        val lock = Lock("hub-lock-2").apply { bridge = Bridge("bridge-2", "B2") }
        val controller = SeamlessController(lock, listener, null)
        try {
            controller.mode = SeamlessController.OperationMode.OnlyBridge
            controller.operateLock()
            // With no known status the press chooses LOCK, and through the bridge it stops at the
            // authentication step: a prompt or a failure, but no performed operation.
            waitUntil(100, 50) { calls.any { it.first.contains("Authentication") } }
            assertEquals(LockAction.LOCK, controller.lastLockAction)
            assertTrue(calls.any { it.first == "showAuthenticationRequiredPrompt" || it.first == "onAuthenticationFailed" })
            assertTrue(performed().isEmpty())
        } finally {
            controller.forcefulDisconnect()
            RemoteHubController.clearConnection(lock)
        }
    }
}
