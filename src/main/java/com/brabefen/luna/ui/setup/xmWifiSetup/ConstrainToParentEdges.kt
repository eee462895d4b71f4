/*
 * Constraint block that pins a child's top, start and end to the parent, leaving its bottom and
 * height unconstrained.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.constraintlayout.compose.ConstrainScope

object ConstrainToParentEdges : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        with(constrainAs) {
            top.linkTo(parent.top)
            end.linkTo(parent.end)
            start.linkTo(parent.start)
        }
    }

}
