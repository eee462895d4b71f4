/*
 * Runs after a composition of the success view to publish the constraints it gathered. The first
 * run stores the set in both state holders, and every run after that sends it through the channel.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.brabefen.luna.ui.settings.enrollment.view

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import kotlinx.coroutines.channels.Channel

internal class SuccessViewConstraintSetUpdate(
    private val scope: ConstraintLayoutScope,
    private val first: MutableState<RawConstraintSet?>,
    private val second: MutableState<RawConstraintSet?>,
    private val channel: Channel<RawConstraintSet>,
) : () -> Unit {
    override fun invoke() {
        // The container is cloned so that later resets of the scope cannot change a set that has
        // already been published.
        val constraintSet = RawConstraintSet(scope.containerObject.clone())
        // trySend does not suspend; if the channel is full or closed, this set is dropped.
        if (first.value != null && second.value != null) {
            // Both sets are known, so further changes go through the channel
            channel.trySend(constraintSet)
        } else {
            // Example: on the first run both values are null, so both receive this same set, and
            // the next run then takes the channel branch.
            first.value = constraintSet
            second.value = first.value
        }
    }
}
