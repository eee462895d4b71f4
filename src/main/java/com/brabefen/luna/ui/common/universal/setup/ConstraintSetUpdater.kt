/*
 * Captures the layout scope's current constraints in a RawConstraintSet on each call. The first
 * call seeds both state holders. Once both holders are non-null, later calls push each capture
 * into the channel for a consumer.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

internal class ConstraintSetUpdater(
    private val scope: ConstraintLayoutScope,
    private val firstSet: MutableState<RawConstraintSet?>,
    private val secondSet: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : () -> Unit {
    override fun invoke() {
        val nextSet = RawConstraintSet(scope.containerObject.clone())
        // Once both sets are initialised, further updates go through the channel
        if (firstSet.value != null && secondSet.value != null) {
            with(channel) {
                // trySend does not suspend, so invoke returns at once whether or not the channel
                // took the set.
                trySend(nextSet)
            }
        } else {
            firstSet.value = nextSet
            // Both holders now point to the same instance, so the next call takes the channel
            // branch.
            secondSet.value = firstSet.value
        }
    }
}
