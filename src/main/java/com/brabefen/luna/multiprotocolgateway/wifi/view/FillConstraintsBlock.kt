package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

/**
 * A class that applies fill constraints to a ConstrainScope.
 *
 * This class places the associated UI element between the top of the parent container and
 * the top of a specified reference, spanning the parent's width.
 *
 * @property referenceRow The reference whose top the bottom constraint will be linked to.
 */
class FillConstraintsBlock(private val referenceRow: ConstrainedLayoutReference) {
    /**
     * Applies fill constraints to the provided ConstrainScope.
     *
     * This method links the top, start, and end of the ConstrainScope to the respective
     * edges of the parent container, links the bottom to the top of the reference,
     * and sets the height to fill the available space.
     *
     * @param constrainScope The ConstrainScope to which the constraints will be applied.
     */
    fun fillConstraintBlock(constrainScope: ConstrainScope) {
        // The vertical span runs from the parent's top to referenceRow's top. referenceRow must
        // belong to the same ConstraintLayout as this scope.
        constrainScope.top.linkTo(constrainScope.parent.top)
        constrainScope.bottom.linkTo(referenceRow.top)
        constrainScope.start.linkTo(constrainScope.parent.start)
        constrainScope.end.linkTo(constrainScope.parent.end)
        // Without fillToConstraints the element keeps its wrapped height and sits centred between
        // the two anchors. With it, the height equals the gap, e.g. parent top 0 and reference top
        // 500 give 500.
        constrainScope.height = Dimension.fillToConstraints
    }
}
