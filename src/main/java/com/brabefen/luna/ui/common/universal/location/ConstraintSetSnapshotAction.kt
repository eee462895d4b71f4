/*
 * Snapshots the ConstraintLayout container into a RawConstraintSet and either stores it or queues
 * it on the channel.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet

import kotlinx.coroutines.channels.Channel

internal class ConstraintSetSnapshotAction(
    private val scope: ConstraintLayoutScope,
    private val state: MutableState<RawConstraintSet?>,
    private val lastState: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>,
) : () -> Unit {
    override fun invoke() {
        val cSet = RawConstraintSet(scope.containerObject.clone())

        // On the first snapshot, or after either state is cleared, the set goes straight into both
        // states.
        if (state.value == null || lastState.value == null) {
            state.value = cSet
            lastState.value = state.value
        } else {
            // The trySend call doesn't suspend, so a snapshot the channel can't accept is dropped.
            channel.trySend(cSet)
        }
    }
}
