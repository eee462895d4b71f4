/*
 * Pins an element to the parent's bottom and end edges, bottomMargin above the bottom and topGap
 * below topRef, as a constrainAs block.
 */
package com.pelnetro.design.composables.banner

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class BottomEndConstraint(
    private val topRef: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            bottom.linkTo(parent.bottom, margin = bottomMargin)
            end.linkTo(parent.end)
            top.linkTo(topRef.bottom, margin = topGap)
        }
    }
}
