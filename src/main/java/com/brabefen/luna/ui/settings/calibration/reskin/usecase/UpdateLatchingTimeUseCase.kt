/*
 * Sends a lock policy update that carries only the latch time for one lock, and reduces the
 * repository's result to a Boolean. A failure is logged and returns false, a success returns true,
 * and no error detail reaches the caller.
 */
package com.brabefen.luna.ui.settings.calibration.reskin.usecase

import com.brabefen.luna.model.policies.UpdateLockPolicyRequest
import com.brabefen.luna.repository.LockPolicyRepository
import com.brabefen.luna.utils.AuResult
import javax.inject.Inject
import org.slf4j.LoggerFactory

class UpdateLatchingTimeUseCase @Inject constructor(
    val lockPolicyRepository: LockPolicyRepository
) {

    companion object {
        private val logger = LoggerFactory.getLogger(UpdateLatchingTimeUseCase::class.java)
    }

    suspend fun invoke(lockId: String, latchTime: Int): Boolean {
        val updatePolicyRequest = UpdateLockPolicyRequest(latchTime = latchTime)
        return when (val updateResult =
            lockPolicyRepository.updateLockPolicy(lockId, updatePolicyRequest)) {
            is AuResult.Failure -> {
                // The error object is only logged here; callers see nothing but false.
                logger.error("Update lock policy failure", updateResult.error)
                false
            }
            is AuResult.Success -> {
                true
            }
        }
    }
}
