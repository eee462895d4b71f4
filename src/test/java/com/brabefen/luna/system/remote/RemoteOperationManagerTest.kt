package com.brabefen.luna.system.remote

import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.standin.CloudApiServer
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
        val server = CloudApiServer(0).apply { start() }
        System.setProperty(BrabeFenAPIRestAdapter.API_ROOT_PROPERTY, server.baseUrl())
        val lock = Lock("hub-lock").apply { bridge = Bridge("bridge-1", "B1") }
        try {
            val observed = RemoteOperationManager.observeRemoteLockState(lock)

            RemoteHubController.setKnownState(lock, LockStatus.LOCKED, DoorState.CLOSED)
            Thread.sleep(300) // the cloud's first answer (none for this lock) must not undo it

            val status = RemoteOperationManager.getCurrentStatus(lock)
            assertEquals(LockStatus.LOCKED, status.lockState)
            assertEquals(DoorState.CLOSED, status.doorState)
            assertEquals(LockStatus.LOCKED, observed.blockingFirst().lockState)
        } finally {
            RemoteHubController.clearConnection(lock)
            System.clearProperty(BrabeFenAPIRestAdapter.API_ROOT_PROPERTY)
            server.stop()
        }
    }

    @Test
    fun aLockWithNoRemoteLinkReadsAsOffline() {
        assertTrue(RemoteOperationManager.getCurrentStatus(Lock("ble-only")).isBridgeOffline)
    }
}
