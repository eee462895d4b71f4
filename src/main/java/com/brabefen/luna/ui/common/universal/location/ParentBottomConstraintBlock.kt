/*
 * Pins an element's bottom edge to the parent's bottom, leaving its other edges unconstrained.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.constraintlayout.compose.ConstrainScope

internal object ParentBottomConstraintBlock : (ConstrainScope) -> Unit {
    override fun invoke(constrainAs: ConstrainScope) {
        constrainAs.bottom.linkTo(constrainAs.parent.bottom)
    }
}
