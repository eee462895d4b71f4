/*
 * Constraint lambda that pins a composable's top edge to its parent's top, for use with
 * constrainAs.
 */
package com.brabefen.luna.ui.settings

import androidx.constraintlayout.compose.ConstrainScope

internal object ParentTopConstraint : (ConstrainScope) -> Unit {

    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            top.linkTo(parent.top)
        }
    }
}
