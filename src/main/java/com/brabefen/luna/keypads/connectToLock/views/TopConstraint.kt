/*
 * Pins a composable to the parent's top edge and centers it horizontally between the parent's
 * start and end.
 */
package com.brabefen.luna.keypads.connectToLock.views

import androidx.constraintlayout.compose.ConstrainScope

object TopConstraint : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) = scope.constrainTop()
    fun ConstrainScope.constrainTop() {
        top.linkTo(parent.top)
        start.linkTo(parent.start)
        end.linkTo(parent.end)
    }
}
