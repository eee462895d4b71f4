package com.brabefen.luna.onboard.registration.ui

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet

import kotlinx.coroutines.channels.Channel

internal class ConstraintSetUpdater(
    private val scope: ConstraintLayoutScope,
    private val firstState: MutableState<RawConstraintSet?>,
    private val secondState: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>,
) : () -> Unit {
    override fun invoke() {
        update()
    }

    // Once both states hold a set, later sets go through the channel; until then the states are seeded directly.
    fun update() {
        // Wraps a clone of the container object rather than the live object.
        val set = RawConstraintSet(scope.containerObject.clone())
        if (firstState.value != null && secondState.value != null) {
            // trySend never suspends; if the channel cannot take the set, it is dropped.
            channel.trySend(set)
        } else {
            firstState.value = set
            // Both states end up holding the same set instance.
            secondState.value = firstState.value
        }
    }
}
