/*
 * Anchors an element to the parent's top, start and end edges and leaves its bottom unconstrained;
 * FILL_PARENT is a shared stateless instance.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.constraintlayout.compose.ConstrainScope

class ConstrainToParentEdges : (ConstrainScope) -> Unit {

    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            top.linkTo(parent.top)
            end.linkTo(parent.end)
            start.linkTo(parent.start)
        }
    }

    companion object {
        val FILL_PARENT = ConstrainToParentEdges()
    }
}
