package com.pelnetro.design.composables

/** The states the lock state icon animates, and between some of which it animates a transition. */
enum class PelneTroLockState {
    Unknown,
    Secured,
    ClosedLocked,
    ClosedUnlocked,
    Connecting,
    OpenLocked,
    OpenUnlocked,
    Unauthorized,
}
