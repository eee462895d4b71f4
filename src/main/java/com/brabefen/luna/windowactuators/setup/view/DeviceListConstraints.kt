/*
 * Lays a composable across the parent's full width, from the parent's top down to the top of the
 * referenced element.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class DeviceListConstraints(private val listReference: ConstrainedLayoutReference) :
    (ConstrainScope) -> Unit {
    override fun invoke(constrain: ConstrainScope) {
        with(constrain) {
            top.linkTo(parent.top)
            start.linkTo(parent.start)
            end.linkTo(parent.end)
            bottom.linkTo(listReference.top)
            // Stretches the height to span the gap between both vertical anchors rather than
            // wrapping content.
            height = Dimension.fillToConstraints
        }
    }
}
