package com.brabefen.luna.system.remote.remoteDevice

import com.brabefen.luna.model.Lock
import com.brabefen.luna.system.remote.RemoteLockConnection

/** The link to a lock through the remote device attached to it. */
class RemoteDeviceOperationConnection private constructor(lock: Lock) : RemoteLockConnection(lock.id) {
    companion object {
        @JvmStatic
        fun createRemoteDeviceOperationConnection(lock: Lock): RemoteDeviceOperationConnection = RemoteDeviceOperationConnection(lock)
    }
}
