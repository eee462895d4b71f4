/*
 * Snapshots the current ConstraintLayout container as a RawConstraintSet on each call, then either
 * seeds the two shared states with it or passes it through the channel.
 */
package com.brabefen.luna.windowactuators.ota.view

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

internal class WaOtaFailedConstraintSetUpdate(
    private val scope: ConstraintLayoutScope,
    private val firstState: MutableState<RawConstraintSet?>,
    private val secondState: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : () -> Unit {

    override fun invoke() {
        // Cloning the container means later edits to the live layout do not change the stored
        // snapshot.
        val set = RawConstraintSet(scope.containerObject.clone())
        // The first set is stored directly; later sets are sent through the channel.
        if (firstState.value == null || secondState.value == null) {
            firstState.value = set
            // Both states end up holding the same set, so neither is null after this branch and
            // later calls go to the channel until one state is cleared elsewhere.
            secondState.value = firstState.value
        } else {
            // trySend does not suspend; if the channel cannot accept the set right now, this
            // snapshot is dropped.
            channel.trySend(set)
        }
    }
}
