package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet

import kotlinx.coroutines.channels.Channel

/**
 * The first call fills both listeners. Each later call offers the set with trySend, which never
 * suspends, so a full or closed channel drops it.
 */
internal class ConstraintSetSync(
    private val scope: ConstraintLayoutScope,
    private val constraintSetListener1: MutableState<RawConstraintSet?>,
    private val constraintSetListener2: MutableState<RawConstraintSet?>,
    private val constraintSetChannel: Channel<RawConstraintSet>
) : () -> Unit {
    override fun invoke() {
        val newSet = RawConstraintSet(scope.containerObject.clone())
        if (constraintSetListener1.value == null || constraintSetListener2.value == null) {
            // Set listener1 & 2 if either hasn't been set, so we have both initial state sets
            constraintSetListener1.value = newSet
            // listener2 holds the same newSet instance as listener1.
            constraintSetListener2.value = constraintSetListener1.value
        } else {
            // Both sets already present: pass the new set on through the channel
            constraintSetChannel.trySend(newSet)
        }
    }
}
