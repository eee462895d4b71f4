/*
 * Constraint block pinning a composable's bottom edge to its parent.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.constraintlayout.compose.ConstrainScope

private val ConstrainBottomToParent: ConstrainScope.() -> Unit = {
    bottom.linkTo(parent.bottom)
}
