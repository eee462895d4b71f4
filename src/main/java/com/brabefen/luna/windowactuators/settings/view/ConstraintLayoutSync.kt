/*
 * Copies the scope's current constraint container into a RawConstraintSet once composition is
 * done. The first snapshot fills both the set and copy states with the same object, and once both
 * are non-null every later snapshot is sent to the channel instead.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

internal class ConstraintLayoutSync(
    private val scope: ConstraintLayoutScope,
    private val set: MutableState<RawConstraintSet?>,
    private val copy: MutableState<RawConstraintSet?>,
    private val constraintSetChannel: Channel<RawConstraintSet>,
) {

    fun sync() {
        val newSet = RawConstraintSet(scope.containerObject.clone())
        // The first snapshot is stored directly; later ones are handed to the channel
        if (set.value == null || copy.value == null) {
            set.value = newSet
            copy.value = set.value
        } else {
            // trySend does not suspend, which lets sync be called from a plain, non-suspending
            // SideEffect callback.
            constraintSetChannel.trySend(newSet)
        }
    }
}
