/*
 * Snapshots a clone of the scope's container object as a raw constraint set on each call. While
 * either state is null, the snapshot goes straight into both states. After that it is offered to
 * the channel with trySend, which never suspends.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

internal class ConstraintSetUpdater(
    val scope: ConstraintLayoutScope,
    val state: MutableState<RawConstraintSet?>,
    val lastState: MutableState<RawConstraintSet?>,
    val channel: Channel<RawConstraintSet>,
) : () -> Unit {
    override fun invoke() {
        val newConstraintSet = RawConstraintSet(
            scope.containerObject.clone()
        )
        if (state.value == null || lastState.value == null) {
            state.value = newConstraintSet
            lastState.value = state.value
        } else {
            channel.trySend(newConstraintSet)
        }
    }
}
