/*
 * Supplies a reusable ConstraintLayout constraint block that pins a composable to all four parent
 * edges.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.Dimension

object FillParentConstraints: (ConstrainScope) -> Unit {

    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            top.linkTo(parent.top)
            bottom.linkTo(parent.bottom)
            start.linkTo(parent.start)
            end.linkTo(parent.end)
            // Height stretches between the top and bottom links, while width is left unset.
            height = Dimension.fillToConstraints
        }
    }

}
