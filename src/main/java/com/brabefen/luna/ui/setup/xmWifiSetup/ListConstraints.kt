/*
 * Acts as a constraint function for a ConstrainScope. It places an element below aboveRef with the
 * given top margin and above belowRef.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

private class ListConstraints(
    private val aboveRef: ConstrainedLayoutReference,
    private val margin: Dp,
    private val belowRef: ConstrainedLayoutReference
) : (ConstrainScope) -> Unit {
    override operator fun invoke(constrainScope: ConstrainScope) {
        constrainScope.constrainList()
    }

    private fun ConstrainScope.constrainList() {
        top.linkTo(aboveRef.bottom, margin = margin)
        bottom.linkTo(belowRef.top)
        // fillToConstraints makes the height span the gap between the two vertical links rather
        // than fit the content.
        height = Dimension.fillToConstraints
    }

}
