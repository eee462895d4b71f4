/*
 * Snapshots the layout scope's constraints on each call and routes the snapshot either into two
 * states or into a channel.
 */
package com.brabefen.luna.onboard.forgotpwd.ui

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet

import kotlinx.coroutines.channels.Channel

internal class ConstraintSetSync(
    private val scope: ConstraintLayoutScope,
    private val firstSet: MutableState<RawConstraintSet?>,
    private val secondSet: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>
) : () -> Unit {

    override fun invoke() {
        val newSet = RawConstraintSet(scope.containerObject.clone())
        // Store the set directly until both states hold one, then pass later sets through the channel
        if (firstSet.value == null || secondSet.value == null) {
            firstSet.value = newSet
            // Both states get the same instance, so after the first call every later snapshot goes
            // to the channel.
            secondSet.value = firstSet.value
        } else {
            // Non-suspending send; its result is ignored.
            channel.trySend(newSet)
        }
    }

}
