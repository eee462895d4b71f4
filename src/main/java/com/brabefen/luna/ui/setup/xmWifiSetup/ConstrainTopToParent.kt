/*
 * Constraint block pinning a composable's top edge to its parent.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.constraintlayout.compose.ConstrainScope

private val ConstrainTopToParent: ConstrainScope.() -> Unit = {
    top.linkTo(parent.top)
}
