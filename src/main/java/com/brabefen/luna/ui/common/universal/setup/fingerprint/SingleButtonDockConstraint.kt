/*
 * Pins the single-button dock's bottom, start and end edges to its parent, the same edges as the
 * two-button dock.
 */
package com.brabefen.luna.ui.common.universal.setup.fingerprint

import androidx.constraintlayout.compose.ConstrainScope

internal object SingleButtonDockConstraint {
    fun constrain(ref: ConstrainScope) {
        ref.bottom.linkTo(ref.parent.bottom)
        ref.start.linkTo(ref.parent.start)
        ref.end.linkTo(ref.parent.end)
    }
}
