package com.brabefen.luna.ui.animation

/** Gives the state a lock's view shows; analytics reports each change of it. */
interface LockViewStateProvider {

    /** What the lock view shows. */
    enum class LockViewState {
        UNKNOWN,
        CONNECTING,
        LOCKED,
        LOCKING,
        UNLOCKED,
        UNLOCKING,
        UNLATCHED,
        UNLATCHING,
        JAMMED,
        OFFLINE,
    }
}
