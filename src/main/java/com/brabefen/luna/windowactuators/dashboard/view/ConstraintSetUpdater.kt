/*
 * A no-argument callable that snapshots the constraints of a ConstraintLayoutScope and routes the
 * snapshot by state. While either state holder is empty, it stores the snapshot in both. Once both
 * are set, it sends each later snapshot through the channel.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet

import kotlinx.coroutines.channels.Channel

internal class ConstraintSetUpdater(
    private val constraintScope: ConstraintLayoutScope,
    private val firstState: MutableState<RawConstraintSet?>,
    private val secondState: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : Function0<Unit> {
    private fun updateConstraintSet() {
        // Each call wraps a fresh clone of the scope's container object, not the live object.
        val rawConstraintSet = RawConstraintSet(constraintScope.containerObject.clone())
        // The first set is stored directly; later ones are sent through the channel
        if (firstState.value == null || secondState.value == null) {
            // After this pair of assignments, both holders refer to the same snapshot, so the next
            // call takes the channel branch.
            firstState.value = rawConstraintSet
            secondState.value = firstState.value
        } else {
            // trySend never suspends; if the channel cannot take the element, the returned failure
            // is ignored.
            channel.trySend(rawConstraintSet)
        }
    }

    override fun invoke() {
        updateConstraintSet()
    }
}
