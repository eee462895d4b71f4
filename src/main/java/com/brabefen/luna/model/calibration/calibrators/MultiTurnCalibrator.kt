package com.brabefen.luna.model.calibration.calibrators

import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.utils.AuResult
import org.json.JSONObject
import org.slf4j.LoggerFactory

/**
 * Calibrates a lock whose bolt takes more than one turn: the angle is counted from a zero the user
 * sets, and the turn limits each way (and the unlatched angle) are read where the user stops the
 * thumb turn.
 */
class MultiTurnCalibrator(lock: Lock, lockCapabilities: LockCapabilities) : Calibrator(lock, lockCapabilities) {

    var clockwiseMaxAngle: Int = 0
    var counterClockwiseMaxAngle: Int = 0
    var unlatchedAngle: Int? = null

    /** Makes the bolt's current angle the zero the other angles are counted from. */
    suspend fun resetZeroReferenceAngle(): AuResult<JSONObject> =
        persistentLockConnection.ensureBLEConnection(lock.setParameterOverBLE("ZERO_REFERENCE_ANGLE", 0))

    /** Reads the angle where the user stopped turning clockwise. */
    suspend fun recordClockwiseMaxAngle(): AuResult<Int> = getLockAngle().also {
        if (it is AuResult.Success) clockwiseMaxAngle = it.value
    }

    /** Reads the angle where the user stopped turning counter-clockwise. */
    suspend fun recordCounterClockwiseMaxAngle(): AuResult<Int> = getLockAngle().also {
        if (it is AuResult.Success) counterClockwiseMaxAngle = it.value
    }

    /** Reads the angle at which the latch is pulled back. */
    suspend fun recordUnlatchedAngle(): AuResult<Int> = getLockAngle().also {
        if (it is AuResult.Success) unlatchedAngle = it.value
    }

    /** Sets the turn limits and the unlatched angle, then the target and stall angles. */
    override suspend fun completeCalibration(): AuResult<Boolean> {
        val limits = listOfNotNull(
            "MAX_POSITION_CW" to clockwiseMaxAngle,
            "MAX_POSITION_CCW" to counterClockwiseMaxAngle,
            unlatchedAngle?.let { "UNLATCH_POSITION" to it },
        )
        for ((name, angle) in limits) {
            val written = persistentLockConnection.ensureBLEConnection(lock.setParameterOverBLE(name, angle))
            if (written is AuResult.Failure) {
                LOG.error("Could not set {}: {}", name, written.error.message)
                return written
            }
        }
        return super.completeCalibration()
    }

    private companion object {
        val LOG = LoggerFactory.getLogger(MultiTurnCalibrator::class.java)
    }
}
