/*
 * Snapshots a ConstraintLayout scope's container as a RawConstraintSet. The first snapshot seeds
 * both state holders; later snapshots go to the channel for a consumer to apply.
 */
package com.brabefen.luna.onboard.third.party.ui

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet

import kotlinx.coroutines.channels.Channel

internal class ThirdPartyDockerConstraintAction(
    private val scope: ConstraintLayoutScope,
    private val currentSet: MutableState<RawConstraintSet?>,
    private val previousSet: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : () -> Unit {
    override fun invoke() {
        // Wraps a clone, not the live container object.
        val setConstraintSet = RawConstraintSet(scope.containerObject.clone())
        // If either holder is empty, both get this same snapshot.
        if (currentSet.value == null || previousSet.value == null) {
            currentSet.value = setConstraintSet
            previousSet.value = currentSet.value
        } else {
            // trySend never suspends. When the channel cannot accept the value, it returns a
            // failure result instead of blocking.
            channel.trySend(setConstraintSet)
        }
    }
}
