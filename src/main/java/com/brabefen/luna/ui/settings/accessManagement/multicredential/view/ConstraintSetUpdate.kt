/*
 * Builds a new raw constraint set from a clone of the layout scope's container object on every
 * call. While either state is still null, the set is written into both states. Once both hold a
 * value, every later set goes only to the channel, and whatever reads the channel is responsible
 * for applying it.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

// Stores the first constraint set directly; later ones are sent through the channel
internal class ConstraintSetUpdate(
    private val scope: ConstraintLayoutScope,
    private val setState: MutableState<RawConstraintSet?>,
    private val lastSetState: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet?>
) : () -> Unit {

    override fun invoke() {
        // Cloning gives a fresh snapshot on each call, rather than a shared reference to the live
        // container.
        val newSet = RawConstraintSet(scope.containerObject.clone())
        if (setState.value != null && lastSetState.value != null) {
            // trySend does not suspend, so invoke can run outside a coroutine.
            channel.trySend(newSet)
        } else {
            setState.value = newSet
            // This is assigned from setState, so both states hold the same instance after the
            // first call.
            lastSetState.value = setState.value
        }
    }
}
