/*
 * Constraint block that fills the space between the parent's top and the header's top.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class BelowHeaderConstraints(
    private val header: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override fun invoke(chained: ConstrainScope) {
        with(chained) {
            top.linkTo(parent.top)
            bottom.linkTo(header.top)
            // Takes its height from the two links above, so dropping either link leaves no span to
            // fill.
            height = Dimension.fillToConstraints
        }
    }
}
