/*
 * Side-effect action that copies the scope's current constraints into a RawConstraintSet. If both
 * constraint-set states are already set, it sends the copy through the channel; otherwise it seeds
 * both states with it.
 */
package com.brabefen.luna.onboard.registration.ui

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

internal class ConstraintSetSyncAction(
    private val scope: ConstraintLayoutScope,
    private val constraintSetState: MutableState<RawConstraintSet?>,
    private val lastConstraintSetState: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : () -> Unit {
    override fun invoke() {
        // A clone is used, so the next reset of the scope cannot change a set that has already
        // been handed off.
        val rcs = RawConstraintSet(scope.containerObject.clone())
        if (constraintSetState.value != null && lastConstraintSetState.value != null) {
            // trySend never suspends; if the channel cannot accept the set, the set is dropped.
            channel.trySend(rcs)
        } else {
            constraintSetState.value = rcs
            lastConstraintSetState.value = constraintSetState.value
        }
    }
}
