/*
 * Runs after composition to snapshot the scope's current constraints as a RawConstraintSet built
 * from a clone of the scope's container object.
 */
package com.pelnetro.design.composables.card

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

internal class ConstraintSetSender(
    private val scope: ConstraintLayoutScope,
    private val constraintSetState: MutableState<RawConstraintSet?>,
    private val lastConstraintSetState: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : () -> Unit {
    override fun invoke() {
        val constraintSet = RawConstraintSet(scope.containerObject.clone())
        // On the first run, while either state is still null, the snapshot is stored directly in
        // both states. Later snapshots go through the non-suspending trySend instead.
        if (constraintSetState.value == null || lastConstraintSetState.value == null) {
            constraintSetState.value = constraintSet
            lastConstraintSetState.value = constraintSetState.value
        } else {
            channel.trySend(constraintSet)
        }
    }
}
