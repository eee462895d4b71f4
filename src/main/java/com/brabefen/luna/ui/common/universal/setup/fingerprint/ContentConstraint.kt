/*
 * Pins a composable's top, start and end edges to its parent, so it hangs from the top.
 */
package com.brabefen.luna.ui.common.universal.setup.fingerprint

import androidx.constraintlayout.compose.ConstrainScope

internal object ContentConstraint {
    fun constrain(ref: ConstrainScope) {
        ref.top.linkTo(ref.parent.top)
        ref.start.linkTo(ref.parent.start)
        ref.end.linkTo(ref.parent.end)
    }
}
