package com.brabefen.luna.system.remote.hub

import com.brabefen.luna.system.remote.RemoteLockConnection

/** The link to a lock through its hub (bridge). */
class HubOperationConnection private constructor(lockId: String) : RemoteLockConnection(lockId) {
    companion object {
        @JvmStatic
        fun createHubOperationConnection(lockId: String): HubOperationConnection = HubOperationConnection(lockId)
    }
}
