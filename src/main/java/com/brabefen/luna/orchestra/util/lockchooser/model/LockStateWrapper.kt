package com.brabefen.luna.orchestra.util.lockchooser.model

import com.brabefen.luna.model.Lock

/** A lock in a lock chooser's list, with whether it is the one chosen. */
data class LockStateWrapper(val lock: Lock, var selected: Boolean = false)
