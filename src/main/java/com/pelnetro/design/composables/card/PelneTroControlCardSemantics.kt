/*
 * Semantics lambda that publishes the given Measurer as the node's designInfoProvider.
 */
package com.pelnetro.design.composables.card

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

private class PelneTroControlCardSemantics(private val measurer: Measurer):
	(SemanticsPropertyReceiver) -> Unit {
	override fun invoke(semantics: SemanticsPropertyReceiver) {
		semantics.designInfoProvider = measurer
	}
}
