/*
 * Snapshots a ConstraintLayoutScope's constraints into a RawConstraintSet. The first snapshot
 * fills both states, and later ones are offered to the channel.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

internal class ConstraintSetSyncAction(
    private val scope: ConstraintLayoutScope,
    private val primary: MutableState<RawConstraintSet?>,
    private val secondary: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : () -> Unit {
    override fun invoke() {
        // Cloning detaches the snapshot from the scope's container, which the next pass resets and
        // refills.
        val newConstrainSet = RawConstraintSet(scope.containerObject.clone())
        // If either state is null, both states get the same instance. Otherwise, trySend does not
        // suspend, and a set it cannot deliver is dropped.
        when {
            primary.value == null || secondary.value == null -> {
                primary.value = newConstrainSet
                secondary.value = primary.value
            }
            else -> channel.trySend(newConstrainSet)
        }
    }
}
