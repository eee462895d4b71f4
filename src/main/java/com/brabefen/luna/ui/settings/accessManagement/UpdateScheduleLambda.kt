/*
 * Bundles the arguments for a schedule update on one user's credentials, so the caller can invoke
 * it later as a plain suspend call.
 */
package com.brabefen.luna.ui.settings.accessManagement

import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.schedule.Rule
import com.brabefen.luna.utils.AuResult
import kotlinx.coroutines.CoroutineScope

class UpdateScheduleLambda(
        private val manager: AccessSaveManager,
        private val lock: Lock,
        private val user: User,
        private val toRemove: Rule?,
        private val toUpdate: Rule?
) {
    /**
     * Returns whatever updateUserCredentialsSchedule yields. Either rule may be null, and the
     * manager alone decides what that means.
     */
    suspend operator fun invoke(scope: CoroutineScope): AuResult<Unit> {
        return manager.updateUserCredentialsSchedule(lock, user, toRemove, toUpdate)
    }
}
