/*
 * Pins a constrained child's bottom edge to its parent's bottom edge and is used as the button
 * dock's constrain block.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.constraintlayout.compose.ConstrainScope

internal object ChooseHouseBottomConstraintBlock : (ConstrainScope) -> Unit {
    override fun invoke(scope: ConstrainScope) {
        scope.constrainBottomToParent()
    }

    private fun ConstrainScope.constrainBottomToParent() {
        bottom.linkTo(parent.bottom)
    }
}
