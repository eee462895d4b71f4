/*
 * Stretches a composable from the parent's top down to margin above the reference's top; no
 * horizontal constraints are set here.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

class FillBelowConstraint(
    private val reference: ConstrainedLayoutReference,
    val margin: Dp
) : (ConstrainScope) -> Unit{
    override fun invoke(scope: ConstrainScope) = applyConstraints(scope)

    fun applyConstraints(scope: ConstrainScope){
        scope.top.linkTo(anchor = scope.parent.top)
        scope.bottom.linkTo(anchor = reference.top, margin = margin)
        // For example, a reference top 500 dp below the parent top with a 16 dp margin leaves 484
        // dp of height.
        scope.height = Dimension.fillToConstraints
    }
}
