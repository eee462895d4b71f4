/*
 * Takes a snapshot of the layout scope's current constraints. The first snapshot fills both
 * states, and every later snapshot goes through the channel. The two states are shared with
 * whoever reads them and the channel.
 */
package com.brabefen.luna.onboard.common

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

internal class ConstraintSetSnapshotAction(
    private val scope: ConstraintLayoutScope,
    private val setState: MutableState<RawConstraintSet?>,
    private val previousState: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet?>
) : () -> Unit {
    override fun invoke() = updateConstraintSet()

    fun updateConstraintSet() {
        // Cloning keeps later changes to the scope's container out of the stored set.
        val newSet = RawConstraintSet(scope.containerObject.clone())
        // When either state is still null, both are set to the same new set. Later calls only
        // offer it with non-blocking trySend.
        if (setState.value != null && previousState.value != null) {
            channel.trySend(newSet)
        }
        else {
            setState.value = newSet
            previousState.value = setState.value
        }
    }
}
