package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.constraintlayout.compose.ConstrainScope

/**
 * Pins the composable's bottom edge to the parent's bottom, inside the layout padding.
 */
object BottomToParentBottom: Function1<ConstrainScope, Unit> {
	override fun invoke(p1: ConstrainScope) {
		p1.bottom.linkTo(p1.parent.bottom)
	}
}
