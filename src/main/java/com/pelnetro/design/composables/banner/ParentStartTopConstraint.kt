/*
 * Stateless constrainAs block that sets an element flush with the parent's start, edgeMargin below
 * the parent's top.
 */
package com.pelnetro.design.composables.banner

import androidx.constraintlayout.compose.ConstrainScope

internal object ParentStartTopConstraint : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            start.linkTo(parent.start)
            top.linkTo(parent.top, margin = edgeMargin)
        }
    }
}
