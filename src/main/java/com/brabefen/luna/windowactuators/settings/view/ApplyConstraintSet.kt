/*
 * Turns a constraint layout scope into a raw constraint set on each call. The first set fills both
 * shared states directly, and later sets go to the channel to be picked up elsewhere.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet

import kotlinx.coroutines.channels.Channel

internal class ApplyConstraintSet(
    private val scope: ConstraintLayoutScope,
    @Suppress("DEPRECATION") private val constraintSetState: MutableState<androidx.constraintlayout.compose.RawConstraintSet?>,
    @Suppress("DEPRECATION") private val lastConstraintSetState: MutableState<androidx.constraintlayout.compose.RawConstraintSet?>,
    @Suppress("DEPRECATION") private val channel: Channel<androidx.constraintlayout.compose.RawConstraintSet>
) : () -> Unit {
    override fun invoke() {
        val rawSet = RawConstraintSet(scope.containerObject.clone())
        // The first set fills both states; later sets go through the channel.
        if (constraintSetState.value == null || lastConstraintSetState.value == null) {
            constraintSetState.value = rawSet
            lastConstraintSetState.value = constraintSetState.value
        } else {
            // trySend does not suspend, so invoke can run outside a coroutine.
            channel.trySend(rawSet)
        }
    }
}
