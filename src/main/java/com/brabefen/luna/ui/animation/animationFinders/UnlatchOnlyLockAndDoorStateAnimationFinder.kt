/*
 * Rewrites the three unlock statuses as latch ones, then hands them to the shared state and text
 * logic, so the view and its label agree.
 */
package com.brabefen.luna.ui.animation.animationFinders

import android.content.Context
import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.model.LockStatus

/** A lock whose only way open is its latch: unlocking is shown and named as unlatching. */
class UnlatchOnlyLockAndDoorStateAnimationFinder : LockAndDoorStateAnimationFinder {
    /**
     * E.g. UNLOCKED with the door open becomes UNLATCHED, which ignores the door and shows
     * i1.json.
     */
    override fun getLockAndDoorState(lockStatus: LockStatus, doorState: DoorState): LockAndDoorState =
        LockAndDoorStateAnimationFinder.standardState(asLatch(lockStatus), doorState)

    override fun getStateString(lockStatus: LockStatus, doorState: DoorState, context: Context): String =
        super.getStateString(asLatch(lockStatus), doorState, context)

    /**
     * Every other status, locked or failing, passes through unchanged.
     */
    private fun asLatch(lockStatus: LockStatus) = when (lockStatus) {
        LockStatus.UNLOCKING -> LockStatus.UNLATCHING
        LockStatus.UNLOCKED -> LockStatus.UNLATCHED
        LockStatus.PENDING_UNLOCKED -> LockStatus.PENDING_UNLATCHED
        else -> lockStatus
    }
}
