package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.Dimension

/**
 * Margin is read as dp, so 16f gives 16.dp. Height fills whatever vertical space the constraints
 * leave.
 */
internal class TopToParentTopConstraint(private val margin: Float): (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        // Anchor top edge to parent top, with the given margin
        scope.top.linkTo(
            anchor = scope.parent.top,
            margin = margin.dp
        )
        // Fill the height allowed by the constraints
        scope.height = Dimension.fillToConstraints
    }
}
