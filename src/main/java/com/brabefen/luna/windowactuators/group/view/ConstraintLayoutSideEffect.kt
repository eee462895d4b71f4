package com.brabefen.luna.windowactuators.group.view

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

/**
 * Side effect that updates the constraint set state.
 * Until both states hold a constraint set they are set directly, after that new sets go to the channel.
 */
internal class ConstraintLayoutSideEffect(
    private val scope: ConstraintLayoutScope,
    private val constraintSetState: MutableState<RawConstraintSet?>,
    private val pendingConstraintSetState: MutableState<RawConstraintSet?>,
    private val constraintSetChannel: Channel<RawConstraintSet>,
) : () -> Unit {

    override fun invoke() {
        updateConstraintSet()
    }

    /**
     * Only the first set, or the first after the pending state is cleared, is written to both
     * states directly. trySend never suspends, and since its result is ignored, a set the channel
     * cannot take is dropped.
     */
    private fun updateConstraintSet() {
        val currentSet = RawConstraintSet(scope.containerObject.clone())
        when {
            constraintSetState.value == null -> {
                // No constraint set yet - set both the current and pending states
                constraintSetState.value = currentSet
                // Pending gets the same instance as the current set, so both start equal.
                pendingConstraintSetState.value = constraintSetState.value
            }
            // Reached when only the pending state has been cleared; the current set is replaced
            // along with it.
            pendingConstraintSetState.value == null -> {
                // No pending constraint set yet - set both states directly
                constraintSetState.value = currentSet
                pendingConstraintSetState.value = constraintSetState.value
            }
            else -> {
                // Both states are set - hand the new constraint set to the channel
                constraintSetChannel.trySend(currentSet)
            }
        }
    }
}
