package com.brabefen.luna.ui.animation.animationFinders

import android.content.Context
import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.R
import com.brabefen.luna.model.LockStatus
import com.brabefen.luna.ui.animation.animationFinders.LockAndDoorState.DOOR_CLOSED_LOCK_CLOSED
import com.brabefen.luna.ui.animation.animationFinders.LockAndDoorState.DOOR_CLOSED_LOCK_OPEN
import com.brabefen.luna.ui.animation.animationFinders.LockAndDoorState.DOOR_OPEN_LOCK_CLOSED
import com.brabefen.luna.ui.animation.animationFinders.LockAndDoorState.DOOR_OPEN_LOCK_OPEN
import com.brabefen.luna.ui.animation.animationFinders.LockAndDoorState.JAMMED
import com.brabefen.luna.ui.animation.animationFinders.LockAndDoorState.LATCHING
import com.brabefen.luna.ui.animation.animationFinders.LockAndDoorState.LOCKING
import com.brabefen.luna.ui.animation.animationFinders.LockAndDoorState.NO_STATE
import com.brabefen.luna.ui.animation.animationFinders.LockAndDoorState.UNLATCHED
import com.brabefen.luna.ui.animation.animationFinders.LockAndDoorState.UNLATCHING
import com.brabefen.luna.ui.animation.animationFinders.LockAndDoorState.UNLOCKING
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Turns a lock's status and door state into what its lock view shows: a [LockAndDoorState], the
 * animation file (in LottieLockView's asset folder) that leads from one shown state to the next,
 * and the status text under the view. Each kind of lock has its own finder (getAnimationFinderBy).
 *
 * Files: s0 nothing known; r* loop while a state lasts (r0 locked, r1 locking, r2 unlocking,
 * r3 unlocked, r4 door open, r5 door open while locked, r7 jammed); t* play once between states
 * (t8 lock, t9 unlock, t10 unlatch from unlocked, t13 unlatch from locked, t17 latch back);
 * i1 holds the latch open.
 */
interface LockAndDoorStateAnimationFinder {

    /** The shown state for a lock status and door state. */
    fun getLockAndDoorState(lockStatus: LockStatus, doorState: DoorState): LockAndDoorState =
        standardState(lockStatus, doorState)

    /** The file that moves the view from [from] to [to]; the state's own file when no step leads there. */
    fun findAnimation(from: LockAndDoorState, to: LockAndDoorState): String = when {
        to == DOOR_CLOSED_LOCK_CLOSED && from in listOf(DOOR_CLOSED_LOCK_OPEN, LOCKING, LATCHING) -> "t8.json"
        to == DOOR_CLOSED_LOCK_OPEN && from in listOf(DOOR_CLOSED_LOCK_CLOSED, UNLOCKING) -> "t9.json"
        to == UNLATCHING && from == DOOR_CLOSED_LOCK_CLOSED -> "t13.json"
        else -> restingAnimation(to)
    }

    /** The text under the lock view: the door when it is open, else the bolt. */
    fun getStateString(lockStatus: LockStatus, doorState: DoorState, context: Context): String {
        val door = when (doorState) {
            DoorState.OPEN -> R.string.lock_state_door_open
            DoorState.AJAR -> R.string.lock_state_door_ajar
            else -> null
        }
        val resting = lockStatus in listOf(LockStatus.LOCKED, LockStatus.UNLOCKED, LockStatus.SECURE, LockStatus.UNLATCHED)
        return context.getString(if (door != null && resting) door else statusText(lockStatus))
    }

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(LockAndDoorStateAnimationFinder::class.java)

        /** The file shown while [state] lasts. */
        fun restingAnimation(state: LockAndDoorState): String = when (state) {
            NO_STATE -> "s0.json"
            DOOR_CLOSED_LOCK_CLOSED -> "r0.json"
            LOCKING -> "r1.json"
            UNLOCKING -> "r2.json"
            DOOR_CLOSED_LOCK_OPEN -> "r3.json"
            DOOR_OPEN_LOCK_OPEN -> "r4.json"
            DOOR_OPEN_LOCK_CLOSED -> "r5.json"
            UNLATCHING -> "t10.json"
            UNLATCHED -> "i1.json"
            LATCHING -> "t17.json"
            JAMMED -> "r7.json"
        }

        /** The shown state of a lock with a bolt and a latch; the finders of other locks start from it. */
        fun standardState(lockStatus: LockStatus, doorState: DoorState): LockAndDoorState {
            val doorOpen = doorState == DoorState.OPEN || doorState == DoorState.AJAR
            return when (lockStatus) {
                LockStatus.LOCKED, LockStatus.SECURE, LockStatus.PENDING_LOCKED, LockStatus.PENDING_SECURE ->
                    if (doorOpen) DOOR_OPEN_LOCK_CLOSED else DOOR_CLOSED_LOCK_CLOSED
                LockStatus.UNLOCKED, LockStatus.PENDING_UNLOCKED ->
                    if (doorOpen) DOOR_OPEN_LOCK_OPEN else DOOR_CLOSED_LOCK_OPEN
                LockStatus.LOCKING, LockStatus.SECUREING -> LOCKING
                LockStatus.UNLOCKING, LockStatus.PASSAGEING -> UNLOCKING
                LockStatus.UNLATCHING -> UNLATCHING
                LockStatus.UNLATCHED, LockStatus.PENDING_UNLATCHED -> UNLATCHED
                LockStatus.LATCHING -> LATCHING
                LockStatus.FAILED_ERROR_LOCK_JAMMED, LockStatus.FAILED_BRIDGE_ERROR_LOCK_JAMMED -> JAMMED
                else -> NO_STATE
            }
        }

        fun statusText(lockStatus: LockStatus): Int = when (lockStatus) {
            LockStatus.LOCKED, LockStatus.SECURE, LockStatus.PENDING_LOCKED, LockStatus.PENDING_SECURE -> R.string.lock_state_locked
            LockStatus.UNLOCKED, LockStatus.PENDING_UNLOCKED -> R.string.lock_state_unlocked
            LockStatus.LOCKING, LockStatus.SECUREING -> R.string.lock_state_locking
            LockStatus.UNLOCKING, LockStatus.PASSAGEING -> R.string.lock_state_unlocking
            LockStatus.UNLATCHING -> R.string.lock_state_unlatching
            LockStatus.UNLATCHED, LockStatus.PENDING_UNLATCHED -> R.string.lock_state_unlatched
            LockStatus.LATCHING -> R.string.lock_state_latching
            LockStatus.CONNECTING -> R.string.lock_state_connecting
            LockStatus.FAILED_ERROR_LOCK_JAMMED, LockStatus.FAILED_BRIDGE_ERROR_LOCK_JAMMED -> R.string.lock_state_jammed
            LockStatus.FAILED_BRIDGE_ERROR_LOCK_DISCONNECTED -> R.string.lock_state_offline
            LockStatus.FAILED_BRIDGE_PRECONDITION_FAILURE -> R.string.lock_state_unavailable
            LockStatus.INTEGRATED_OTHER_SYSTEM -> R.string.lockman_lock_status_integrated
            LockStatus.NO_MASTER_CODE, LockStatus.NOT_HANDED, LockStatus.NEEDS_CALIBRATION -> R.string.lock_state_needs_setup
            LockStatus.CONNECTED, LockStatus.FETCHING_STATUS -> R.string.lock_state_connecting
            LockStatus.NEEDS_KEY_EXCHANGE -> R.string.lock_state_needs_setup
            LockStatus.FAILED_BRIDGE_ERROR_BRIDGE_UNAVAILABLE, LockStatus.FAILED_BRIDGE_ERROR_LOCK_UNAVAILABLE,
            LockStatus.FAILED_BLUETOOTH_OUT_OF_RANGE -> R.string.lock_state_offline
            LockStatus.FAILED_GENERIC, LockStatus.FAILED_NOT_AUTHORIZED, LockStatus.FAILED_BLUETOOTH_DISABLED,
            LockStatus.FAILED_BLUETOOTH_ERROR, LockStatus.FAILED_BRIDGE_ERROR_LOCK_COMMUNICATION_FAILURE,
            LockStatus.FAILED_BRIDGE_ERROR_LOCK_FAILURE, LockStatus.FAILED_BRIDGE_ERROR_LOCK_LOW_BATTERY,
            LockStatus.FAILED_BRIDGE_ERROR_LOCK_OVERHEATED, LockStatus.FAILED_BRIDGE_ERROR_LOCK_POSITION_AMBIGUOUS,
            LockStatus.LOCK_IN_USE -> R.string.lock_state_unavailable
            LockStatus.UNKNOWN, LockStatus.CANCELED, LockStatus.IDLE_BLUETOOTH_ENABLE -> R.string.lock_state_unknown
        }
    }
}

/** Whether a favourite's card shows the lock as offline: its state could not be had from it or its bridge. */
fun LockStatus.isOfflineForDashboard(): Boolean =
    this == LockStatus.UNKNOWN || this == LockStatus.FAILED_BRIDGE_ERROR_LOCK_DISCONNECTED
