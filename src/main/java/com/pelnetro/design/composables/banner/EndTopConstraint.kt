/*
 * Stateless constrainAs block that sets an element flush with the parent's end, edgeMargin below
 * its top.
 */
package com.pelnetro.design.composables.banner

import androidx.constraintlayout.compose.ConstrainScope

internal object EndTopConstraint : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            end.linkTo(parent.end)
            top.linkTo(parent.top, margin = edgeMargin)
        }
    }
}
