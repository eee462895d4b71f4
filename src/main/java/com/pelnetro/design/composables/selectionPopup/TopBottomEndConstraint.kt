/*
 * Constraint block that pins a ConstraintLayout child to its parent's end and centres it
 * vertically, leaving its start edge unlinked.
 */
package com.pelnetro.design.composables.selectionPopup

import androidx.constraintlayout.compose.ConstrainScope

internal object TopBottomEndConstraint : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            top.linkTo(parent.top)
            bottom.linkTo(parent.bottom)
            end.linkTo(parent.end)
        }
    }
}
