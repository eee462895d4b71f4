/*
 * Returns a constraint lambda pinning only the bottom edge to the parent's bottom.
 */
package com.brabefen.luna.ui.settings

import androidx.constraintlayout.compose.ConstrainScope

fun ConstrainBottomToParent(): ConstrainScope.() -> Unit {
    return { bottom.linkTo(parent.bottom) }
}
