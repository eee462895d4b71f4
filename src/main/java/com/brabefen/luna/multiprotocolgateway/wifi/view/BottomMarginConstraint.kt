package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope

/**
 * A class that applies a bottom margin constraint to a ConstrainScope.
 *
 * This class links the bottom of the associated UI element to the parent
 * container's bottom with a specified margin.
 *
 * @property margin The margin to be applied from the bottom of the parent container.
 */
class BottomMarginConstraint(private val margin: Dp) {
    /**
     * Applies the bottom margin constraint to the provided ConstrainScope.
     *
     * This method links the bottom of the ConstrainScope to the bottom of its parent container
     * with the specified margin.
     *
     * @param constrainScope The ConstrainScope to which the constraint will be applied.
     */
    fun applyConstraint(constrainScope: ConstrainScope) {
        // Only the bottom edge is linked, so the caller must set the horizontal placement. A
        // margin of 16.dp leaves a 16.dp gap above the parent's bottom.
        constrainScope.bottom.linkTo(constrainScope.parent.bottom, margin = margin)
    }
}
