package com.brabefen.luna.system.authentication

import com.brabefen.luna.model.Lock

/**
 * An operation on the lock [lockId] that waits for the user's device authentication, started at
 * [timeStamp]. When the confirm-credentials screen returns, the operation runs only if it is still
 * about the same lock and the answer came back in time.
 */
class PendingAuthenticationOperation(
    val lockId: String?,
    val authenticationOperation: AuthenticationOperation,
    val timeStamp: Long,
) {

    fun verifyLockAndTimeStamp(lock: Lock?): Boolean =
        lock != null && lockId != null && lockId == lock.getID() &&
            System.currentTimeMillis() - timeStamp in 0..VALIDITY_MILLIS

    companion object {
        /** How long an authentication answer is taken for the operation that asked for it. */
        const val VALIDITY_MILLIS = 5 * 60 * 1000L
    }
}
