/*
 * Clones the scope's constraint container whenever it runs; while either stored set is null, the
 * copy seeds both sets, and afterwards each copy goes to the channel.
 */
package com.pelnetro.design.composables.banner

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

internal class SingleLineConstraintSetSync(
    private val scope: ConstraintLayoutScope,
    private val lastLayoutSet: MutableState<RawConstraintSet?>,
    private val lastContentSet: MutableState<RawConstraintSet?>,
    private val appliedSetsChannel: Channel<RawConstraintSet>,
) : () -> Unit {
    override fun invoke() {
        val contentSet = RawConstraintSet(scope.containerObject.clone())
        if (lastLayoutSet.value != null && lastContentSet.value != null) {
            // trySend never suspends; on a full or closed channel it returns a failed result,
            // which is ignored, and that copy is lost.
            appliedSetsChannel.trySend(contentSet)
        } else {
            lastLayoutSet.value = contentSet
            lastContentSet.value = lastLayoutSet.value
        }
    }
}
