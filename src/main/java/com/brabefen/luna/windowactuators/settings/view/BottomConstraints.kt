/*
 * Constraint block that anchors only an element's bottom to the parent's bottom and leaves the
 * other edges unset.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.constraintlayout.compose.ConstrainScope

internal object BottomConstraints : (ConstrainScope) -> Unit {
    override fun invoke(chained: ConstrainScope) {
        with(chained) {
            bottom.linkTo(parent.bottom)
        }
    }
}
