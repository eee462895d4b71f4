package com.brabefen.luna.system.remote

import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.system.remote.hub.RemoteHubController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A lock is operated through its hub; what the app learns of it another way is what the remote status shows. */
@RunWith(RobolectricTestRunner::class)
class RemoteOperationManagerTest {

    @Test
    fun aHubLockShowsTheStateLearntLocally() {
        val lock = Lock("hub-lock").apply { bridge = Bridge("bridge-1", "B1") }
        val observed = RemoteOperationManager.observeRemoteLockState(lock)

        RemoteHubController.setKnownState(lock, LockStatus.LOCKED, DoorState.CLOSED)

        val status = RemoteOperationManager.getCurrentStatus(lock)
        assertEquals(LockStatus.LOCKED, status.lockState)
        assertEquals(DoorState.CLOSED, status.doorState)
        assertEquals(LockStatus.LOCKED, observed.blockingFirst().lockState)
        RemoteHubController.clearConnection(lock)
    }

    @Test
    fun aLockWithNoRemoteLinkReadsAsOffline() {
        assertTrue(RemoteOperationManager.getCurrentStatus(Lock("ble-only")).isBridgeOffline)
    }
}
