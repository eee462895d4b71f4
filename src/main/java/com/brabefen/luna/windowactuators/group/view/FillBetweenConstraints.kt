/*
 * A constraint lambda that stretches an item from the parent's top down to a margin above a given
 * reference.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

/**
 * Sets up device list constraints: top -> parent top, bottom -> dock top, height -> fillToConstraints.
 */
internal class FillBetweenConstraints(
    private val dockReference: ConstrainedLayoutReference,
    private val bottomMargin: Float
) : (ConstrainScope) -> Unit {

    override fun invoke(constrainScope: ConstrainScope) {
        with(constrainScope) {
            top.linkTo(parent.top)
            // For example, a bottomMargin of 16f leaves a 16 dp gap above the dock, and
            // fillToConstraints makes the height whatever space remains between the two links.
            bottom.linkTo(dockReference.top, margin = bottomMargin.dp)
            height = Dimension.fillToConstraints
        }
    }
}
