package com.brabefen.luna.onboard.forgotpwd.ui

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

/**
 * A function to update the constraint set for a constraint layout.
 *
 * It creates a new raw constraint set from a clone of the scope's container object. If both
 * states already hold a constraint set, the new one is sent to the channel; otherwise it is
 * stored in both states.
 */
internal class ConstraintSetUpdater(
    private val scope: ConstraintLayoutScope,
    private val state: MutableState<RawConstraintSet?>,
    private val state1: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>): Function0<Unit> {
override fun invoke() {
        val constraintSet = RawConstraintSet(
            scope.containerObject.clone()
        )
        // The first call stores the set in both states. Every later call sends it to the channel
        // instead. trySend never suspends, and its result is ignored.
        if ((state.value != null) && (state1.value != null)) {
            channel.trySend(constraintSet)
        } else {
            state.value = constraintSet
            // state1 holds the same instance as state, not a separate copy.
            state1.value = state.value
        }
    }
}
