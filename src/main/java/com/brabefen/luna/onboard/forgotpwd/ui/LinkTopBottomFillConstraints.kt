package com.brabefen.luna.onboard.forgotpwd.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

/**
 * A class that provides a custom constraint for the top and bottom of a widget, filling the constraints.
 *
 * @property topGap The gap to the top of the parent.
 * @property reference The reference to which the bottom of the widget will be linked.
 */
class LinkTopBottomFillConstraints(private val topGap: Dp,
                                   private val reference: ConstrainedLayoutReference) : Function1<ConstrainScope, Unit> {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            top.linkTo(parent.top, margin = topGap)
            // A zero margin keeps the bottom flush with the reference's top.
            bottom.linkTo(anchor = reference.top, margin = 0.dp)
            // fillToConstraints stretches the height between the top gap and the reference's top,
            // so the widget takes all the space above the reference.
            height = Dimension.fillToConstraints
        }
    }
}
