/*
 * Runs as a post-composition effect and turns the scope's current container object into a
 * RawConstraintSet. Once both states hold a set, each later snapshot is sent through the channel
 * instead.
 */
package com.brabefen.luna.main.house.favorite.devicelist

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

// Snapshots the scope's constraints: the first snapshot seeds both states, later ones go to the channel.
internal class ConstraintSetCapture(
    private val scope: ConstraintLayoutScope,
    private val firstSet: MutableState<RawConstraintSet?>,
    private val secondSet: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>,
) : () -> Unit {
    override fun invoke() {
        // The clone keeps the snapshot apart from the scope, which is reset on the next
        // composition.
        val rawConstraintSet = RawConstraintSet(scope.containerObject.clone())
        if (firstSet.value == null || secondSet.value == null) {
            firstSet.value = rawConstraintSet
            secondSet.value = firstSet.value
        } else {
            // trySend does not suspend, so a set the channel cannot accept at that moment is
            // dropped.
            channel.trySend(rawConstraintSet)
        }
    }
}
