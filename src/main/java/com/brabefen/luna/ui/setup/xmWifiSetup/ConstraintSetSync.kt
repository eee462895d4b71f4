/*
 * Runs after each composition is applied and copies the scope's current constraints. The first
 * copy fills both states, and each later copy is queued on the channel.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

/**
 * Snapshots the scope's constraints. The first snapshot fills both states,
 * later ones are sent through the channel.
 */
class ConstraintSetSync(
    private val scope: ConstraintLayoutScope,
    private val firstState: MutableState<RawConstraintSet?>,
    private val secondState: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : () -> Unit {
    override fun invoke() {
        // The copy keeps this snapshot unchanged when the next composition calls scope.reset and
        // rebuilds the constraints.
        val set = RawConstraintSet(scope.containerObject.clone())
        // While either state is null, both receive the same copy; once both are set, neither state
        // is written here again.
        if (firstState.value == null || secondState.value == null) {
            firstState.value = set
            secondState.value = firstState.value
        } else {
            // trySend does not suspend, which suits a SideEffect that cannot suspend.
            channel.trySend(set)
        }
    }
}
