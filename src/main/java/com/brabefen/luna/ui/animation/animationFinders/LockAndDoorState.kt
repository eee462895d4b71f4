package com.brabefen.luna.ui.animation.animationFinders

/** What the lock view shows: the bolt (or latch) and the door together, or nothing known yet. */
enum class LockAndDoorState {
    NO_STATE,
    DOOR_CLOSED_LOCK_CLOSED,
    DOOR_CLOSED_LOCK_OPEN,
    DOOR_OPEN_LOCK_CLOSED,
    DOOR_OPEN_LOCK_OPEN,
    LOCKING,
    UNLOCKING,
    UNLATCHING,
    UNLATCHED,
    LATCHING,
    JAMMED,
}
