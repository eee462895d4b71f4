/*
 * Binds one Lock to a Lock-taking action and exposes it as a no-argument callback that calls
 * action(lock).
 */
package com.brabefen.luna.ui.common.dashboard

import com.brabefen.luna.model.Lock

internal class BoundLockAction(
    private val action: (Lock) -> Unit,
    private val lock: Lock
) : Function0<Unit> {
    private fun dispatchLock() {
        action(lock)
    }

    override fun invoke() {
        this.dispatchLock()
    }
}
