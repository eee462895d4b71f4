package com.quabevan.ble.connection

import com.quabevan.ble2.LockAction
import com.quabevan.ble2.LockActionResult
import com.quabevan.network.AuResult
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Lock action result callback for getting the lock action result
 */
class LockActionResultCallback(
    private val continuation: CancellableContinuation<AuResult<*>>
) : LockActionResult.ResultCallback {
    /**
     * User callback for getting the lock action result
     * @param lockAction LockAction
     * @param lockResult LockActionResult
     */
    override fun onLockActionResult(lockAction: LockAction, lockResult: LockActionResult) {
        // The mapping is left to toLockActionResult. The continuation is always resumed normally,
        // never with an exception, so failures must arrive inside the result.
        val result = LockConnection.toLockActionResult(lockAction, lockResult)
        continuation.resume(result)
    }
}
