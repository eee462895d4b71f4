/*
 * Each call captures the current container constraints; the first capture fills both states, and
 * once both are non-null, later captures are offered to the channel instead.
 */
package com.brabefen.luna.ui.common.dashboard

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet

import kotlinx.coroutines.channels.Channel

internal class ConstraintLayoutUpdate(
    private val scope: ConstraintLayoutScope,
    private val state: MutableState<RawConstraintSet?>,
    private val animationState: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : Function0<Unit> {

    override fun invoke() {
        val rawState = RawConstraintSet(scope.containerObject.clone())
        // Once both states are initialised, later constraint sets are queued for animation.
        val hasStates = state.value != null && animationState.value != null
        if (hasStates) {
            // trySend does not suspend, so a set the channel cannot accept is dropped.
            channel.trySend(rawState)
        } else {
            state.value = rawState
            // Both states hold the same instance, so the first set has nothing to animate from.
            animationState.value = state.value
        }
    }
}
