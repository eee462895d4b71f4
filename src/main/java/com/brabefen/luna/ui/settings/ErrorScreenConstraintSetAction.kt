/*
 * Runs as a SideEffect after each committed composition of the error screen and copies the scope's
 * container object into a RawConstraintSet. The first copy seeds both state holders, and each
 * later copy is offered to the channel.
 */
package com.brabefen.luna.ui.settings

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

/**
 * Snapshots the scope's constraints: the first snapshot fills both states,
 * later ones are sent through the channel.
 */
internal class ErrorScreenConstraintSetAction(
    private val constraintScope: ConstraintLayoutScope,
    private val firstSet: MutableState<RawConstraintSet?>,
    private val lastSet: MutableState<RawConstraintSet?>,
    private val constraintChannel: Channel<RawConstraintSet>
) : () -> Unit {

    override fun invoke() {
        val constraintSet = RawConstraintSet(constraintScope.containerObject.clone())
        // Seeding counts as done only when both states are non-null; if either is null, the new
        // snapshot replaces both.
        if (firstSet.value != null && lastSet.value != null) {
            constraintChannel.trySend(constraintSet)
        } else {
            firstSet.value = constraintSet
            lastSet.value = firstSet.value
        }
    }
}
