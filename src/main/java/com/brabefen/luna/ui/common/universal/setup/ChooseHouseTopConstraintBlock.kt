/*
 * Constrain block for the header list: its top follows the parent top, its bottom follows the top
 * of the referenced element, and fillToConstraints makes its height span exactly that gap.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class ChooseHouseTopConstraintBlock(
    private val bottomReference: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.constrainBetweenParentAndAnchor()
    }

    private fun ConstrainScope.constrainBetweenParentAndAnchor() {
        top.linkTo(parent.top)
        bottom.linkTo(bottomReference.top)
        height = Dimension.fillToConstraints
    }
}
