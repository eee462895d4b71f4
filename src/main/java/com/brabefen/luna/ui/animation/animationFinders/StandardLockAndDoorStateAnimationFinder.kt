package com.brabefen.luna.ui.animation.animationFinders

import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.model.LockStatus

/** A lock with a bolt only: the latch steps some statuses name are shown as the bolt's. */
class StandardLockAndDoorStateAnimationFinder : LockAndDoorStateAnimationFinder {
    override fun getLockAndDoorState(lockStatus: LockStatus, doorState: DoorState): LockAndDoorState =
        when (val state = LockAndDoorStateAnimationFinder.standardState(lockStatus, doorState)) {
            LockAndDoorState.UNLATCHING -> LockAndDoorState.UNLOCKING
            LockAndDoorState.UNLATCHED, LockAndDoorState.LATCHING -> LockAndDoorState.DOOR_CLOSED_LOCK_OPEN
            else -> state
        }
}
