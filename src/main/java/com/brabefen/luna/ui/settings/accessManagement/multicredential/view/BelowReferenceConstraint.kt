package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

/**
 * Spans from fromRef's bottom, plus margin in dp, down to the parent's bottom.
 */
internal class BelowReferenceConstraint(private val fromRef: ConstrainedLayoutReference, private val margin: Float): (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        // Anchor top edge below the reference, with the given margin
        scope.top.linkTo(fromRef.bottom,margin = margin.dp)
        // Anchor bottom edge to parent bottom
        scope.bottom.linkTo(anchor = scope.parent.bottom,
            )
        // Height is the gap between both links: fromRef ending at 100dp with margin 8 in a 600dp
        // parent gives 492dp.
        scope.height = Dimension.fillToConstraints
    }
}
