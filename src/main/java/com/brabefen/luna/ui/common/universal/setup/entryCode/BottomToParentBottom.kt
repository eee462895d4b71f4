/*
 * Constraint block for ConstraintLayout's constrainAs that pins the element's bottom edge to the
 * parent's bottom.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.constraintlayout.compose.ConstrainScope

object BottomToParentBottom: Function1<ConstrainScope, Unit> {
	override fun invoke(scope: ConstrainScope) {
		scope.bottom.linkTo(scope.parent.bottom)
	}
}
