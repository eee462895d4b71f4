/*
 * Snapshots the layout scope's constraints into a new set, then either seeds two shared states
 * with it or forwards it through a channel.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

internal class ConstraintSetUpdater(
    private val scope: ConstraintLayoutScope,
    private val latestSet: MutableState<RawConstraintSet?>,
    private val appliedSet: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : () -> Unit {
    override fun invoke() {
        val updated = RawConstraintSet(scope.containerObject.clone())
        val latest = latestSet.value
        val applied = appliedSet.value
        // Until both states hold a set, store it directly; afterwards send updates through the channel
        if (latest == null || applied == null) {
            latestSet.value = updated
            // Both states end up holding the same instance, so the next call finds neither null
            // and takes the channel path.
            appliedSet.value = latestSet.value
        } else {
            // trySend does not suspend, so this works from a plain, non-suspending call.
            channel.trySend(updated)
        }
    }
}
