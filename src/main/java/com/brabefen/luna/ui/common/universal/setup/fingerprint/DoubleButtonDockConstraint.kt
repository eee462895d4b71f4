/*
 * Pins the two-button dock's bottom, start and end edges to its parent, holding it along the
 * bottom.
 */
package com.brabefen.luna.ui.common.universal.setup.fingerprint

import androidx.constraintlayout.compose.ConstrainScope

internal object DoubleButtonDockConstraint {
    fun constrain(ref: ConstrainScope) {
        ref.bottom.linkTo(ref.parent.bottom)
        ref.start.linkTo(ref.parent.start)
        ref.end.linkTo(ref.parent.end)
    }
}
