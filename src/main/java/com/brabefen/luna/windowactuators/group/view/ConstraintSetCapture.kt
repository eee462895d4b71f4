/*
 * SideEffect callback that copies the scope's current constraints into a RawConstraintSet and
 * either seeds the caller's cache states or pushes the copy into a channel.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet

// Stores the first constraint set; later ones are sent through the channel.
internal class ConstraintSetCapture(
    private val scope: ConstraintLayoutScope,
    private val cachedSet: MutableState<RawConstraintSet?>,
    private val lastSet: MutableState<RawConstraintSet?>,
    private val channel: kotlinx.coroutines.channels.Channel<RawConstraintSet>,
) : () -> Unit {
    override fun invoke() {
        // Cloning keeps the copy apart from the scope, which is reset on the next composition.
        val newSet = RawConstraintSet(scope.containerObject.clone())
        // Sending needs both states to be non-null. If either is null, both are set to the same
        // new set. trySend does not suspend, which fits a non-coroutine callback.
        if (cachedSet.value != null && lastSet.value != null) {
            channel.trySend(newSet)
        } else {
            cachedSet.value = newSet
            lastSet.value = cachedSet.value
        }
    }
}
