package com.brabefen.luna.ui.animation.animationFinders

import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.model.LockStatus

/** A door opener with no bolt state: only its opening (the latch steps) and a jam are shown. */
class StatelessOpenerLockAndDoorStateAnimationFinder : LockAndDoorStateAnimationFinder {
    override fun getLockAndDoorState(lockStatus: LockStatus, doorState: DoorState): LockAndDoorState =
        when (val state = LockAndDoorStateAnimationFinder.standardState(lockStatus, doorState)) {
            LockAndDoorState.UNLATCHING, LockAndDoorState.UNLATCHED, LockAndDoorState.LATCHING, LockAndDoorState.JAMMED -> state
            else -> LockAndDoorState.NO_STATE
        }
}
