/*
 * Stretches an element horizontally between the parent's start, inset by startSpacing, and a
 * reference's start, inset by endSpacing.
 */
package com.pelnetro.design.composables.card

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutBaseScope
import androidx.constraintlayout.compose.Dimension

class FillWidthConstraints(
    private val startSpacing: Dp,
    private val reference: ConstrainedLayoutReference,
    private val endSpacing: Dp,
    private val anchor: ConstraintLayoutBaseScope.HorizontalAnchor
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            start.linkTo(parent.start, startSpacing)
            end.linkTo(reference.start, endSpacing)
            // Linking both top and bottom to one anchor centers the element vertically on that
            // line.
            top.linkTo(anchor)
            bottom.linkTo(anchor)
            // The width becomes the gap between the two horizontal links, not the width of the
            // content.
            width = Dimension.fillToConstraints
        }
    }
}
