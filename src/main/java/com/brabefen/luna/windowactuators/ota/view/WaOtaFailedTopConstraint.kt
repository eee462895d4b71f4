/*
 * Links only a composable's top to its parent's top, leaving horizontal position and bottom free;
 * WaOtaFailedItemContent applies it to the headline.
 */
package com.brabefen.luna.windowactuators.ota.view

import androidx.constraintlayout.compose.ConstrainScope

internal object WaOtaFailedTopConstraint : (ConstrainScope) -> Unit {
    override fun invoke(constrainScope: ConstrainScope) {
        constrainTopToParent(constrainScope)
    }

    private fun constrainTopToParent(constrainScope: ConstrainScope) {
        constrainScope.apply {
            top.linkTo(parent.top)
        }
    }
}
