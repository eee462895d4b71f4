/*
 * Builds a callback that snapshots the layout scope's current constraints into a new set. While
 * either state holder is still empty, the snapshot fills both; once both hold a set, each later
 * snapshot is sent to the channel instead.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

internal fun ConstraintSetUpdater(
    scope: ConstraintLayoutScope,
    currentSetState: MutableState<RawConstraintSet?>,
    pendingSetState: MutableState<RawConstraintSet?>,
    setChannel: Channel<RawConstraintSet>
): () -> Unit = {
    val newConstraintSet: RawConstraintSet = RawConstraintSet(scope.containerObject.clone())

    if (currentSetState.value != null && pendingSetState.value != null) {
        // trySend does not suspend, so this can run from a plain callback.
        setChannel.trySend(newConstraintSet)
    } else {
        currentSetState.value = newConstraintSet
        // Pending now refers to the same instance as current.
        pendingSetState.value = currentSetState.value
    }
}
