/*
 * Constraint block that links all four edges of a ConstraintLayout child to its parent, which
 * centres the child when it is smaller than the parent.
 */
package com.pelnetro.design.composables.selectionPopup

import androidx.constraintlayout.compose.ConstrainScope

internal object ParentEdgesConstraint : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            start.linkTo(parent.start)
            top.linkTo(parent.top)
            bottom.linkTo(parent.bottom)
            end.linkTo(parent.end)
        }
    }
}
