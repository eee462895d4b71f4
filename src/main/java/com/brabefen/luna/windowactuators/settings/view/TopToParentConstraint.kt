/*
 * Links a layout child's top edge to its parent's top and leaves its other edges unconstrained.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.constraintlayout.compose.ConstrainScope

internal object TopToParentConstraint {

    fun constrainTopToParent(constrainScope: ConstrainScope) {
        constrainScope.top.linkTo(constrainScope.parent.top)
    }
}
