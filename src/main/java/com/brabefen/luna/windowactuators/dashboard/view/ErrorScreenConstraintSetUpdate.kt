package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

/**
 * Captures the current constraints of the [ConstraintLayoutScope] and either
 * sends them through the update channel or stores them in both states.
 */
internal fun ErrorScreenConstraintSetUpdate(
    scope: ConstraintLayoutScope,
    updateChannel: Channel<RawConstraintSet>,
    constraintSetState: MutableState<RawConstraintSet?>,
    updatingState: MutableState<RawConstraintSet?>
): () -> Unit = {
    val rawSet = RawConstraintSet(scope.containerObject.clone())
    if (constraintSetState.value != null && updatingState.value != null) {
        // Once both states hold a set, later captures go through the channel instead. trySend
        // never suspends, so a full or closed channel drops this capture.
        updateChannel.trySend(rawSet)
    } else {
        // Assign both values to ensure equality.
        constraintSetState.value = rawSet
        updatingState.value = constraintSetState.value
    }
}
