package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

internal class ConstraintSetUpdater(
    private val scope: ConstraintLayoutScope,
    private val state: MutableState<RawConstraintSet?>,
    private val state1: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>,
) : () -> Unit {
    override fun invoke() {
        updateConstraintSet()
    }

    /**
     * When both states already hold a constraint set, the new one is queued
     * through the channel. Otherwise the first value is set to both states
     * directly.
     */
    private fun updateConstraintSet() {
        val rawConstraintSet = RawConstraintSet(scope.containerObject.clone())
        if (state.value != null && state1.value != null) {
            // trySend never suspends; if the channel is full or closed, this set is dropped.
            channel.trySend(rawConstraintSet)
        } else {
            //Initial state being set
            state.value = rawConstraintSet
            // Both states now share one instance, so the next call takes the channel branch. If
            // only one state was set, both are overwritten.
            state1.value = state.value
        }
    }
}
