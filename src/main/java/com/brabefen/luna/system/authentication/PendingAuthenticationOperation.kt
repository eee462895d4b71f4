package com.brabefen.luna.system.authentication

import com.brabefen.luna.model.Lock
import java.util.concurrent.TimeUnit

/**
 * An operation on a lock that waits for the user to authenticate on the phone: which lock, what,
 * and when it was asked for. It is carried out after the authentication only for the same lock and
 * while it is recent ([VALIDITY_MS]).
 */
data class PendingAuthenticationOperation(
    val lockId: String?,
    val authenticationOperation: AuthenticationOperation,
    val timestamp: Long
) {
    fun verifyLockAndTimeStamp(lock: Lock?): Boolean =
        lock != null && lockId != null && lockId == lock.getID() &&
            System.currentTimeMillis() - timestamp in 0..VALIDITY_MS

    companion object {
        /** How long an authentication stays good for the operation it was asked for. */
        val VALIDITY_MS: Long = TimeUnit.MINUTES.toMillis(5)
    }
}
