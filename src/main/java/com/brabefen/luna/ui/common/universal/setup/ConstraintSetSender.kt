/*
 * Snapshots the layout scope's container as a raw constraint set on each call. The first snapshot
 * is stored in state, and later snapshots are forwarded through a channel.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet

import kotlinx.coroutines.channels.Channel

internal class ConstraintSetSender(
    private val scope: ConstraintLayoutScope,
    private val setState: MutableState<RawConstraintSet?>,
    private val lastSetState: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : Function0<Unit> {
    override fun invoke() {
      update()
    }

    fun update() {
        val set = RawConstraintSet(scope.containerObject.clone())
        // A snapshot is sent only when both states already hold a set; otherwise both states
        // receive this same snapshot. trySend does not suspend, so update can run from plain code.
        if (setState.value != null && lastSetState.value != null) {
            channel.trySend(set)
        } else {
            setState.value = set
            lastSetState.value = setState.value
        }
    }
}
