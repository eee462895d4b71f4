/*
 * Post-composition effect that clones the scope's container object into a new RawConstraintSet.
 * Until constraintSet and appliedSet both hold a set, it writes the snapshot straight to both.
 * After that it only offers snapshots on the channel.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

internal class ConstraintSetSync(
    private val scope: ConstraintLayoutScope,
    private val constraintSet: MutableState<RawConstraintSet?>,
    private val appliedSet: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>,
) : () -> Unit {
    override fun invoke() {
        val newSet = RawConstraintSet(scope.containerObject.clone())
        if (constraintSet.value == null || appliedSet.value == null) {
            constraintSet.value = newSet
            appliedSet.value = constraintSet.value
        } else {
            // trySend does not suspend; if the channel refuses the set, this snapshot is dropped.
            channel.trySend(newSet)
        }
    }
}
