package com.brabefen.luna.system.remote

import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.bridge.RemoteLockStatus
import com.brabefen.luna.system.remote.hub.RemoteHubController
import com.brabefen.luna.system.remote.remoteDevice.RemoteDeviceController
import io.reactivex.Flowable

/** Remote operation of any lock: through its remote device when it has one, else through its bridge or hub. */
object RemoteOperationManager {

    /** Gets the remote controllers ready (the hub controller follows the user's sign-out). */
    @JvmStatic
    fun init() {
        RemoteHubController.init()
    }

    private fun operationFor(lock: Lock): RemoteOperation =
        if (lock.hasRemoteDevice()) RemoteDeviceController else RemoteHubController

    @JvmStatic
    fun observeRemoteLockState(lock: Lock): Flowable<RemoteLockStatus> = operationFor(lock).observeRemoteLockState(lock)

    @JvmStatic
    fun sendRemoteCommand(lock: Lock, operation: Bridge.BridgeOperation): Flowable<RemoteLockStatus> =
        operationFor(lock).sendRemoteCommand(lock, operation)

    /** The last state known; a lock with no remote link reads as offline. */
    @JvmStatic
    fun getCurrentStatus(lock: Lock): RemoteLockStatus =
        if (lock.hasRemoteDevice() || lock.hasRemoteConnect()) operationFor(lock).getCurrentStatus(lock) else RemoteLockStatus(lock.id, null)
}
