/*
 * Centers an element on the crossing point of a vertical and a horizontal guideline. Linking both
 * sides of each axis to the same line puts the element's middle on that line, whatever its size.
 */
package com.pelnetro.design.composables.card

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstraintLayoutBaseScope

class GuidelineSpanConstraints(
    private val verticalGuideline: ConstraintLayoutBaseScope.VerticalAnchor,
    private val horizontalGuideline: ConstraintLayoutBaseScope.HorizontalAnchor
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        with(scope) {
            start.linkTo(verticalGuideline)
            end.linkTo(verticalGuideline)
            top.linkTo(horizontalGuideline)
            bottom.linkTo(horizontalGuideline)
        }
    }
}
