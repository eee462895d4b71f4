package com.brabefen.luna.orchestra.util.lockfilter

import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User

/**
 * Keeps the locks a service provider can be given access to: locks [user] owns that the cloud can
 * reach without a phone nearby (through a bridge, a hub or a remote device).
 */
class OrchestraCompatibleLockFilter(private val user: User) : (Lock) -> Boolean {

    override fun invoke(lock: Lock): Boolean =
        lock.hasOwner(user) && (lock.hasBridge() || lock.hasHub() || lock.hasRemoteDevice())
}
