/*
 * Checks RemoteOperationManager for locks that have a bridge. State set through
 * RemoteHubController must show both in getCurrentStatus and in the observable from
 * observeRemoteLockState. A command the cloud cannot carry out must end in an error and mark the
 * bridge offline. A logout posted on LunaBus must drop the known state, also on a second logout.
 * Each test uses its own lock id and calls RemoteHubController.clearConnection in finally, so no
 * state for its lock reaches the next test. A lock with no bridge reads as offline.
 */
package com.brabefen.luna.system.remote

import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.remote.hub.RemoteHubController
import com.brabefen.luna.utils.busEvents.UserEvent
import com.brabefen.luna.utils.libextensions.LunaBus
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A lock is operated through its hub; what the app learns of it another way is what the remote status shows. */
@RunWith(RobolectricTestRunner::class)
class RemoteOperationManagerTest {

    @get:Rule
    val server = CloudApiRule()

    @Test
    fun aHubLockShowsTheStateLearntLocally() {
        val lock = Lock("hub-lock").apply { bridge = Bridge("bridge-1", "B1") }
        try {
            // Observation starts before the known state is set, and the first value it gives later
            // must already carry LOCKED.
            val observed = RemoteOperationManager.observeRemoteLockState(lock)

            RemoteHubController.setKnownState(lock, LockStatus.LOCKED, DoorState.CLOSED)
            Thread.sleep(300) // the cloud's first answer (none for this lock) must not undo it

            val status = RemoteOperationManager.getCurrentStatus(lock)
            assertEquals(LockStatus.LOCKED, status.lockState)
            assertEquals(DoorState.CLOSED, status.doorState)
            // blockingFirst subscribes and waits for the observable's first value.
            assertEquals(LockStatus.LOCKED, observed.blockingFirst().lockState)
        } finally {
            RemoteHubController.clearConnection(lock)
        }
    }

    @Test
    fun aCommandTheCloudCannotCarryOutEndsInAnErrorAndTheLockReadsAsOffline() {
        val lock = Lock("hub-lock-2").apply { bridge = Bridge("bridge-2", "B2") }
        // Stopping the server makes the command's cloud call fail.
        server.stop()
        try {
            // test() subscribes, and the command must end within ten seconds with an error and no
            // value emitted first.
            RemoteOperationManager.sendRemoteCommand(lock, Bridge.BridgeOperation.UNLOCK).test()
                .awaitDone(10, TimeUnit.SECONDS)
                .assertNoValues()
                .assertError(Exception::class.java)
            // The failed command also shows in the status, which now reports the bridge offline.
            assertTrue(RemoteOperationManager.getCurrentStatus(lock).isBridgeOffline)
        } finally {
            RemoteHubController.clearConnection(lock)
        }
    }

    @Test
    fun aSecondLogoutStillDropsWhatTheHubKnew() {
        val lock = Lock("hub-lock-3").apply { bridge = Bridge("bridge-3", "B3") }
        try {
            RemoteOperationManager.observeRemoteLockState(lock)
            // A first logout while the lock is observed, ending the first session.
            LunaBus.instance.post(UserEvent(UserEvent.Type.LOGOUT))

            // Signed in again: the lock is operated anew, then the user signs out once more.
            RemoteOperationManager.observeRemoteLockState(lock)
            // State set after signing in again must be dropped by the second logout, so the check
            // below only requires that LOCKED is gone, not any particular state.
            RemoteHubController.setKnownState(lock, LockStatus.LOCKED, DoorState.CLOSED)
            LunaBus.instance.post(UserEvent(UserEvent.Type.LOGOUT))

            assertNotEquals(LockStatus.LOCKED, RemoteOperationManager.getCurrentStatus(lock).lockState)
        } finally {
            RemoteHubController.clearConnection(lock)
        }
    }

    @Test
    fun aLockWithNoRemoteLinkReadsAsOffline() {
        // A lock built from an id alone has no bridge, and its status counts that as offline.
        assertTrue(RemoteOperationManager.getCurrentStatus(Lock("ble-only")).isBridgeOffline)
    }
}
