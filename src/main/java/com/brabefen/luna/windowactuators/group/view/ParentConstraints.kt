/*
 * Pins a composable's bottom, start and end to the matching parent edges and leaves its top
 * unconstrained. It can be passed wherever a ConstrainScope block is expected.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.constraintlayout.compose.ConstrainScope

internal object ParentConstraints: (ConstrainScope) -> Unit {

    private fun constrainToParent(constraintScope: ConstrainScope) {
        constraintScope.apply {
            bottom.linkTo(parent.bottom)
            start.linkTo(parent.start)
            end.linkTo(parent.end)
        }
    }

    override fun invoke(scope: ConstrainScope) {
        constrainToParent(scope)
    }
}
