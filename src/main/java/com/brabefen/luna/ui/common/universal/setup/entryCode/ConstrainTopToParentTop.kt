package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.constraintlayout.compose.ConstrainScope

/**
 * Constraint block that pins a composable's top edge to the parent's top.
 */
object ConstrainTopToParentTop: Function1<ConstrainScope, Unit> {
	override fun invoke(p1: ConstrainScope) {
		p1.top.linkTo(p1.parent.top)
	}
}
